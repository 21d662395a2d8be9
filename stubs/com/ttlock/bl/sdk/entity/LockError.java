/*
 * Replacement for the TTLock SDK's LockError (the SDK is not served by a registry): the failures that
 * TTLockClient and its stand-in lock report, each with a code, a message and a description.
 */
package com.ttlock.bl.sdk.entity;

public enum LockError {
    BLE_SERVICE_NOT_READY("1", "bluetooth service not ready", "prepareBTService was not called, or Bluetooth is off"),
    SCAN_FAILED("2", "scan failed", "the Bluetooth LE scanner reported an error"),
    LOCK_NOT_IN_SETTING_MODE("3", "lock is not in setting mode", "the lock is initialized: reset it before initLock"),
    LOCK_DATA_INVALID("4", "invalid lockData", "lockData is missing, belongs to another lock, or the lock was reset"),
    PASSCODE_INVALID("5", "invalid passcode", "a passcode has 4 to 9 digits"),
    PASSCODE_NOT_EXIST("6", "passcode does not exist", "the lock holds no such passcode"),
    IC_CARD_NOT_EXIST("7", "IC card does not exist", "the lock holds no such card");

    private final String errorCode;
    private final String errorMsg;
    private final String description;

    LockError(String errorCode, String errorMsg, String description) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.description = description;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getDescription() {
        return description;
    }
}
