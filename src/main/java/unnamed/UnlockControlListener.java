/*
 * Answers the Flutter call made by TtLockPlugin.unlock: with null once the lock control succeeds,
 * without forwarding the ControlLockResult, or with the lock error's code, message and description
 * on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.ControlLockCallback;
import com.ttlock.bl.sdk.entity.ControlLockResult;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class UnlockControlListener implements ControlLockCallback {
    public final Result result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onControlLockSuccess(ControlLockResult result) {
        // this.result is needed here because the parameter named result hides the field.
        this.result.success(null);
    }

    public UnlockControlListener(Result result) {
        this.result = result;
    }
}
