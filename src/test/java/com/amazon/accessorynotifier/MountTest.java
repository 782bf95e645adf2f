/*
 * Runs the mount path against a temporary folder laid out as the device's files: a mounts file
 * with a vold line, a block folder whose 8:1 link points into a USB device folder, and that
 * folder's serial file. The deviceFiles context hands the service these paths through
 * R.string.proc and R.string.block, so attach and mount go through Host.send with it, while the
 * eject runs on the app's own context. Tests then read the stored mount_value and mount_path, the
 * notifications, any activity started and the IMountService log line.
 */
package com.amazon.accessorynotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.mount.NotificationMountManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/** A stick's volume is mounted, and ejected from the dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.Connection.class)
public class MountTest {

    /**
     * Device 8:1 mounted at /mnt/media_rw/1234-ABCD; the app is expected to store it as
     * /storage/1234-ABCD.
     */
    private static final String LINE = "/dev/block/vold/8:1 /mnt/media_rw/1234-ABCD vfat rw 0 0\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File mounts;
    private File blockLinks;
    private File usbDevice;
    // The device's files for the service: R.string.proc and R.string.block point into the folder.
    private Context deviceFiles;

    @Before
    public void writeTheDeviceFiles() throws IOException {
        usbDevice = folder.newFolder("sys", "devices", "usb1", "1-1");
        // The serial the stick also reports over USB, so the mounted partition can be matched to
        // the attached stick AAA1.
        Files.writeString(new File(usbDevice, "serial").toPath(), "AAA1\n");
        blockLinks = folder.newFolder("block");
        // The host0 folder in this path is what lets the mount find the stick; the test that links
        // without it mounts nothing.
        link(new File(usbDevice, "1-1:1.0/host0/target0:0:0/block/sda/sda1"));
        mounts = folder.newFile("mounts");
        // The non-vold line comes first, so the parser has to skip it to reach the 8:1 line.
        Files.writeString(mounts.toPath(), "/dev/block/dm-0 /system ext4 ro 0 0\n" + LINE);

        Resources real = Host.app().getResources();
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(),
                real.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only these two ids are redirected; every other string still comes from the app's
                // resources.
                return id == R.string.proc ? mounts.getPath()
                        : id == R.string.block ? blockLinks.getPath() + "/" : super.getString(id);
            }
        };
        deviceFiles = new ContextWrapper(Host.app()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    // Points the block link 8:1 at the given partition folder.
    private void link(File partition) throws IOException {
        partition.mkdirs();
        File link = new File(blockLinks, "8:1");
        // An existing symbolic link cannot be overwritten in place, so the old 8:1 link is removed
        // before relinking.
        Files.deleteIfExists(link.toPath());
        Files.createSymbolicLink(link.toPath(), partition.toPath());
    }

    private void attach(String name, String product, String serial) {
        Host.send(UsbStick.attached(UsbStick.attach(Host.app(), name, product, serial)), deviceFiles);
    }

    private void mount() {
        Host.send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/media_rw/1234-ABCD")),
                deviceFiles);
    }

    private static String stored(String key) {
        return Host.preferences().getString(key, null);
    }

    @Test
    public void mountingStoresTheStickOpensTheDialogAndMarksTheOthers() {
        attach("/dev/bus/usb/001/002", "Cruzer", "AAA1");
        attach("/dev/bus/usb/001/003", "Ultra", "BBB2");
        mount();

        // mount_value joins "mounted" and the stick's serial with "+".
        assertEquals("mounted+AAA1", stored("mount_value"));
        assertEquals("/storage/1234-ABCD", stored("mount_path"));
        Intent tapped = shadowOf(shadowOf(Host.notifications()).getNotification(0).contentIntent)
                .getSavedIntent();
        assertEquals(AccessoryNotifier.class.getName(), tapped.getComponent().getClassName());
        assertEquals("Connected Cruzer AAA1", tapped.getStringExtra("dialogmessage"));
        // Besides the notification, the first mount opens the dialog at once.
        Intent dialog = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.amazon.accessorynotifier.LAUNCH", dialog.getAction());
        assertEquals("Connected Cruzer AAA1", dialog.getStringExtra("dialogmessage"));
        // The second stick, attached but not the mounted one, gets id 1 and a "Cannot mount"
        // title.
        assertEquals("Cannot mount Ultra BBB2", Host.title(1));
    }

    @Test
    public void noDialogOpensWhileTheSetupIsActiveNorForASecondMountEvent() {
        // With isOOBEActive set to 1 the stick is still stored as mounted and its notification
        // keeps a tap intent, but no dialog starts.
        Settings.Secure.putInt(Host.app().getContentResolver(), "isOOBEActive", 1);
        attach("/dev/bus/usb/001/002", "Cruzer", "AAA1");
        mount();
        assertEquals("mounted+AAA1", stored("mount_value"));
        assertTrue(shadowOf(Host.notifications()).getNotification(0).contentIntent != null);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        Settings.Secure.putInt(Host.app().getContentResolver(), "isOOBEActive", 0);
        // Even with the flag cleared, a second mount event for the stick already mounted opens
        // nothing.
        mount();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void ejectingUnmountsTheStoredPathAndForgetsTheStick() {
        attach("/dev/bus/usb/001/002", "Cruzer", "AAA1");
        mount();
        AccessoryNotifier activity = Robolectric.buildActivity(AccessoryNotifier.class,
                shadowOf(Host.app()).getNextStartedActivity()).setup().get();

        // The positive button ejects: the activity finishes and a service intent is queued, which
        // runServices then handles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Host.runServices(Host.app());

        // The unmount uses the stored mount_path, forced and without removing encryption, as
        // logged under IMountService.
        assertEquals("unmountVolume /storage/1234-ABCD force=true removeEncryption=false",
                ShadowLog.getLogsForTag("IMountService").get(0).msg);
        assertNull(Host.title(0));
        assertTrue(Host.entries().isEmpty());
        assertEquals("unmount", stored("mount_value"));
    }

    @Test
    public void ejectingDoesNothingWhenNothingIsMounted() {
        attach("/dev/bus/usb/001/002", "Cruzer", "AAA1");
        Map<String, ?> before = Host.preferences().getAll();
        Host.app().startService(new Intent(Host.app(), AccessoryIntentService.class).putExtra(
                AccessoryIntentService.KEY_INTENT_ACTION, "com.amazon.intent.action.MEDIA_UNMOUNT_STARTED"));
        Host.runServices(Host.app());

        assertTrue(ShadowLog.getLogsForTag("IMountService").isEmpty());
        assertEquals(before, Host.preferences().getAll());
        assertEquals("Connected Cruzer AAA1", Host.title(0));
    }

    /**
     * Rewrites the mounts file and parses it; a found line also stores mount_path as a side
     * effect.
     */
    private String majorMinor(String mountsFile) throws IOException {
        Files.writeString(mounts.toPath(), mountsFile);
        return NotificationMountManager.getMajorMinorNumbers(Host.app(), Host.preferences(),
                mounts.getPath());
    }

    @Test
    public void majorMinorNumbersComeFromTheVoldLineOfTheMountsFile() throws IOException {
        assertEquals("8:1", majorMinor("/dev/block/dm-0 /system ext4 ro 0 0\n" + LINE));
        assertEquals("/storage/1234-ABCD", stored("mount_path"));

        // Lines cut short or with a bare mount point give null, as does a file that does not
        // exist.
        assertNull(majorMinor("/dev/block/vold/8:1 /mnt/media_rw/1234-ABCD\n"));
        assertNull(majorMinor("/dev/block/vold/8:1 1234-ABCD vfat rw 0 0\n"));
        assertNull(NotificationMountManager.getMajorMinorNumbers(Host.app(), Host.preferences(),
                new File(folder.getRoot(), "none").getPath()));
    }

    @Test
    public void aBlockLinkWithoutAHostFolderMountsNothing() throws IOException {
        attach("/dev/bus/usb/001/002", "Cruzer", "AAA1");
        // Relinks 8:1 to a path lacking the host0 folder, after the attach and before the mount.
        link(new File(usbDevice, "1-1:1.0/target0:0:0/block/sda/sda1"));
        mount();

        // mount_value reads "unmount", so the stick was never marked mounted, and no dialog
        // starts.
        assertEquals("unmount", stored("mount_value"));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void aStickCannotMountWhenItsBlockDeviceIsMissingOrAnotherIsMounted() throws IOException {
        // With the 8:1 link gone the attach cannot tie a block device to the stick, so the stick
        // is notified as unable to mount.
        Files.delete(new File(blockLinks, "8:1").toPath());
        attach("/dev/bus/usb/001/002", "Cruzer", "AAA1");
        assertEquals("Cannot mount Cruzer AAA1", Host.title(0));

        // Another serial marked as mounted makes the next stick unable to mount, even with its
        // block link restored.
        Host.preferences().edit().putString("mount_value", "mounted+OTHER").apply();
        link(new File(usbDevice, "1-1:1.0/host0/target0:0:0/block/sda/sda1"));
        attach("/dev/bus/usb/001/003", "Ultra", "BBB2");
        assertEquals("Cannot mount Ultra BBB2", Host.title(1));
    }

    @Test
    public void theMountedStickHasNoNotificationIdUnlessStoredUnderItsSerial() {
        attach("/dev/bus/usb/001/002", "Cruzer", "AAA1");
        attach("/dev/bus/usb/001/003", "Ultra", "BBB2");
        SharedPreferences preferences = Host.preferences();
        String[] states = {"unmount", "mounted", "mounted+OTHER", "mounted+BBB2"};
        // Expected id per state: -1 unless mount_value names a serial that has an entry; BBB2 was
        // attached second, so its notification id is 1.
        int[] ids = {-1, -1, -1, 1};
        for (int i = 0; i < states.length; i++) {
            preferences.edit().putString("mount_value", states[i]).apply();
            assertEquals(states[i], ids[i],
                    AccessoryNotifierHelper.getNotificationIdForMountedDevice(Host.app(), preferences));
        }
    }
}
