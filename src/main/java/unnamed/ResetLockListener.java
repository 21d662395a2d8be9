/*
 * Answers a Flutter method call when the lock reset ends: with null on success, or with the lock
 * error's code, message and description on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.ResetLockCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class ResetLockListener implements ResetLockCallback {
    public final Result result;

    public void onResetLockSuccess() {
        this.result.success(null);
    }

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public ResetLockListener(Result result) {
        this.result = result;
    }
}
