/*
 * Answers a Flutter method call when the lock finishes clearing all IC cards: with null on
 * success, or with the lock error's code, message and description on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.ClearAllICCardCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class ClearAllICCardListener implements ClearAllICCardCallback {
    public final Result result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onClearAllICCardSuccess() {
        this.result.success(null);
    }

    public ClearAllICCardListener(Result result) {
        this.result = result;
    }
}
