/*
 * Checks how input devices reported by the shadow InputManager become notifications and stored
 * entries once Host.send delivers the DEVICES_CHANGED broadcast. Each test adds devices, sends the
 * broadcast and reads titles by notification id along with the stored entries, then removes
 * devices and sends it again to see what is cancelled and forgotten.
 */
package com.amazon.accessorynotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputManager;

import java.util.Map;

/** External input devices come and go. */
@RunWith(RobolectricTestRunner.class)
public class InputDevicesTest {

    private static final String DEVICES_CHANGED = "com.amazon.hid.action.DEVICES_CHANGED";

    private static ShadowInputManager inputManager() {
        return shadowOf((InputManager) Host.app().getSystemService(Context.INPUT_SERVICE));
    }

    private static void add(int id, String name, String descriptor, boolean external) {
        inputManager().addInputDevice(new InputDevice.Builder().setId(id).setName(name)
                .setDescriptor(descriptor).setExternal(external).build());
    }

    @Test
    public void newExternalDevicesAreNotifiedAndGoneOnesCancelled() {
        add(11, "Game Controller", "aa11", true);
        add(12, "Keyboard", "bb22", true);
        // The test expects these four (names with _bt, and AVRCP) to be skipped although they are
        // external, as is the non-external built-in device.
        add(13, "mtk_bt remote", "cc33", true);
        add(14, "broadcomm_bt keys", "cc34", true);
        add(15, "fire_bt remote", "cc35", true);
        add(16, "AVRCP", "cc36", true);
        add(17, "Built-in keys", "dd44", false);
        Host.send(new Intent(DEVICES_CHANGED));

        assertEquals("Connected Game Controller aa11", Host.title(0));
        assertEquals("Connected Keyboard bb22", Host.title(1));
        assertEquals(2, shadowOf(Host.notifications()).size());
        // Entries read "3#hid" plus the descriptor, then "_" and the name, "+" and the descriptor,
        // "_" and the notification id; ids 0 and 1 follow the order of the notified devices.
        assertEquals(Map.of("serial_number_array_0", "3#hidaa11_Game Controller+aa11_0",
                "serial_number_array_1", "3#hidbb22_Keyboard+bb22_1"), Host.entries());

        inputManager().removeInputDevice(11);
        Host.send(new Intent(DEVICES_CHANGED));

        // Removing device 11 cancels notification 0 and deletes entry 0, while entry 1 keeps its
        // index rather than moving down.
        assertNull(Host.title(0));
        assertEquals("Connected Keyboard bb22", Host.title(1));
        assertEquals(Map.of("serial_number_array_1", "3#hidbb22_Keyboard+bb22_1"), Host.entries());
    }

    @Test
    public void aCompositeDeviceCountsOnceAndTheDevicesAfterItAreNotified() {
        add(21, "Keyboard", "ee55", true);
        // Same descriptor as device 21, so the pair yields one notification and one entry, titled
        // with the later device's name.
        add(22, "Keyboard Consumer Control", "ee55", true);
        add(23, "Game Controller", "aa11", true);
        Host.send(new Intent(DEVICES_CHANGED));

        assertEquals("Connected Keyboard Consumer Control ee55", Host.title(0));
        // The next distinct device takes id 1, right after the composite one.
        assertEquals("Connected Game Controller aa11", Host.title(1));
        assertEquals(Map.of("serial_number_array_0", "3#hidee55_Keyboard Consumer Control+ee55_0",
                "serial_number_array_1", "3#hidaa11_Game Controller+aa11_1"), Host.entries());

        inputManager().removeInputDevice(21);
        inputManager().removeInputDevice(22);
        Host.send(new Intent(DEVICES_CHANGED));

        assertNull(Host.title(0));
        assertEquals(Map.of("serial_number_array_1", "3#hidaa11_Game Controller+aa11_1"), Host.entries());
    }
}
