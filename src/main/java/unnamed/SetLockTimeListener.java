/*
 * Answers a Flutter method call when setting the lock's clock ends: with null on success, or with
 * the lock error's code, message and description on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.SetLockTimeCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class SetLockTimeListener implements SetLockTimeCallback {
    public final Result result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onSetTimeSuccess() {
        this.result.success(null);
    }

    public SetLockTimeListener(Result result) {
        this.result = result;
    }
}
