package com.amazon.accessorynotifier;

import android.app.IntentService;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.amazon.mount.NotificationMountManager;

/**
 * AccessoryIntentService is responsible for providing functionality to specific actions received by the accessory
 * broadcast receivers.
 * Based on particular intent action a particular functionality is called.
 */
public class AccessoryIntentService extends IntentService {

    private static final String TAG = LogUtils.getTag(AccessoryIntentService.class);

    // Contains the current IntentAction like usb or hid attached.
    public static String KEY_INTENT_ACTION = "intent_action";

    // Key of the serialized device data sent in the Intent.
    public static String KEY_SERIALIZABLE_DATA = "serial_data";

    // Contains the IntentAction key to be finished.
    public static String KEY_INTENT_FINISH_ACTIVITY = "com.amazon.FINISH_ACTIVITY";

    // Intent that contains the intent service start time.
    public static String KEY_INTENT_START_TIME = "start_time";

    // Default start time used when the intent carries none.
    public static long DEFAULT_START_TIME = 0;

    // Metrics Manager object.
    private MetricsManager mMetricsManagerInstance;

    // Constructor for Accessory Intent Service received .
    public AccessoryIntentService() {
        // The tag names the worker thread; IntentService handles queued intents one at a time on
        // it, so the branches below never run alongside each other.
        super(TAG);
        LogUtils.logd(TAG, "Inside AccessoryIntentService");
    }
    /**
     * This functionality handles the intent based on intent action received. Example: USB is attached and detached
     means then particular functionality is called.
     * All these functions process intent action and displays notification accordingly to user.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.logd(TAG,"Inside onHandleIntent");
        mMetricsManagerInstance = new MetricsManager(getApplicationContext());
        // A missing or unknown action matches none of the branches below, so the intent is
        // consumed with no effect.
        String intentAction = intent.getStringExtra(KEY_INTENT_ACTION);
        // Intents without a start time, such as the one from AccessoryMountReceiver, get
        // DEFAULT_START_TIME, which is 0.
        long intentServStartTime = intent.getLongExtra(KEY_INTENT_START_TIME, DEFAULT_START_TIME);

        TimeUtils timeUtilObj = new TimeUtils(intentServStartTime);
        AccessoryUtilsInfo accessoryObj = new AccessoryUtilsInfo(this, timeUtilObj);
        LogUtils.logd(TAG, "Inside onHandleIntent Action :-  " + intentAction);

        // Show the Notification upon reception of broadcasted intent ACTION_USB_DEVICE_ATTACHED.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intentAction)) {
            LogUtils.logd(TAG, "Inside onHandleIntent Action :-  Calling ACTION_USB_DEVICE_ATTACHED");
            // AccessoryNotificationManager places this under KEY_SERIALIZABLE_DATA; the key must
            // match on both sides.
            AccessorySerializableData tempSerializable = intent.getParcelableExtra(KEY_SERIALIZABLE_DATA);
            LogUtils.logd(TAG, "Inside onHandleIntent Action :- serializeData data received");
            UsbDevice tempUsbDevice = tempSerializable.getUsbDevice();
            // The counter is recorded before notification processing, so it counts even if that
            // processing fails.
            mMetricsManagerInstance.recordCounterMetric("AccessoryIntentService",
                    "UsbClassCount");
            NotificationDelivery.beginNotificationProcess(accessoryObj, tempUsbDevice);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intentAction)) {
            LogUtils.logd(TAG, "Inside onHandleIntent Action :-  Calling ACTION_USB_DEVICE_DETACHED");
            NotificationCancellation.clearNotification(accessoryObj);
        } else if ("com.amazon.hid.action.DEVICES_CHANGED".equals(intentAction)) {
            LogUtils.logd(TAG, "Inside onHandleIntent Action :-  Calling ACTION_HID_ACTION");
            // AccessoryHidManager fills this with the device ids taken at broadcast time; it is
            // null if the extra is absent.
            int[] deviceId = intent.getIntArrayExtra("deviceId");
            mMetricsManagerInstance.recordCounterMetric("AccessoryIntentService",
                    "HidClassCount");
            NotificationHidManager.beginNotificationProcessForHidDevice(accessoryObj, deviceId);
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intentAction)) {
            LogUtils.logd(TAG, "Inside onHandleIntent Action :-  Calling ACTION_MEDIA_MOUNTED with " +
                    "isMountrecieved value true");
            NotificationMountManager.processMountEvent(accessoryObj, true);
        } else if ("com.amazon.intent.action.MEDIA_UNMOUNT_STARTED".equals(intentAction)) {
            LogUtils.logd(TAG, "Inside onHandleIntent Action :-  Calling ACTION_MEDIA_UNMOUNT_STARTED");
            // The Eject USB button in AccessoryNotifier sends this action, not a system broadcast.
            NotificationMountManager.doUnmountUsingAlertDialog(accessoryObj);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction)) {
            LogUtils.logd(TAG, "Inside onHandleIntent Action :-  Calling KEY_ACTION_BOOT_COMPLETED");
            NotificationBootManager.processBootEvent(accessoryObj);
        }
    }
}
