/*
 * Builds and parses the framed byte messages of a keypad protocol. An outgoing frame starts from
 * Command(byte) and gets its payload through setData, which encrypts it with a key derived from
 * the MAC given to setMac; buildCommand then serializes it. An incoming frame goes through
 * Command(byte[]), which splits out the fields and checks the trailing checksum, and getData then
 * decrypts the payload. setMac must be called before any overload that derives the key, because
 * getAeskey splits mac.
 */
package com.ttlock.bl.sdk.mulfunkeypad.command;

import com.scaf.android.client.CodecUtils;
import com.ttlock.bl.sdk.util.AESUtil;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.util.Arrays;

public class Command {
    public byte[] header;
    public byte command;
    public byte length;
    public byte[] data;
    private String mac;
    public byte checksum;
    /**
     * Set only by the parsing constructor; it is false for frames shorter than 12 bytes or whose
     * length byte overruns the buffer.
     */
    private boolean mIsChecksumValid;

    public byte getCommand() {
        return command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    private int lockType;

    public int getLockType() {
        return lockType;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    /**
     * Passed to LogUtil.d so that setData logs plaintext payloads.
     */
    private static boolean DBG = true;

    public boolean isChecksumValid() {
        return mIsChecksumValid;
    }

    /**
     * The frame size is 15 plus length: 12 bytes up to and including the length byte, the payload
     * from index 12, then checksum, CR and LF. With length 16 the array has 31 bytes, and the
     * checksum sits at index 28 and covers bytes 0 to 27.
     */
    public byte[] buildCommand() {
        // header, fixed fields, command, 0xA0, length, data, checksum, CR, LF
        byte[] result = new byte[2 + 1 + 1 + 4 + 1 + 1 + 1 + 1 + this.length + 3];
        int index = 0;
        result[index++] = header[0];
        result[index++] = header[1];
        result[index++] = 0x05;
        result[index++] = 0x03;
        result[index++] = 0x00;
        result[index++] = 0x00;
        result[index++] = 0x01;
        result[index++] = 0x00;
        result[index++] = 0x01;
        result[index++] = this.command;
        result[index++] = (byte) 0xA0;
        result[index++] = this.length;

        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, result, index, data.length);
        }

        // Advances by length rather than data.length, so the checksum lands where the length byte
        // says the payload ends, with zero bytes left in between when data is empty.
        index += this.length;

        // The checksum covers every byte written so far, from the header through the payload, but
        // not the CR LF trailer.
        result[index++] = CodecUtils.crccompute(Arrays.copyOf(result, index));
        result[index++] = 0x0D;
        result[index++] = 0x0A;

        return result;
    }

    public byte[] getAeskey() {
        // The colon-separated MAC is reversed and parsed as hex before encryption, so "01:02:03"
        // becomes bytes 03 02 01; a part that is not hex throws NumberFormatException.
        byte[] macByte = hexStringArrToByteArr(reverseArray(mac.split(":")));
        return AESUtil.aesEncrypt(macByte, defaultAeskey);
    }


    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * SDK using default aeskey
     */
    public static byte[] defaultAeskey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};


    public byte[] getData() {
        return getData(getAeskey());
    }

    /**
     * Decrypts the stored payload, which holds ciphertext whether it came from setData or from a
     * parsed frame.
     */
    public byte[] getData(byte[] aesKeyArray) {

        byte[] dataResult = AESUtil.aesDecrypt(data, aesKeyArray);
        return dataResult;
    }

    public void setData(byte[] data) {
        byte[] aesKeyArray = getAeskey();
        setData(data, aesKeyArray);
    }

    public void setData(byte[] data, byte[] aesKeyArray) {
        LogUtil.d("data=" + DigitUtil.byteArrayToHexString(data), DBG);
        // The length byte comes from the ciphertext, not the plaintext, because buildCommand
        // copies the encrypted bytes.
        this.data = AESUtil.aesEncrypt(data, aesKeyArray);
        this.length = (byte) this.data.length;
    }

    public static final byte COMM_CONFIG_MANAGE = (byte) 0X8B;
    public static final byte COMM_READ_FEATURE = (byte) 0X01;


    /**
     * 子命令
     */
    public static final class ChildCommand {
        public static final byte ADD_LOCK_INFO = (byte) 0X01;
        public static final byte QUERY_LOCK_INFO = (byte) 0X02;
        public static final byte DELETE_LOCK_INFO = (byte) 0X03;
        public static final byte SET_OR_QUERY_HOTEL_INFO = (byte) 0X04;
        public static final byte SET_ADMIN_CODE = (byte) 0X05;
        public static final byte ENTER_DFU_MODE = (byte) 0X06;
    }

    /**
     * Reverses in place and returns the same array, so the caller's array changes too.
     */
    public String[] reverseArray(String[] array) {
        if (array != null) {
            int end = array.length;
            for (int i = 0; i < end / 2; i++) {
                String tmp = array[i];
                array[i] = array[end - i - 1];
                array[end - i - 1] = tmp;
            }
        }
        return array;
    }

    public byte[] hexStringArrToByteArr(String[] args) {
        if (args == null) {
            return null;
        }
        byte[] data = new byte[args.length];
        for (int i = 0; i < args.length; i++) {
            String item = args[i];
            // Each part is read as base 16 and truncated to a byte, so "FF" becomes -1.
            data[i] = Integer.valueOf(item, 16).byteValue();
        }
        return data;
    }

    public Command(byte[] data) {
        this.header = new byte[2];
        // A shorter buffer cannot hold the 12 bytes before the payload, so the frame keeps an
        // empty payload and is never valid.
        if (data.length < 12) {
            this.data = new byte[0];
            this.mIsChecksumValid = false;
            return;
        }
        this.header[0] = data[0];
        this.header[1] = data[1];
        this.command = data[9];
        this.length = data[11];
        // The length byte is signed, so values above 127 read as negative and are rejected, as is
        // any length larger than the bytes after index 11.
        if (this.length < 0 || this.length > data.length - 12) {
            this.data = new byte[0];
            this.mIsChecksumValid = false;
            return;
        }
        this.data = new byte[this.length];
        System.arraycopy(data, 12, this.data, 0, this.length);

        // The checksum is taken as the final byte and compared with the CRC of every byte before
        // it.
        this.checksum = data[data.length - 1];
        byte computeCheckSum = CodecUtils.crccompute(Arrays.copyOf(data, data.length - 1));
        if (computeCheckSum == this.checksum) {
            this.mIsChecksumValid = true;
        } else {
            this.mIsChecksumValid = false;
        }
    }

    /**
     * Starts an outgoing frame with the fixed 7F 5A header and no payload; setData fills in data
     * and length later.
     */
    public Command(byte cmd) {
        header = new byte[2];
        this.header[0] = 0X7F;
        this.header[1] = 0X5A;
        this.command = cmd;
        this.data = new byte[0];
        this.length = (byte) this.data.length;
    }

}
