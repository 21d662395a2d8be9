/*
 * Replacement for the TTLock SDK's TTLockClient (the SDK is not served by a registry), with the members
 * the app calls. Bluetooth is real where it runs: isBLEEnabled asks the adapter, startScanLock scans with
 * the adapter's LE scanner and parses each advertisement (ExtendedBluetoothDevice). The lock commands go
 * to the StandInLock of the MAC; each checks lockData against lockMac and the lock's key and fails with a
 * LockError otherwise. Callbacks are answered at once, on the calling thread.
 */
package com.ttlock.bl.sdk.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.ttlock.bl.sdk.callback.AddICCardCallback;
import com.ttlock.bl.sdk.callback.ClearAllICCardCallback;
import com.ttlock.bl.sdk.callback.ClearPassageModeCallback;
import com.ttlock.bl.sdk.callback.ControlLockCallback;
import com.ttlock.bl.sdk.callback.CreateCustomPasscodeCallback;
import com.ttlock.bl.sdk.callback.DeleteICCardCallback;
import com.ttlock.bl.sdk.callback.DeletePasscodeCallback;
import com.ttlock.bl.sdk.callback.GetBatteryLevelCallback;
import com.ttlock.bl.sdk.callback.InitLockCallback;
import com.ttlock.bl.sdk.callback.LockCallback;
import com.ttlock.bl.sdk.callback.ModifyAdminPasscodeCallback;
import com.ttlock.bl.sdk.callback.ResetLockCallback;
import com.ttlock.bl.sdk.callback.ResetPasscodeCallback;
import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.callback.SetLockTimeCallback;
import com.ttlock.bl.sdk.callback.SetPassageModeCallback;
import com.ttlock.bl.sdk.entity.ControlLockResult;
import com.ttlock.bl.sdk.entity.LockError;
import com.ttlock.bl.sdk.entity.PassageModeConfig;

public class TTLockClient {
    private static final TTLockClient DEFAULT = new TTLockClient();
    private static final int CONTROL_LOCK = 6;

    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;

    public static TTLockClient getDefault() {
        return DEFAULT;
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBLEEnabled(Context context) {
        BluetoothAdapter adapter = adapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public void prepareBTService(Context context) {
        adapter = adapter(context.getApplicationContext());
    }

    public void stopBTService() {
        stopScanLock();
        adapter = null;
    }

    public void startScanLock(ScanLockCallback callback) {
        stopScanLock();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onFail(LockError.BLE_SERVICE_NOT_READY);
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ExtendedBluetoothDevice device = ExtendedBluetoothDevice.fromScanResult(result);
                if (device != null) {
                    callback.onScanLockSuccess(device);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                callback.onFail(LockError.SCAN_FAILED);
            }
        };
        scanner.startScan(scanCallback);
    }

    public void stopScanLock() {
        if (scanCallback != null) {
            scanner.stopScan(scanCallback);
            scanCallback = null;
        }
    }

    public void initLock(ExtendedBluetoothDevice device, InitLockCallback callback) {
        StandInLock lock = StandInLock.of(device.getAddress());
        if (!device.isSettingMode() || !lock.settingMode) {
            callback.onFail(LockError.LOCK_NOT_IN_SETTING_MODE);
            return;
        }
        // The SDK initializes the lock over Bluetooth. Here only the in-memory lock leaves setting
        // mode, so a physical lock scanned again still advertises setting mode, yet initLock
        // refuses it.
        lock.init();
        callback.onInitLockSuccess(lock.lockData());
    }

    /** The lock that lockData names, or null after failing the callback. */
    private static StandInLock lock(String lockData, String lockMac, LockCallback callback) {
        StandInLock lock = lockMac == null ? null : StandInLock.of(lockMac);
        if (lock == null || !lock.owns(lockData)) {
            callback.onFail(LockError.LOCK_DATA_INVALID);
            return null;
        }
        return lock;
    }

    private static boolean validPasscode(String passcode, LockCallback callback) {
        boolean valid = passcode != null && passcode.matches("[0-9]{4,9}");
        if (!valid) {
            callback.onFail(LockError.PASSCODE_INVALID);
        }
        return valid;
    }

    public void resetLock(String lockData, String lockMac, ResetLockCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.reset();
            callback.onResetLockSuccess();
        }
    }

    /** Each turn of the motor costs the battery one percent. */
    public void controlLock(int controlAction, String lockData, String lockMac, ControlLockCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.locked = controlAction == CONTROL_LOCK;
            // The SDK reports the lock's measured level. Here the level only counts commands down
            // from 100 and stops at 0.
            lock.battery = Math.max(0, lock.battery - 1);
            callback.onControlLockSuccess(new ControlLockResult(controlAction, lock.battery));
        }
    }

    public void getBatteryLevel(String lockData, String lockMac, GetBatteryLevelCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            callback.onGetBatteryLevelSuccess(lock.battery);
        }
    }

    public void setLockTime(long time, String lockData, String lockMac, SetLockTimeCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.time = time;
            callback.onSetTimeSuccess();
        }
    }

    public void resetPasscode(String lockData, String lockMac, ResetPasscodeCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.resetPasscodes();
            callback.onResetPasscodeSuccess(lock.passcodeInfo);
        }
    }

    public void modifyAdminPasscode(String passcode, String lockData, String lockMac, ModifyAdminPasscodeCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock != null && validPasscode(passcode, callback)) {
            lock.adminPasscode = passcode;
            callback.onModifyAdminPasscodeSuccess(passcode);
        }
    }

    public void createCustomPasscode(String passcode, long startDate, long endDate, String lockData, String lockMac,
                                     CreateCustomPasscodeCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock != null && validPasscode(passcode, callback)) {
            lock.passcodes.put(passcode, new long[]{startDate, endDate});
            callback.onCreateCustomPasscodeSuccess(passcode);
        }
    }

    public void deletePasscode(String passcode, String lockData, String lockMac, DeletePasscodeCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        if (lock.passcodes.remove(passcode) == null) {
            callback.onFail(LockError.PASSCODE_NOT_EXIST);
            return;
        }
        callback.onDeletePasscodeSuccess();
    }

    /** Enters add mode; the card that is then held to the lock (StandInLock.holdCard) is added. */
    public void addICCard(long startDate, long endDate, String lockData, String lockMac, AddICCardCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.awaitCard(startDate, endDate, callback);
        }
    }

    public void clearAllICCard(String lockData, String lockMac, ClearAllICCardCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.cards.clear();
            callback.onClearAllICCardSuccess();
        }
    }

    public void deleteICCard(String cardNum, String lockData, String lockMac, DeleteICCardCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        if (lock.cards.remove(cardNum) == null) {
            callback.onFail(LockError.IC_CARD_NOT_EXIST);
            return;
        }
        callback.onDeleteICCardSuccess();
    }

    public void setPassageMode(PassageModeConfig config, String lockData, String lockMac, SetPassageModeCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.passageMode = config;
            callback.onSetPassageModeSuccess();
        }
    }

    public void clearPassageMode(String lockData, String lockMac, ClearPassageModeCallback callback) {
        StandInLock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.passageMode = null;
            callback.onClearPassageModeSuccess();
        }
    }
}
