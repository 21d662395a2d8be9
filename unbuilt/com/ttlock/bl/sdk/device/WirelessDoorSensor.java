/*
 * Represents a scanned wireless door sensor, built from a BluetoothDevice, a ScanResult or a
 * Parcel. The ScanResult constructor lets TTDevice copy the scan data and then calls initial.
 * initial reads the scene and battery from manufacturer data, and the local name when no name is
 * set yet. Parcel reading and writing share one field order, so they must change together.
 */
package com.ttlock.bl.sdk.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

public class WirelessDoorSensor extends TTDevice {


    /**
     * Creation time in milliseconds in this class's own field, carried through the Parcel along
     * with the other fields.
     */
    private long date = System.currentTimeMillis();

    @TargetApi(21)
    public WirelessDoorSensor(BluetoothDevice device) {
        super(device);

    }


    @TargetApi(21)
    public WirelessDoorSensor(ScanResult scanResult) {
        super(scanResult);
        // Runs after super(scanResult), so scanRecord is already set; if it is null, initial
        // returns at once.
        initial();
    }

    private byte scene;

    /**
     * Walks the advertising data: manufacturer data (0xFF) gives scene and battery,
     * the complete local name (0x09) is used when no name is set yet.
     */
    @Override
    public void initial() {
        byte[] data = scanRecord;
        if (data == null) {
            return;
        }
        int length = 0;
        int pos = 0;
        while (pos < data.length) {
            length = data[pos] & 0xFF;
            // Each structure is a length byte plus that many bytes. A zero length, or a structure
            // running past the array, stops the walk.
            if (length == 0 || pos + length >= data.length) {
                break;
            }
            byte b = data[pos+1];
            switch (b) {
                case (byte) 0xFF:
                    int batteryIndex = 4;
                    // With the 5,3 prefix, the scene is at pos+4 and the battery moves from pos+5
                    // to pos+6.
                    if (length >= 4 && data[pos + 2] == 5 && data[pos + 3] == 3) {
                        scene = data[pos + 4];
                        batteryIndex = 5;
                    }
                    // Any manufacturer-data structure sets setting mode to true, with no flag bit
                    // checked, unlike the remote's parse.
                    isSettingMode = true;
                    // Battery is read at pos+batteryIndex+1 only when that offset lies inside the
                    // structure. For example, without the prefix, length 5 reads the battery at
                    // pos+5.
                    if (batteryIndex + 1 <= length) {
                        batteryCapacity = data[pos + batteryIndex+1];
                    }
                    break;
                case (byte) 0x09:
                    byte[] strBytes = new byte[length-1];
                    // Copies the length-1 name bytes that follow the type byte.
                    System.arraycopy(data, pos + 2, strBytes, 0, length-1);
                    if(null==this.name||this.name.length()==0) {
                        setName(new String(strBytes));
                    }
                    break;
                default:
            }
            pos += length + 1;
        }
    }


    public static final Parcelable.Creator<WirelessDoorSensor> CREATOR = new Parcelable.Creator<WirelessDoorSensor>()
    {
        public WirelessDoorSensor createFromParcel(Parcel in)
        {
            return new WirelessDoorSensor(in);
        }

        public WirelessDoorSensor[] newArray(int size)
        {
            return new WirelessDoorSensor[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes: scene, date, device, record, name, address,
     * rssi, battery, flag.
     */
    public WirelessDoorSensor(Parcel source)
    {
        this.scene = source.readByte();
        this.date = source.readLong();
        this.device = source.readParcelable(BluetoothDevice.class.getClassLoader());
        this.scanRecord = source.createByteArray();
        this.name = source.readString();
        this.mAddress = source.readString();
        this.rssi = source.readInt();
        this.batteryCapacity = source.readInt();
        this.isSettingMode = source.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(scene);
        dest.writeLong(date);
        dest.writeParcelable(device, flags);
        dest.writeByteArray(scanRecord);
        dest.writeString(name);
        dest.writeString(mAddress);
        dest.writeInt(rssi);
        dest.writeInt(batteryCapacity);
        dest.writeByte((byte) (isSettingMode ? 1 : 0));
    }
}
