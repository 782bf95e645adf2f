package com.amazon.accessorynotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * AccessoryCancelManager receives intents and start the service
 * intent service will handle cancelling the notification when an usb is detached.
 */
public class AccessoryCancelManager extends BroadcastReceiver {

    private static final String TAG = LogUtils.getTag(AccessoryCancelManager.class);

    // To record metric
    private MetricsManager mMetricsManagerInstance;

    /**
     * This is overridden onreceive of AccessoryCancelManager class. And this functionality is called when
     * a USB device is detached.Based on the intent received an  intent service is started which calls
     * an appropriate functionality to clear the existing notification
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new instance is built on every broadcast from the application context, so the field
        // only holds the one for the current call.
        mMetricsManagerInstance = new MetricsManager(context.getApplicationContext());
        String intentAction = intent.getAction();
        LogUtils.logd(TAG, "Inside onReceive Action" + intentAction);
        // Only device detach is forwarded; any other action is dropped after the debug log.
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intentAction)) {
            Intent notificationCancellerServiceIntent = new Intent(context,
                    AccessoryIntentService.class);
            notificationCancellerServiceIntent.putExtra(AccessoryIntentService.KEY_INTENT_ACTION,
                    intentAction);
            // The nanoTime value only means something as a difference from another nanoTime
            // reading.
            notificationCancellerServiceIntent.putExtra(
                    AccessoryIntentService.KEY_INTENT_START_TIME, System.nanoTime());
            try {
                context.startService(notificationCancellerServiceIntent);
                LogUtils.logd(TAG, "Service Started");
            } catch (SecurityException e) {
                LogUtils.loge(TAG, "Security Exception: ", e);
                mMetricsManagerInstance.recordCounterMetric("AccessoryCancelManager",
                        "SecurityExceptionCount");
            }
        }
    }
}
