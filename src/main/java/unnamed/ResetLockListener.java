package unnamed;

import com.ttlock.bl.sdk.callback.ResetLockCallback;
import com.ttlock.bl.sdk.entity.LockError;

import unnamed.MethodChannelApi.MethodResult;

/**
 * Answers null on success. A failure forwards the lock error's code, message and description.
 */
public final class ResetLockListener implements ResetLockCallback {
    public final MethodResult result;

    public void onResetLockSuccess() {
        this.result.success((Object)null);
    }

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public ResetLockListener(MethodResult result) {
        super();
        this.result = result;
    }
}
