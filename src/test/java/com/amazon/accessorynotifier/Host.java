/*
 * Replaces the system's delivery for the tests: send asks the package manager for the receivers
 * that the manifest matches to a broadcast, builds each with its no-argument constructor and calls
 * onReceive synchronously, then runServices drains the service intents they started, handling each
 * on a fresh AccessoryIntentService. The remaining helpers read back what the app left behind:
 * notifications by id, the dialog's visible rows and the stored device entries in its preferences
 * file.
 */
package com.amazon.accessorynotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeMap;

/**
 * The system's part for the tests and the start: a broadcast reaches each receiver that the app's
 * manifest matches it to, and each service intent they start runs through AccessoryIntentService.
 */
public class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends the broadcast and runs the service intents that the receivers start. */
    static void send(Intent broadcast) {
        send(broadcast, app());
    }

    /** The same, with the service running on the given context. */
    static void send(Intent broadcast, Context context) {
        try {
            // Receivers always get the application, even in the two-argument form; only the
            // services see the given context.
            for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor()
                        .newInstance()).onReceive(app(), broadcast);
            }
        } catch (ReflectiveOperationException e) {
            // A receiver class that cannot be loaded or built fails the test instead of being
            // skipped.
            throw new AssertionError(e);
        }
        runServices(context);
    }

    /** Runs each service intent that the app has started through AccessoryIntentService. */
    static void runServices(Context context) {
        Intent intent;
        // Loops until the shadow's queue is empty, so services started while an intent is handled
        // also run within the same call.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            AccessoryIntentService service = new AccessoryIntentService();
            // attachBaseContext is protected, hence the reflective call; without a base context
            // the service could not reach resources, preferences or system services.
            ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                    ReflectionHelpers.ClassParameter.from(Context.class, context));
            // Called directly on the test thread, so each intent is fully handled before the next
            // one is taken.
            service.onHandleIntent(intent);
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

    /** The rows of the dialog as the user sees them, with " >" where a caret shows. */
    static String[] rows(AlertDialog dialog) {
        ListView list = dialog.getListView();
        String[] rows = new String[list.getAdapter().getCount()];
        for (int row = 0; row < rows.length; row++) {
            // A null convertView makes the adapter inflate a fresh row view each time.
            View view = list.getAdapter().getView(row, null, list);
            rows[row] = ((TextView) view.findViewById(R.id.listcontent)).getText()
                    + (((ImageView) view.findViewById(R.id.rightcaret)).getDrawable() != null ? " >" : "");
        }
        return rows;
    }

    static SharedPreferences preferences() {
        return app().getSharedPreferences("AccessoryNotifier", Context.MODE_PRIVATE);
    }

    /** The stored device entries, by key. */
    static Map<String, Object> entries() {
        Map<String, Object> entries = new TreeMap<String, Object>(preferences().getAll());
        // Removing from the key set removes from the map, leaving only the serial_number_array_
        // keys, sorted by the TreeMap.
        entries.keySet().removeIf(key -> !key.startsWith("serial_number_array_"));
        return entries;
    }
}
