/*
 * Answers a Flutter method call when setting passage mode ends: with null on success, or with the
 * lock error's code, message and description on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.SetPassageModeCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class SetPassageModeListener implements SetPassageModeCallback {
    public final Result result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onSetPassageModeSuccess() {
        this.result.success(null);
    }

    public SetPassageModeListener(Result result) {
        this.result = result;
    }
}
