/*
 * Answers a Flutter method call when the lock finishes deleting a passcode: with null on success,
 * or with the lock error's code, message and description on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.DeletePasscodeCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class DeletePasscodeListener implements DeletePasscodeCallback {
    public final Result result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onDeletePasscodeSuccess() {
        this.result.success(null);
    }

    public DeletePasscodeListener(Result result) {
        this.result = result;
    }
}
