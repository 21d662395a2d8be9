/*
 * Stand-in for a TTLock lock, the device at the other end of Bluetooth (a device is not rebuilt): one is
 * kept in memory per MAC, fresh from the factory in setting mode, and TTLockClient's commands act on its
 * state. initLock gives it a new key, named by the lockData it answers; resetLock drops key, passcodes,
 * cards and passage mode, and puts it back in setting mode. holdCard plays a card held to its reader.
 */
package com.ttlock.bl.sdk.api;

import com.ttlock.bl.sdk.callback.AddICCardCallback;
import com.ttlock.bl.sdk.entity.PassageModeConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class StandInLock {
    private static final Map<String, StandInLock> LOCKS = new HashMap<>();

    public final String mac;
    public boolean settingMode = true;
    public boolean locked = true;
    public int battery = 100;
    public long time;
    public String adminPasscode;
    public String passcodeInfo;
    /** Custom passcode to its {startDate, endDate}. */
    public final Map<String, long[]> passcodes = new HashMap<>();
    /** Card number to its {startDate, endDate}. */
    public final Map<String, long[]> cards = new HashMap<>();
    public PassageModeConfig passageMode;
    private String key;
    private AddICCardCallback cardWaiter;
    private long[] cardPeriod;

    private StandInLock(String mac) {
        this.mac = mac;
    }

    public static synchronized StandInLock of(String mac) {
        return LOCKS.computeIfAbsent(mac, StandInLock::new);
    }

    String lockData() {
        return "lockMac=" + mac + ";key=" + key;
    }

    boolean owns(String lockData) {
        return key != null && lockData().equals(lockData);
    }

    void init() {
        settingMode = false;
        key = UUID.randomUUID().toString();
        resetPasscodes();
    }

    /** Drops the custom passcodes and draws a new passcodeInfo. */
    void resetPasscodes() {
        passcodes.clear();
        passcodeInfo = UUID.randomUUID().toString();
    }

    void reset() {
        settingMode = true;
        key = null;
        adminPasscode = null;
        passcodeInfo = null;
        passcodes.clear();
        cards.clear();
        passageMode = null;
        cardWaiter = null;
    }

    void awaitCard(long startDate, long endDate, AddICCardCallback callback) {
        cardPeriod = new long[]{startDate, endDate};
        cardWaiter = callback;
        callback.onEnterAddMode();
    }

    /** A card held to the lock is added only while an addICCard waits for one. */
    public void holdCard(long cardNum) {
        AddICCardCallback callback = cardWaiter;
        if (callback == null) {
            return;
        }
        cardWaiter = null;
        cards.put(String.valueOf(cardNum), cardPeriod);
        callback.onAddICCardSuccess(cardNum);
    }
}
