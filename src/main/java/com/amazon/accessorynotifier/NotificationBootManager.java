package com.amazon.accessorynotifier;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.amazon.mount.NotificationMountManager;

import java.util.Iterator;
import java.util.Map;

/**
 * This class contains the core logic to process the boot event.
 */
public class NotificationBootManager {

    /**
     * Tag for logging in this class
     */
    private static final String TAG = LogUtils.getTag(NotificationBootManager.class);

    /**
     * Class ID returned when the class of the device cannot be determined.
     */
    public static int INVALID_DEVICE_CLASS_ID = -1;

    /**
     * Function to process the Boot Event.
     *
     * @param accessoryUtilsInfo object of parameters that are required to process the boot event.
     */
    public static void processBootEvent(AccessoryUtilsInfo accessoryUtilsInfo) {
        // Boot starts from a clean slate. All earlier notifications and stored entries are
        // dropped, then every mass-storage device still attached is announced again.
        LogUtils.logd(TAG, "Inside processBootEvent");
        Context context = accessoryUtilsInfo.getContext();
        NotificationManager notificationManager = accessoryUtilsInfo.getNotificationManager();
        SharedPreferences sharedPref = accessoryUtilsInfo.getSharedPreferences();

        // Clear all the notification and shared preferences saved earlier if any.
        clearNotificationAndSharedPreference(context, notificationManager, sharedPref);

        // Fetch the list of the devices that are connected to the Host.
        UsbManager myUsbManager = (UsbManager)context.
                getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = myUsbManager.getDeviceList();

        //If deviceList is NULL due to USB Host mode being inactive or unsupported, then return.
        if(deviceList == null) {
            LogUtils.loge(TAG, "Inside processBootEvent deviceList is NULL either" +
                    " due to USB Host mode being inactive or unsupported.So returning.");
            return;
        }
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        //For each MSC device process the notification.
        while(deviceIterator.hasNext()){
            LogUtils.logd(TAG, "Inside Loop of connected devices.");
            UsbDevice usbDevice = deviceIterator.next();
            int deviceClassId = getDeviceClassId(myUsbManager, usbDevice);
            // Only devices whose first interface reports the mass storage class are re-announced.
            // HID and other devices get no notification at boot.
            if(deviceClassId == UsbConstants.USB_CLASS_MASS_STORAGE ) {
                LogUtils.logd(TAG, "Calling processMountEvent with isMountEventReceived value false");
                // Call processMountEvent to pull the file system if there is file system
                // already attached.
                NotificationDelivery.beginNotificationProcess(accessoryUtilsInfo,usbDevice);
                // Runs once per mass-storage device, after beginNotificationProcess for that
                // device. False marks this as a boot scan, not a received mount event.
                NotificationMountManager.processMountEvent(accessoryUtilsInfo, false);
            }
        }
    }

    /**
     * This method clears all the Notification and shared preference created earlier.
     *
     * @param context reference to the Context.
     * @param notificationManager reference to the NotificationManager.
     * @param sharedPref reference to the SharedPreferences.
     */
    private static void clearNotificationAndSharedPreference(Context context, NotificationManager
            notificationManager, SharedPreferences sharedPref) {
        LogUtils.logd(TAG, "Inside clearNotificationAndSharedPreference.");

        // Entries must be read before the preferences are cleared below, or their notification ids
        // are lost.
        String [] tempArrDevices = AccessoryNotifierHelper.loadSerialNumberArray(context, sharedPref);
        if(tempArrDevices != null) {
            for(int inc = 0; inc < tempArrDevices.length; inc++) {
                DeviceInfoParser pDeviceInfo = new DeviceInfoParser(tempArrDevices[inc]);
                pDeviceInfo.parseDeviceInformation();
                // An entry that could not be parsed yields -1 here.
                int notificationId = pDeviceInfo.getNotificationId();
                //Clear the notification.
                notificationManager.cancel(notificationId);
            }
        }

        //Clear the shared preference
        SharedPreferences.Editor preferenceEditor = sharedPref.edit();
        // clear() comes first, then the defaults, all written in one apply(): count 0, max_index
        // -1 and mount state unmounted.
        preferenceEditor.clear();

        preferenceEditor.putInt(context.getString(R.string.serial_number_size), 0);
        preferenceEditor.putInt(context.getString(R.string.max_index), -1);
        preferenceEditor.putString(context.getString(R.string.mount_value),
                context.getString(R.string.unmount));
        preferenceEditor.apply();
    }

    /**
     * Method to determine the interface class of the device from its first interface.
     * Returns INVALID_DEVICE_CLASS_ID if the interface is missing or the device cannot be opened.
     */
    private static int getDeviceClassId(UsbManager usbManager, UsbDevice usbDevice) {
        LogUtils.logd(TAG, "Inside getDeviceClassId.");
        // Opening the device only checks that it can be opened. The class comes from the
        // interface, and the connection is closed at once.
        int deviceClassId;

        // Detect the type of the device.
        UsbInterface usbInterface = usbDevice.getInterface(0);

        if (usbInterface == null) {
            LogUtils.loge(TAG, "Inside " + "processBootEvent" + ":- Cannot show notification for "
                    + "incoming intent action as usbInterface is null");
            deviceClassId = INVALID_DEVICE_CLASS_ID;
        } else {
            UsbDeviceConnection usbConnection =
                    usbManager.openDevice(usbDevice);
            if (usbConnection == null) {
                LogUtils.loge(TAG, "Inside " + "beginNotificationProcess" + ":- Cannot show "
                        + "notification for incoming intent action as usbConnection is null");
                deviceClassId = INVALID_DEVICE_CLASS_ID;
            } else {
                // Only the first interface of the device is checked.
                deviceClassId = usbInterface.getInterfaceClass();
                // Closed right away, because beginNotificationProcess opens its own connection
                // later.
                usbConnection.close();
                LogUtils.logd(TAG, "Inside " + "beginNotificationProcess" + " Class ID "
                        + deviceClassId);
            }
        }
        return deviceClassId;
    }
}
