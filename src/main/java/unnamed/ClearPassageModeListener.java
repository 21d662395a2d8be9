/*
 * Answers a Flutter method call when the lock finishes clearing passage mode: with null on
 * success, or with the lock error's code, message and description on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.ClearPassageModeCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class ClearPassageModeListener implements ClearPassageModeCallback {
    public final Result result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onClearPassageModeSuccess() {
        this.result.success(null);
    }

    public ClearPassageModeListener(Result result) {
        this.result = result;
    }
}
