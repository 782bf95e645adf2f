/*
 * Pins the format and bookkeeping of the stored device entries, with the preferences file filled
 * directly by store: a size, a max_index, a mount_path, two serial_number_array_ entries and
 * optionally a mount_value. The tests then call the parser and AccessoryNotifierHelper's load,
 * initialise and delete steps and compare what is left in the file.
 */
package com.amazon.accessorynotifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The rules of the stored device entries that every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class StoredDevicesTest {

    /**
     * Entry format: device id (8 for sticks, 3 for input devices in these tests), "#", device
     * name, "_", product, "+", serial, "_", notification id.
     */
    private static final String ENTRY_0 = "8#/dev/bus/usb/001/002_Cruzer Blade+4C530001_0";
    private static final String ENTRY_1 = "3#hidab12_Remote+ab12_1";

    private static SharedPreferences store(int size, int maxIndex, String mountValue) {
        SharedPreferences preferences = Host.preferences();
        SharedPreferences.Editor editor = preferences.edit()
                .putInt("serial_number_size", size)
                .putInt("max_index", maxIndex)
                .putString("mount_path", "/storage/1234-ABCD")
                .putString("serial_number_array_0", ENTRY_0)
                .putString("serial_number_array_1", ENTRY_1);
        if (mountValue != null) {
            editor.putString("mount_value", mountValue);
        }
        editor.apply();
        return preferences;
    }

    @Test
    public void parserSplitsAFullEntryAndGivesMinusOneForABadId() {
        // Traced: 8 before "#", the device path up to "_", the product up to "+", 4C530001 up to
        // the last "_", then 7.
        DeviceInfoParser parser = new DeviceInfoParser("8#/dev/bus/usb/001/002_Cruzer Blade+4C530001_7");
        parser.parseDeviceInformation();
        assertEquals(8, parser.getDeviceId());
        assertEquals("/dev/bus/usb/001/002", parser.getMountedDeviceName());
        assertEquals("Cruzer Blade", parser.getProductName());
        assertEquals("4C530001", parser.getSerialNumber());
        assertEquals(7, parser.getNotificationId());

        // A non-numeric id before "#" gives -1 for both numbers here, yet the serial is still
        // split out.
        DeviceInfoParser bad = new DeviceInfoParser("x#sda_Disk+AB12_7");
        bad.parseDeviceInformation();
        assertEquals(-1, bad.getDeviceId());
        assertEquals(-1, bad.getNotificationId());
        assertEquals("AB12", bad.getSerialNumber());
    }

    @Test
    public void loadingTheEntriesSkipsTheBookkeepingKeys() {
        String[] entries = AccessoryNotifierHelper.loadSerialNumberArray(Host.app(),
                store(2, 1, "mounted+4C530001"));
        Arrays.sort(entries);
        // Only the two entry strings come back, in no guaranteed order, hence the sort.
        assertArrayEquals(new String[] {ENTRY_1, ENTRY_0}, entries);
    }

    @Test
    public void initialisingResetsTheStoreWhenItsSizeDisagreesWithItsEntries() {
        // A size of 3 against two stored entries counts as inconsistent.
        SharedPreferences preferences = store(3, 1, "mounted+4C530001");
        AccessoryNotifierHelper.initialiseAccessoryNotifier(Host.app(), preferences,
                AccessoryNotifierHelper.KEY_DETACH_ACTION);

        // After the reset only size 0, max_index -1 and an "unmount" mount_value remain; the
        // entries and mount_path are gone.
        Map<String, Object> reset = new HashMap<String, Object>();
        reset.put("serial_number_size", 0);
        reset.put("max_index", -1);
        reset.put("mount_value", "unmount");
        assertEquals(reset, preferences.getAll());
    }

    @Test
    public void initialisingKeepsAConsistentStore() {
        SharedPreferences preferences = store(2, 1, "mounted+4C530001");
        Map<String, ?> before = preferences.getAll();
        // Neither the attach nor the HID action changes a store whose size matches its entries.
        AccessoryNotifierHelper.initialiseAccessoryNotifier(Host.app(), preferences,
                AccessoryNotifierHelper.KEY_ATTACH_ACTION);
        AccessoryNotifierHelper.initialiseAccessoryNotifier(Host.app(), preferences,
                AccessoryNotifierHelper.KEY_ACTION_HID);
        assertEquals(before, preferences.getAll());
    }

    @Test
    public void deletingTheLastEntryRestartsTheIndex() {
        SharedPreferences preferences = store(2, 1, null);
        // The first call leaves max_index at 1 and the size at 1; the second empties the store, so
        // max_index restarts at -1.
        AccessoryNotifierHelper.deleteKeyPreference(Host.app(), preferences, 0, 1);
        assertEquals(1, preferences.getInt("max_index", 0));
        assertEquals(1, preferences.getInt("serial_number_size", 0));

        AccessoryNotifierHelper.deleteKeyPreference(Host.app(), preferences, 1, 0);
        assertEquals(-1, preferences.getInt("max_index", 0));
        assertEquals(0, preferences.getInt("serial_number_size", -1));
        assertEquals(0, Host.entries().size());
    }
}
