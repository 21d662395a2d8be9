package unnamed;

import com.ttlock.bl.sdk.callback.InitLockCallback;
import com.ttlock.bl.sdk.entity.LockError;

import unnamed.MethodChannelApi.MethodResult;

/**
 * Answers with the lockData string, which later calls pass back as their lockData argument.
 */
public final class InitLockListener implements InitLockCallback {
    public final MethodResult result;

    public InitLockListener(MethodResult result) {
        super();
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
