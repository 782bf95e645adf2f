package com.amazon.accessorynotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AccessoryMountReceiver receives mount intents and finally
 * start the intent service.
 */
public class AccessoryMountReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtils.getTag(AccessoryMountReceiver.class);

    // To record metric
    private MetricsManager mMetricsManagerInstance;

    /**
     * This is overridden onreceive of AccessoryMountReceiver . And
     * this is called when Media is mounted. When this action is received inside class
     * then a intent with intent service is created and started inside this class.
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        mMetricsManagerInstance = new MetricsManager(context.getApplicationContext());

        String intentAction = intent.getAction();
        LogUtils.logd(TAG, "Inside onReceive Action :- " + intentAction);
        // Only media mounted is forwarded; other actions are ignored.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intentAction)) {
            Intent mountManagerServiceIntent = new Intent(context, AccessoryIntentService.class);
            // Unlike the USB and HID receivers, no start time extra is set, so the service falls
            // back to DEFAULT_START_TIME.
            mountManagerServiceIntent.putExtra(AccessoryIntentService.KEY_INTENT_ACTION,
                    intentAction);
            try {
                context.startService(mountManagerServiceIntent);
                LogUtils.logd(TAG, "Service Started");
            } catch (SecurityException e) {
                // A refused start is logged and counted, not rethrown.
                LogUtils.loge(TAG, "Security Exception: ", e);
                mMetricsManagerInstance.recordCounterMetric("AccessoryMountReceiver",
                        "SecurityExceptionCount");
            }
        }
    }
}
