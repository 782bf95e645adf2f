package com.amazon.accessorynotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for the BOOT_COMPLETED intent.
 * It sends the intent to the notification service so that the service can process it and
 * display the notification.
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * Tag for logging in this class
     */
    private static final String TAG = LogUtils.getTag(BootReceiver.class);

    private MetricsManager mMetricsManagerInstance;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Built from the application context on each broadcast, so it keeps no reference to the
        // receiver's short-lived context.
        mMetricsManagerInstance = new MetricsManager(context.getApplicationContext());
        String action = intent.getAction();
        LogUtils.logd(TAG, "Inside onReceive Action :- " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            final Intent serviceIntent = new Intent(context, AccessoryIntentService.class);
            serviceIntent.putExtra(AccessoryIntentService.KEY_INTENT_ACTION, action);
            // System.nanoTime() is only meaningful as a difference within one boot, so this serves
            // as an elapsed-time start point.
            serviceIntent.putExtra(AccessoryIntentService.KEY_INTENT_START_TIME, System.nanoTime());
            try {
                context.startService(serviceIntent);
                LogUtils.logd(TAG, "Service Started");
            } catch (SecurityException e) {
                LogUtils.loge(TAG, "Security Exception: ", e);
                mMetricsManagerInstance.recordCounterMetric("BootReceiver", "SecurityExceptionCount");
            }
        }
    }
}
