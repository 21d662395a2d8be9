/* Replacement for the TTLock SDK's PassageModeType (the SDK is not served by a registry). */
package com.ttlock.bl.sdk.entity;

public enum PassageModeType {
    Weekly
}
