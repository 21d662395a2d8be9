/*
 * Holds the target of a firmware update. The three-argument constructor sets the device type, id
 * and MAC, and lock data, slot number and feature value are set afterwards through setters.
 * isValid checks that type and MAC are present and, for a keypad, that a positive slot number was
 * set.
 */
package com.ttlock.bl.sdk.dfu;

public class DeviceDfuModel {


    private DeviceType type;

    //公用
    private int deviceId;
    private String deviceMac;

    private String lockData;
    /**
     * Stays 0 until setSlotNumber is called, and isValid treats 0 as missing for a keypad.
     */
    private int slotNumber;
    private String featureValue;


    public DeviceDfuModel(DeviceType type, int deviceId, String deviceMac) {
        this.type = type;
        this.deviceId = deviceId;
        this.deviceMac = deviceMac;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getFeatureValue() {
        return featureValue;
    }

    public String getLockData() {
        return lockData;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    public DeviceType getType() {
        return type;
    }

    /**
     * Returns false for a null type or a null or empty MAC. A KEYPAD also needs slotNumber above
     * zero, so a keypad left at the default 0 fails. Every other type passes once type and MAC are
     * set.
     */
    public boolean isValid() {
        if (type == null || deviceMac == null || deviceMac.isEmpty()) {
            return false;
        }

        switch (type) {
            case KEYPAD:
                if (slotNumber <= 0) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    /**
     * Leaves every field at its default, so isValid returns false until a type and a non-empty MAC
     * are set.
     */
    public DeviceDfuModel() {
    }
    public void setFeatureValue(String featureValue) {
        this.featureValue = featureValue;
    }

    public void setLockData(String lockData) {
        this.lockData = lockData;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "DeviceDfuModel{" +
                "type=" + type +
                ", deviceId=" + deviceId +
                ", deviceMac='" + deviceMac + '\'' +
                ", lockData='" + lockData + '\'' +
                ", slotNumber=" + slotNumber +
                ", featureValue='" + featureValue + '\'' +
                '}';
    }
}
