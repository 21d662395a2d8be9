/*
 * Answers a Flutter method call for a custom passcode: with null on success, leaving out the
 * passcode string the callback receives, or with the lock error's code, message and description on
 * failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.CreateCustomPasscodeCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class CreateCustomPasscodeListener implements CreateCustomPasscodeCallback {
    public final Result result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onCreateCustomPasscodeSuccess(String passcode) {
        this.result.success(null);
    }

    public CreateCustomPasscodeListener(Result result) {
        this.result = result;
    }
}
