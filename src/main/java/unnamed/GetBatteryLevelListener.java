/*
 * Answers a Flutter method call with the lock's battery level as an int on success, or with the
 * lock error's code, message and description on failure.
 */
package unnamed;

import com.ttlock.bl.sdk.callback.GetBatteryLevelCallback;
import com.ttlock.bl.sdk.entity.LockError;

import io.flutter.plugin.common.MethodChannel.Result;

public final class GetBatteryLevelListener implements GetBatteryLevelCallback {
    public final Result result;

    public void onFail(LockError error) {
        this.result.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
    }

    public void onGetBatteryLevelSuccess(int electricQuantity) {
        this.result.success(electricQuantity);
    }

    public GetBatteryLevelListener(Result result) {
        this.result = result;
    }
}
