/*
 * Checks DeviceDfuModel.isValid: a device type and a non-empty MAC are both required, and a keypad
 * also needs a slot number above zero.
 */
package com.ttlock.bl.sdk.dfu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceDfuModelTest {

    @Test
    public void isValidNeedsTypeAndMacAndAKeypadSlotAboveZero() {
        assertFalse(new DeviceDfuModel().isValid());
        assertFalse(new DeviceDfuModel(null, 1, "AA:BB:CC:DD:EE:FF").isValid());
        assertFalse(new DeviceDfuModel(DeviceType.LOCK, 1, "").isValid());
        assertTrue(new DeviceDfuModel(DeviceType.LOCK, 1, "AA:BB:CC:DD:EE:FF").isValid());

        DeviceDfuModel keypad = new DeviceDfuModel(DeviceType.KEYPAD, 1, "AA:BB:CC:DD:EE:FF");
        // The constructor's middle argument of 1 does not count as a slot, so the keypad stays
        // invalid until setSlotNumber(1).
        assertFalse(keypad.isValid());
        keypad.setSlotNumber(1);
        assertTrue(keypad.isValid());
    }
}
