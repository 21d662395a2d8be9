package unnamed;

import com.ttlock.bl.sdk.callback.SetLockTimeCallback;
import com.ttlock.bl.sdk.entity.LockError;

import unnamed.MethodChannelApi.MethodResult;

/**
 * Answers null on success. A failure forwards the lock error's code, message and description.
 */
public final class SetLockTimeListener implements SetLockTimeCallback {
    public final MethodResult result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onSetTimeSuccess() {
        this.result.success((Object)null);
    }

    public SetLockTimeListener(MethodResult result) {
        super();
        this.result = result;
    }
}
