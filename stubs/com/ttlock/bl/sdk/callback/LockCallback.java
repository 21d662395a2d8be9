/* Replacement for the TTLock SDK's callback of the same name (the SDK is not served by a registry). */
package com.ttlock.bl.sdk.callback;

import com.ttlock.bl.sdk.entity.LockError;

public interface LockCallback {
    void onFail(LockError error);
}
