/*
 * Drives USB storage sticks through the app's receivers and services: sticks are attached to the
 * shadow UsbManager and announced with Host.send, detached by removing them and sending a detach
 * broadcast without a device, or found again at boot. Results are read as notification titles by
 * id, stored entries, the mount_value preference, the finish broadcasts the app sent, and the
 * metrics lines logged under the Metrics tag.
 */
package com.amazon.accessorynotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** USB sticks attached, detached and found at boot, and their metrics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.Connection.class)
public class UsbStorageTest {

    private static final String A = "/dev/bus/usb/001/002";
    private static final String B = "/dev/bus/usb/001/003";

    private static void unplug(UsbDevice device) {
        // Only the shadow's device list changes; the detach broadcast sent after it names no
        // device, so the app has to work out which stick left.
        shadowOf((UsbManager) Host.app().getSystemService(Context.USB_SERVICE))
                .removeUsbDevice(device);
    }

    private static long finishBroadcasts() {
        // Counts every finish broadcast the app sent during the test, as recorded by the
        // application shadow.
        return shadowOf(Host.app()).getBroadcastIntents().stream().filter(intent ->
                AccessoryIntentService.KEY_INTENT_FINISH_ACTIVITY.equals(intent.getAction())).count();
    }

    private static List<String> metrics() {
        // Each metrics line reads "program=… source=… counters={Name=value}", with the value as a
        // double.
        return ShadowLog.getLogsForTag("Metrics").stream().map(item -> item.msg)
                .collect(Collectors.toList());
    }

    @Test
    public void attachingTwoSticksNotifiesAndStoresEach() {
        Host.send(UsbStick.attached(UsbStick.attach(Host.app(), A, "Cruzer", "AAA1")));
        Host.send(UsbStick.attached(UsbStick.attach(Host.app(), B, "Ultra", "BBB2")));

        assertEquals("Connected Cruzer AAA1", Host.title(0));
        assertEquals("Connected Ultra BBB2", Host.title(1));
        Notification notification = shadowOf(Host.notifications()).getNotification(1);
        // Stick notifications are ongoing, so the user cannot swipe them away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Notification ids and entry indexes follow the attach order: A gets 0, B gets 1.
        assertEquals(Map.of("serial_number_array_0", "8#" + A + "_Cruzer+AAA1_0",
                "serial_number_array_1", "8#" + B + "_Ultra+BBB2_1"), Host.entries());
    }

    @Test
    public void detachingRemovesTheStickThatLeftAndClosesTheDialogOfTheMountedOne() {
        UsbDevice a = UsbStick.attach(Host.app(), A, "Cruzer", "AAA1");
        Host.send(UsbStick.attached(a));
        UsbDevice b = UsbStick.attach(Host.app(), B, "Ultra", "BBB2");
        Host.send(UsbStick.attached(b));
        // Marks stick A as the mounted one.
        Host.preferences().edit().putString("mount_value", "mounted+AAA1").apply();

        unplug(b);
        Host.send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertNull(Host.title(1));
        assertEquals("Connected Cruzer AAA1", Host.title(0));
        assertEquals(Map.of("serial_number_array_0", "8#" + A + "_Cruzer+AAA1_0"), Host.entries());
        // B was not mounted, so mount_value stays and no finish broadcast goes out to close the
        // dialog.
        assertEquals("mounted+AAA1", Host.preferences().getString("mount_value", null));
        assertEquals(0, finishBroadcasts());

        unplug(a);
        Host.send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertNull(Host.title(0));
        assertTrue(Host.entries().isEmpty());
        // Losing the mounted stick resets mount_value to "unmount" and sends exactly one finish
        // broadcast.
        assertEquals("unmount", Host.preferences().getString("mount_value", null));
        assertEquals(1, finishBroadcasts());
    }

    @Test
    public void bootClearsStaleStateAndAnnouncesTheSticksStillAttached() {
        UsbDevice gone = UsbStick.attach(Host.app(), A, "Cruzer", "AAA1");
        Host.send(UsbStick.attached(gone));
        Host.send(UsbStick.attached(UsbStick.attach(Host.app(), B, "Ultra", "BBB2")));
        // Removed from the device list without a detach broadcast, so only the boot can clear its
        // stale entry and notification.
        unplug(gone);

        Host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Boot numbers from scratch: the remaining stick B now holds id 0 and entry index 0.
        assertEquals("Connected Ultra BBB2", Host.title(0));
        assertEquals(1, shadowOf(Host.notifications()).size());
        assertEquals(Map.of("serial_number_array_0", "8#" + B + "_Ultra+BBB2_0"), Host.entries());
    }

    @Test
    public void jobsRecordTheirMetricsThroughTheMetricsClient() {
        Host.send(UsbStick.attached(UsbStick.attach(Host.app(), A, "Cruzer", "AAA1")));

        List<String> events = metrics();
        // A single attach records the USB class counter, the connected-accessory counter and a
        // display time whose value varies, hence the prefix match.
        assertTrue(events.contains(
                "program=AccessoryNotifier source=AccessoryIntentService counters={UsbClassCount=1.0}"));
        assertTrue(events.contains("program=AccessoryNotifier source=AccessoryNotifierHelper"
                + " counters={AccessoriesConnectedCount=1.0}"));
        assertTrue(events.stream().anyMatch(event -> event.startsWith(
                "program=AccessoryNotifier source=NotificationDelivery counters={UsbNotificationDisplayTime=")));
    }

    @Test
    public void metricsWithoutANameAreDroppedAndWithoutASourceGoUnderAccessories() {
        MetricsManager metricsManager = new MetricsManager(Host.app());
        // An empty source falls back to "Accessories" and an empty name drops the metric; null
        // behaves the same for both.
        metricsManager.recordCounterMetric("", "PlainCount");
        metricsManager.recordCounterMetric("Source", "");
        metricsManager.recordDiscreteValueMetric(null, "PlainTime", 2.5);
        metricsManager.recordDiscreteValueMetric("Source", null, 1);

        assertEquals(List.of("program=AccessoryNotifier source=Accessories counters={PlainCount=1.0}",
                "program=AccessoryNotifier source=Accessories counters={PlainTime=2.5}"), metrics());
    }

    @Test
    public void aStickAttachedTwiceIsStoredAndNotifiedOnce() {
        UsbDevice a = UsbStick.attach(Host.app(), A, "Cruzer", "AAA1");
        Host.send(UsbStick.attached(a));
        // The same device announced twice must be stored and notified only once.
        Host.send(UsbStick.attached(a));

        assertEquals(1, shadowOf(Host.notifications()).size());
        assertEquals(1, Host.entries().size());
    }

    @Test
    public void unreadableSticksAndOtherDevicesAreNeitherNotifiedNorStored() {
        // A stick whose product string cannot be read, and a device of class 3, are both ignored.
        Host.send(UsbStick.attached(UsbStick.attach(Host.app(), A, 8, "SanDisk", null, "AAA1")));
        Host.send(UsbStick.attached(UsbStick.attach(Host.app(), B, 3, "Logitech", "Keyboard", "K1")));

        assertEquals(0, shadowOf(Host.notifications()).size());
        assertTrue(Host.entries().isEmpty());
    }
}
