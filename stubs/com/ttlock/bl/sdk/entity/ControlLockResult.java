/* Replacement for the TTLock SDK's ControlLockResult (the SDK is not served by a registry). */
package com.ttlock.bl.sdk.entity;

public class ControlLockResult {
    public final int controlAction;
    public final int battery;

    public ControlLockResult(int controlAction, int battery) {
        this.controlAction = controlAction;
        this.battery = battery;
    }
}
