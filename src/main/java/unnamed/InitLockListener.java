/*
 * Answers a Flutter method call when lock initialisation ends: with the lockData string the SDK
 * returns on success, or with the lock error's code, message and description on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.InitLockCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class InitLockListener implements InitLockCallback {
    public final Result result;

    public InitLockListener(Result result) {
        this.result = result;
    }

    @Override
    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    @Override
    public void onInitLockSuccess(String lockData) {
        this.result.success(lockData);
    }
}
