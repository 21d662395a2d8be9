/*
 * Replacement for the TTLock SDK's ExtendedBluetoothDevice (the SDK is not served by a registry): a lock
 * seen by the scan. fromScanResult parses an advertisement: the name from the scan record, and from its
 * first manufacturer-specific data (after the company id) the bytes protocolType, protocolVersion, scene
 * and flags, whose bit 0 is the setting mode. An advertisement without those four bytes is no lock.
 */
package com.ttlock.bl.sdk.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

public class ExtendedBluetoothDevice {
    private String name;
    private String address;
    private int rssi;
    private byte protocolType;
    private byte protocolVersion;
    private byte scene;
    private boolean settingMode;

    static ExtendedBluetoothDevice fromScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        SparseArray<byte[]> data = record == null ? null : record.getManufacturerSpecificData();
        byte[] lock = data == null || data.size() == 0 ? null : data.valueAt(0);
        if (lock == null || lock.length < 4) {
            return null;
        }
        ExtendedBluetoothDevice device = new ExtendedBluetoothDevice();
        device.setDevice(result.getDevice());
        device.name = record.getDeviceName();
        device.rssi = result.getRssi();
        device.setProtocolType(lock[0]);
        device.setProtocolVersion(lock[1]);
        device.setScene(lock[2]);
        device.setSettingMode((lock[3] & 1) != 0);
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public byte getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(byte protocolType) {
        this.protocolType = protocolType;
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(byte protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public byte getScene() {
        return scene;
    }

    public void setScene(byte scene) {
        this.scene = scene;
    }

    public boolean isSettingMode() {
        return settingMode;
    }

    public void setSettingMode(boolean settingMode) {
        this.settingMode = settingMode;
    }
}
