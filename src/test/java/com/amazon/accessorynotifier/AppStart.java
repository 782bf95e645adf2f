/*
 * Plays the system's part for one start of the app, end to end: a USB device is attached to the
 * shadow UsbManager, the boot broadcast runs the app's receivers and services through Host.send,
 * and the last notification title becomes the dialog message. The launch intent is then resolved
 * through the package manager to the activity the manifest declares and built, and the dialog's
 * title and rows are printed rather than asserted.
 */
package com.amazon.accessorynotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric, doing the system's part and no more: one stand-in USB
 * stick is attached, the system boots, then the dialog is opened from the stick's notification.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.Connection.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = Host.app();
        UsbStick.attach(app, "/dev/bus/usb/001/002", "Cruzer Blade", "4C530001");

        // The system announces the boot to the app's receivers; each service intent they start runs.
        Host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Keeps the title of the last notification listed; stays null if the boot posted none.
        String message = null;
        for (Notification notification : shadowOf(Host.notifications()).getAllNotifications()) {
            message = notification.extras.getString(Notification.EXTRA_TITLE);
            System.out.println("notification: " + message);
        }

        Intent launch = new Intent("com.amazon.accessorynotifier.LAUNCH")
                .putExtra(NotificationDelivery.KEY_DIALOG_MESSAGE, message);
        ResolveInfo activity = app.getPackageManager().resolveActivity(launch, 0);
        // Pins the intent to the activity the manifest resolved, so the start fails here when no
        // declared activity answers the LAUNCH action.
        launch.setClassName(app, activity.activityInfo.name);
        Robolectric.buildActivity(AccessoryNotifier.class, launch).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle());
        for (String row : Host.rows(dialog)) {
            System.out.println("  " + row);
        }
    }
}
