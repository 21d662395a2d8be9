package unnamed;

import com.ttlock.bl.sdk.callback.DeleteICCardCallback;
import com.ttlock.bl.sdk.entity.LockError;

import unnamed.MethodChannelApi.MethodResult;

/**
 * Answers null on success. A failure forwards the lock error's code, message and description.
 */
public final class DeleteICCardListener implements DeleteICCardCallback {
    public final MethodResult result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onDeleteICCardSuccess() {
        this.result.success((Object)null);
    }

    public DeleteICCardListener(MethodResult result) {
        super();
        this.result = result;
    }
}
