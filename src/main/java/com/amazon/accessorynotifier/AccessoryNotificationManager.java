package com.amazon.accessorynotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

/**
 * AccessoryNotificationManager is responsible for starting an intent service to handle USB broadcast
 * intents such as USB being inserted.
 */
public class AccessoryNotificationManager extends BroadcastReceiver {

    private static final String TAG = LogUtils.getTag(AccessoryNotificationManager.class);

    // To record metric
    private MetricsManager mMetricsManagerInstance;

    /**
     * This is overridden onreceive of AccessoryNotificationManager class. And this functionality is called when
     * new usb is inserted and an intent service is created and started from  this class.
     *
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mMetricsManagerInstance = new MetricsManager(context.getApplicationContext());

        // get the action and create an Intent
        final String intentAction = intent.getAction();
        LogUtils.logd(TAG, "Inside onReceive Action" + intentAction);

        // This is read before the action check, so a broadcast without EXTRA_DEVICE is logged as
        // an error whatever its action.
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        // If a device is present but the action is not attach, both branches are skipped and
        // nothing happens.
        if (usbDevice == null) {
            // Nothing to do if the usbdevice is not present in the incoming intent object.
            LogUtils.loge(TAG, "Inside onReceive Cannot show notification as UsbDevice is null.");
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intentAction)) {
            // Show notification for incoming intent.
            AccessorySerializableData tempSerializable = new AccessorySerializableData();
            // The device is wrapped so it travels as one parcelable, which the service unpacks
            // with getUsbDevice.
            tempSerializable.setUsbDeviceData(usbDevice);
            Intent notificationServiceIntent = new Intent(context, AccessoryIntentService.class);
            notificationServiceIntent.putExtra(AccessoryIntentService.KEY_INTENT_ACTION,
                    intentAction);
            Bundle bundle = new Bundle();
            // The service reads it back with getParcelableExtra under this same key.
            bundle.putParcelable(AccessoryIntentService.KEY_SERIALIZABLE_DATA, tempSerializable);
            notificationServiceIntent.putExtras(bundle);
            // Taken with nanoTime, so it only means something as a difference from a later
            // nanoTime reading.
            notificationServiceIntent.putExtra(AccessoryIntentService.KEY_INTENT_START_TIME,
                    System.nanoTime());

            try {
                context.startService(notificationServiceIntent);
                LogUtils.logd(TAG, "Service Started");
            } catch (SecurityException e) {
                LogUtils.loge(TAG, "Security Exception: ", e);
                mMetricsManagerInstance.recordCounterMetric("AccessoryNotificationManager",
                        "SecurityExceptionCount");
            }
        }
    }
}
