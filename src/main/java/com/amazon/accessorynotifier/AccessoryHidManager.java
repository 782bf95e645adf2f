/*
 * Handles the HID device-change broadcast by reading the current input device ids and handing
 * them, with the action and a nanoTime start stamp, to AccessoryIntentService, which starts the
 * HID notification process. Nothing is forwarded when the input service is unavailable or the
 * action differs. A SecurityException from starting the service is logged and counted as a metric
 * rather than thrown.
 */
package com.amazon.accessorynotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;

/**
 * AccessoryHidManager extends BroadcastReceiver and  receives intents. After receiving the appropriate
 * broadcast intents, AccessoryHidManager class will choose appropriate code paths in order to enact
 * an UI display.
 */
public class AccessoryHidManager extends BroadcastReceiver {

    private static final String TAG = LogUtils.getTag(AccessoryHidManager.class);

    // To record metric
    private MetricsManager mMetricsManagerInstance;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Created on every broadcast, but used only when starting the service fails.
        mMetricsManagerInstance = new MetricsManager(context.getApplicationContext());
        String intentAction = intent.getAction();
        LogUtils.logd(TAG, "Inside onReceive Action" + intentAction);
        InputManager deviceManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        if (deviceManager == null) {
            LogUtils.loge(TAG, "Inside onHandleIntent:- " +
                    "Cannot show notification for incoming intent action as inputManager is null ");
        } else {
            // Ids are read before the action check, so they are fetched even for actions that are
            // then rejected.
            int[] deviceId = deviceManager.getInputDeviceIds();

            if ("com.amazon.hid.action.DEVICES_CHANGED".equals(intentAction)) {
                Intent notificationServiceIntent = new Intent(context,
                        AccessoryIntentService.class);
                notificationServiceIntent.putExtra(AccessoryIntentService.KEY_INTENT_ACTION,
                        intentAction);
                // The key "deviceId" must match the one AccessoryIntentService reads back with
                // getIntArrayExtra.
                notificationServiceIntent.putExtra("deviceId", deviceId);
                // The service reads this back and falls back to DEFAULT_START_TIME (0) when it is
                // absent.
                notificationServiceIntent.putExtra(AccessoryIntentService.KEY_INTENT_START_TIME,
                        System.nanoTime());
                try {
                    context.startService(notificationServiceIntent);
                    LogUtils.logd(TAG, "Service Started");
                } catch (SecurityException e) {
                    LogUtils.loge(TAG, "Security Exception: ", e);
                    mMetricsManagerInstance.recordCounterMetric("AccessoryHidManager",
                            "SecurityExceptionCount");
                }
            } else {
                LogUtils.loge(TAG,
                        "Action name is invalid.It doesnot match with KEY_ACTION_HID. So returning");
            }
        }
    }
}
