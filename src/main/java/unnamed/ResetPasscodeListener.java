/*
 * Answers a Flutter method call when the passcode reset ends: with the SDK's passcodeInfo string
 * on success, or with the lock error's code, message and description on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.ResetPasscodeCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class ResetPasscodeListener implements ResetPasscodeCallback {
    public final Result result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onResetPasscodeSuccess(String passcodeInfo) {
        this.result.success(passcodeInfo);
    }

    public ResetPasscodeListener(Result result) {
        this.result = result;
    }
}
