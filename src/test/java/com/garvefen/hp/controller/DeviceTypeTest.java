/*
 * Checks how getDeviceTypeById maps the prefix of a device number to a type constant, and how
 * LocalModel.checkExistSameTypeDevice finds an already bound device of the same type. The second
 * test first clears LocalModel's stored devices, because that store is static and outlives a
 * single test.
 */
package com.garvefen.hp.controller;

import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.model.LocalModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.garvefen.hp.controller.XJKDevice.getDeviceTypeById;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The device-number rules: the prefix of a number gives the device type, and a new device replaces the bound one of its type. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTypeTest {

    @Test
    public void theNumberPrefixGivesTheDeviceType() {
        // Different prefixes can share a type: JKW and JK3 are both the JKWEAR type, and RXD, R02
        // and R00 all give TXJ_RXD.
        assertEquals(XJKDevice.XJK_DEVICE_JKWEAR, getDeviceTypeById("JKW0000000001"));
        assertEquals(XJKDevice.XJK_DEVICE_JKWEAR, getDeviceTypeById("JK30000000001"));
        assertEquals(XJKDevice.XJK_DEVICE_JKCARE, getDeviceTypeById("JKC0000000001"));
        assertEquals(XJKDevice.XJK_DEVICE_TXJ_RXD, getDeviceTypeById("RXD0000000001"));
        assertEquals(XJKDevice.XJK_DEVICE_TXJ_RXD, getDeviceTypeById("R020000000001"));
        assertEquals(XJKDevice.XJK_DEVICE_TXJ_RXD, getDeviceTypeById("R000000000001"));
        assertEquals(XJKDevice.XJK_DEVICE_TXJ3_RXD, getDeviceTypeById("TX30000000001"));
        assertEquals(XJKDevice.XJK_DEVICE_TXJ3_RXD, getDeviceTypeById("JKA0000000001"));
        // anything else, in lower case, empty or the "no value" marker, is of no known type (not "no device")
        for (String other : new String[]{"jkw0000000001", "R010000000001", "ABC", "", null, DeviceInfo.STR_INVALID_VALUE}) {
            // The input is passed as the assertion message, so a failure names the number that
            // broke.
            assertEquals(other, XJKDevice.XJK_DEVICE_UNDEFINE, getDeviceTypeById(other));
        }
    }

    @Test
    public void aNewDeviceFindsTheBoundOneOfItsTypeToReplace() {
        LocalModel.clearAllDeviceInfo();
        bound("JKW0000000002", "00:11:22:33:00:01");
        bound("RXD0000000002", "00:11:22:33:00:02");
        // The JK3 number finds the bound JKW device because both map to the same type; the MAC
        // plays no part in the match.
        assertEquals("JKW0000000002", LocalModel.checkExistSameTypeDevice("JK30000000003").number);
        assertEquals("RXD0000000002", LocalModel.checkExistSameTypeDevice("R000000000003").number);
        // No device of the TX3 or JKC type is bound, and an empty number matches nothing, so each
        // of these gives null.
        assertNull(LocalModel.checkExistSameTypeDevice("TX30000000003"));
        assertNull(LocalModel.checkExistSameTypeDevice("JKC0000000003"));
        assertNull(LocalModel.checkExistSameTypeDevice(""));
    }

    private static void bound(String number, String mac) {
        // Name is set to the number so the stored record has every field the lookup or the list
        // could read.
        BTInfo info = new BTInfo();
        info.number = number;
        info.address = mac;
        info.name = number;
        LocalModel.putDeviceInfo(info);
    }
}
