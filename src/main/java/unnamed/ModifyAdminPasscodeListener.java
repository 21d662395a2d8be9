/*
 * Answers a Flutter method call when the admin passcode change ends: with null on success, leaving
 * out the passcode the callback receives, or with the lock error's code, message and description
 * on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.ModifyAdminPasscodeCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class ModifyAdminPasscodeListener implements ModifyAdminPasscodeCallback {
    public final Result result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onModifyAdminPasscodeSuccess(String passcode) {
        this.result.success(null);
    }

    public ModifyAdminPasscodeListener(Result result) {
        this.result = result;
    }
}
