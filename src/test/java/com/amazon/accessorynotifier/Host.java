package com.amazon.accessorynotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

/**
 * The system's part for the tests and the start: broadcasts reach the app's receivers from its
 * manifest, and each service intent they start runs through AccessoryIntentService.
 */
public class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends the broadcast and runs the service intents that the receivers start. */
    static void send(Intent broadcast) {
        app().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(AccessoryIntentService.class, intent).create().get()
                    .onHandleIntent(intent);
        }
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The title of the notification posted under the id, or null when there is none. */
    static String title(int id) {
        Notification notification = shadowOf(notifications()).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    static SharedPreferences preferences() {
        return app().getSharedPreferences("AccessoryNotifier", Context.MODE_PRIVATE);
    }

    /** The stored device entries, by key. */
    static Map<String, Object> entries() {
        Map<String, Object> entries = new TreeMap<String, Object>(preferences().getAll());
        entries.keySet().removeIf(key -> !key.startsWith("serial_number_array_"));
        return entries;
    }
}
