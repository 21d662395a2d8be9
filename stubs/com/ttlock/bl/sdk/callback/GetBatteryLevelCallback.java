/* Replacement for the TTLock SDK's callback of the same name (the SDK is not served by a registry). */
package com.ttlock.bl.sdk.callback;

public interface GetBatteryLevelCallback extends LockCallback {
    void onGetBatteryLevelSuccess(int electricQuantity);
}
