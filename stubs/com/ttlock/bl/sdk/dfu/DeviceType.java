/* Replacement for the TTLock SDK's DeviceType (the SDK is not served by a registry): the types DeviceDfuModel tells apart. */
package com.ttlock.bl.sdk.dfu;

public enum DeviceType {
    LOCK,
    KEYPAD
}
