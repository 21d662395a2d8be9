/*
 * Answers a Flutter method call once the lock finishes adding an IC card: with the card number as
 * a long on success, or with the lock error's code, message and description on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.AddICCardCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class AddICCardListener implements AddICCardCallback {
    public final Result result;

    /**
     * Sends no reply, so the result stays open for the success or failure callback.
     */
    public void onEnterAddMode() {
    }

    public void onAddICCardSuccess(long cardNum) {
        this.result.success(cardNum);
    }

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public AddICCardListener(Result result) {
        this.result = result;
    }
}
