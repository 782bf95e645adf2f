/*
 * Drives the dialog activity under Robolectric: open() launches it with a message extra, the
 * latest AlertDialog is inspected through Host.rows, and tapping a row or a button is expected to
 * finish the activity. Apps that answer the Photos and Music actions exist in the shadow package
 * manager only after install, so each test decides whether a row's intent can resolve. Robolectric
 * starts every test with fresh state, so no test sees apps installed by another.
 */
package com.amazon.accessorynotifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The accessory dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryNotifierTest {

    private static final String PHOTOS = "com.amazon.photos.LAUNCH_PHOTOS";
    private static final String MUSIC = "com.amazon.mp3.otter.action.SHOW_LIBRARY";

    /**
     * setup() runs create, start and resume, so the dialog is already showing when get() returns
     * the activity.
     */
    private static AccessoryNotifier open() {
        return Robolectric.buildActivity(AccessoryNotifier.class,
                new Intent("com.amazon.accessorynotifier.LAUNCH")
                        .putExtra("dialogmessage", "Connected Cruzer AAA1")).setup().get();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // An app that answers the action, as the Photos and Music apps do.
    private static void install(String action) {
        // The action doubles as the activity's class name, so each action gets its own component
        // in one package.
        ComponentName app = new ComponentName("com.example.apps", action);
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents resolve only against filters that carry CATEGORY_DEFAULT;
        // without it the row would find no app.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    // Taps the row and returns what the activity started then.
    private static Intent tap(int row) {
        AccessoryNotifier activity = open();
        shadowOf(dialog()).clickOnItem(row);
        assertTrue(activity.isFinishing());
        // Null when the tap started no activity, which the no-app test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheMessageAndTheLabelRowsWithTheirCarets() {
        open();
        assertEquals("Connected Cruzer AAA1", shadowOf(dialog()).getTitle());
        // Row 0 is the header without a caret; rows 1 and 2 carry the caret drawable, which
        // Host.rows shows as " >".
        assertArrayEquals(new String[] {"Open with", "Photos >", "Music >"}, Host.rows(dialog()));
    }

    @Test
    public void photosAndMusicRowsStartTheirAppsWhenOneAnswers() {
        install(PHOTOS);
        install(MUSIC);
        assertEquals(PHOTOS, tap(1).getAction());
        assertEquals(MUSIC, tap(2).getAction());
    }

    @Test
    public void everyRowClosesTheDialogAndStartsNothingWithoutAnApp() {
        // With no app installed even the Photos and Music rows start nothing, yet every row still
        // finishes the activity.
        assertNull(tap(0));
        assertNull(tap(1));
        assertNull(tap(2));
    }

    @Test
    public void okAndTheFinishBroadcastCloseTheDialog() {
        AccessoryNotifier activity = open();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click's dismissal work is posted to the main looper; idling runs it before the
        // finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        activity = open();
        assertFalse(activity.isFinishing());
        // Sent as an ordinary broadcast rather than through Host.send; the activity only reacts
        // once the main looper idles.
        Host.app().sendBroadcast(new Intent(AccessoryIntentService.KEY_INTENT_FINISH_ACTIVITY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
