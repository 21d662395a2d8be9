/*
 * Represents a scanned Bluetooth remote, built from a BluetoothDevice, a ScanResult or a Parcel.
 * It keeps the raw advertising bytes and fills the scene, the setting-mode flag and the battery
 * level from them. The ScanResult constructor copies device, record, RSSI, name and address and
 * then calls initial to parse the record. writeToParcel and the Parcel constructor use the same
 * field order, so the two must change together.
 */
package com.ttlock.bl.sdk.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

public class Remote extends TTDevice {
    /**
     * Scene byte, taken from manufacturer data only when its payload starts with 5 then 3;
     * otherwise it stays 0.
     */
    private byte scene;

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Creation time in milliseconds, kept in this class's own field, which the overridden getDate
     * and setDate use.
     */
    private long date = System.currentTimeMillis();

    public Remote(BluetoothDevice device) {
        super(device);

    }

    @TargetApi(21)
    public Remote(ScanResult scanResult) {
        this.device = scanResult.getDevice();
        this.scanRecord = scanResult.getScanRecord().getBytes();
        this.rssi = scanResult.getRssi();
        this.name = device.getName();
        // number is set to the same value as the advertised device name.
        this.number = this.name;
        this.mAddress = device.getAddress();
        date = System.currentTimeMillis();
        // Parsing runs after scanRecord and name are assigned, so a name found in the record is
        // applied only when device.getName() gave null or an empty string.
        initial();

    }


    /**
     * Walks the advertising data: manufacturer data (0xFF) gives scene, setting mode and battery,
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
            // Each AD structure is a length byte followed by that many bytes (type, then payload).
            // A zero length, or a structure that would run past the array, ends the walk. For
            // example, with a length of 3 at pos 0, data.length must be above 3.
            if (length == 0 || pos + length >= data.length) {
                break;
            }
            switch (data[pos+1]) {
                case (byte) 0xFF:
                    int batteryIndex = 4;
                    // With the 5,3 prefix, the scene is at pos+4 and the flags and battery bytes
                    // move one place later. For example, length 7 with the prefix puts flags at
                    // pos+5 and battery at pos+6.
                    if (length >= 4 && data[pos+2] == 5 && data[pos + 3] == 3) {
                        scene = data[pos + 4];
                        batteryIndex = 5;
                    }
                    // Reads only when both bytes lie inside this structure, whose bytes are pos+1
                    // through pos+length.
                    if (batteryIndex + 1 <= length) {
                        // Bit 0x04 of the flags byte marks setting mode.
                        isSettingMode = (data[pos + batteryIndex] & 4) != 0;
                        batteryCapacity = data[pos + batteryIndex+1];
                    }
                    break;
                case (byte) 0x09:
                    // The name payload is the length-1 bytes after the type byte, decoded with the
                    // platform default charset.
                    byte[] strBytes = new byte[length-1];
                    System.arraycopy(data, pos + 2, strBytes, 0, length-1);
                    if(null==this.name||this.name.length()==0) {
                        setName(new String(strBytes));
                    }
                    break;
                default:
            }
            // Skips the length byte plus its length bytes to reach the next structure.
            pos += length + 1;
        }
    }


    public static final Parcelable.Creator<Remote> CREATOR = new Parcelable.Creator<Remote>()
    {
        public Remote createFromParcel(Parcel in)
        {
            return new Remote(in);
        }

        public Remote[] newArray(int size)
        {
            return new Remote[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    public Remote(Parcel source)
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
        // The boolean is stored as one byte, 1 or 0, which the != 0 test in the Parcel constructor
        // turns back into a boolean.
        dest.writeByte((byte) (isSettingMode ? 1 : 0));
    }
}
