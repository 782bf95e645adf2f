package com.amazon.accessorynotifier;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles and process the notification of HID Devices
 * Devices which are acting as HID Type.
 *
 */
public class NotificationHidManager {
    private static final String TAG = LogUtils.getTag(NotificationHidManager.class);

    /**
     * This method initializes the AccHelper Class which handles the Shared Preference Part
     * Gets the Context of the present Activity
     * Gets the Notification Manager
     * Gets the Serial Number List from the deviceIds
     * Gets the Device List from Shared Preference
     * Calls the Handle notification Method for the necessary Processing
     *
     * @param accessoryUtilsInfoObj The object which contains the necessary parameters for the notifications
     * @param deviceIds   The device Ids of the connected input Devices.
     */
    public static void beginNotificationProcessForHidDevice(AccessoryUtilsInfo accessoryUtilsInfoObj,
                                                            int[] deviceIds) {
        LogUtils.logd(TAG, "Inside beginNotificationProcessForHidDevice");
        Context context = accessoryUtilsInfoObj.getContext();
        SharedPreferences sharedPref = accessoryUtilsInfoObj.getSharedPreferences();
        // Runs before either stored list is read, so the reads below see state set up for the HID
        // action.
        AccessoryNotifierHelper.initialiseAccessoryNotifier(context, sharedPref, AccessoryNotifierHelper.KEY_ACTION_HID);

        List<String> serialNumberList;

        // Built from the same deviceIds that handleNotification queries again with
        // InputDevice.getDevice, so both views must use the same external-device test.
        serialNumberList = getSerialNumberList(deviceIds);
        if (serialNumberList == null) {
            LogUtils.loge(TAG, "Error while fetching serialNumberList. So returning");
            return;
        }

        List<String> sharedPrefHidDeviceList;
        sharedPrefHidDeviceList = getDeviceListFromSharedPreference(context, sharedPref);
        if (sharedPrefHidDeviceList == null) {
            LogUtils.loge(TAG, "Error while fetching sharedPrefHidDeviceList. So returning");
            return;
        }
        LogUtils.logd(TAG, "Calling Handling Notification for HID devices.");
        // Only connected and stored descriptors cross into handleNotification. Name filtering and
        // notification lookups happen there.
        handleNotification(accessoryUtilsInfoObj, serialNumberList, sharedPrefHidDeviceList, deviceIds);
    }

    /**
     * This method handles the notifications
     * Gets the Context of the present Activity
     * Gets the Notification Manager
     * Gets the Serial Number - InputDevice Map from the deviceIds
     * initialises empty lists to add devices to be added and removed
     * makes a list of hiDeviceAdded :- difference between serialNumberList (all devices List) and
     * sharedPrefDeviceList (already existing device List)
     * calls the notification methods hidDeviceAdded and hidDeviceRemoved to notify.
     *
     * @param accessoryUtilsInfoObj The object which contains the necessary parameters for the notifications
     * @param serialNumberList    List of Serial Numbers of the Connected Devices
     * @param sharedPrefDeviceList List of Serial Numbers of the Devices from Shared Preference
     * @param deviceIds         DeviceIds of the Connected input Devices
     */
    private static void handleNotification(AccessoryUtilsInfo accessoryUtilsInfoObj,
                                           List<String> serialNumberList, List<String> sharedPrefDeviceList,
                                           int[] deviceIds) {
        LogUtils.logd(TAG, "Inside handleNotification");
        List<Integer> hidDeviceRemoved;
        List<InputDevice> hidDeviceAdded;

        Context context = accessoryUtilsInfoObj.getContext();
        SharedPreferences sharedPref = accessoryUtilsInfoObj.getSharedPreferences();
        // Each id is looked up again here. A device that disconnected after the serial list was
        // built is missing from this map.
        Map<String, InputDevice> serialInputDeviceMap = getSerialInputDeviceMap(deviceIds);

        hidDeviceAdded = new ArrayList<InputDevice>();
        int i;
        /* hidDevice Added */
        for (i = 0; i < serialNumberList.size(); i++) {
            LogUtils.logd(TAG, "Inside deviceAdded :- serialNumberList List Iterator ");
            // A device counts as added when its descriptor is connected now but not in the stored
            // HID list. Each descriptor stands once in serialNumberList, so it is added once.
            if (sharedPrefDeviceList.contains(serialNumberList.get(i)) == false) {
                InputDevice device = serialInputDeviceMap.get(serialNumberList.get(i));
                // Null when the device went away between the two getDevice lookups. It is then
                // skipped without a notification.
                if (device != null) {
                    String deviceName = device.getName();
                    // A name containing any of these four resource strings is never notified or
                    // stored. Because it is never stored, the removal loop never sees it either.
                    if (deviceName.contains(context.getString(R.string.mtk_bt)) == false &&
                            deviceName.contains(context.getString(R.string.broadcomm_bt)) == false &&
                            deviceName.contains(context.getString(R.string.fire_bt)) == false &&
                            deviceName.contains(context.getString(R.string.AVRCP)) == false) {
                        LogUtils.logd(TAG, "Adding the device with following device name:-  " + deviceName);
                        hidDeviceAdded.add(device);
                    }
                }
            }
        }

        Map<String, Integer> serialNotificationIdMap;
        serialNotificationIdMap = getSerialNotificationIdMap(context, sharedPref);
        if (serialNotificationIdMap == null) {
            LogUtils.loge(TAG, "Error while fetching serialInputDeviceMap. So returning");
            return;
        }

        hidDeviceRemoved = new ArrayList<Integer>();
       /* hidDeviceRemoved */
        for (i = 0; i < sharedPrefDeviceList.size(); i++) {
            LogUtils.logd(TAG, "Inside deviceRemoved :- serialNumberList List Iterator ");
            if (serialNumberList.contains(sharedPrefDeviceList.get(i)) == false) {
                // Both sharedPrefDeviceList and this map come from the same stored entries with
                // the same HID mount-name test, so each stored serial has an id here. A repeated
                // serial yields its last stored id.
                int notificationId = serialNotificationIdMap.get(sharedPrefDeviceList.get(i));
                LogUtils.logd(TAG, "Adding the device with following notification Id:-  " + notificationId);
                hidDeviceRemoved.add(notificationId);
            }
        }
        LogUtils.logd(TAG, "Inside handleNotification:- Calling hidDeviceAddedNotification");
        // Added devices are saved and shown before removed ones are deleted. Both lists are fixed
        // before either step runs.
        hidDeviceAddedNotification(accessoryUtilsInfoObj, hidDeviceAdded);
        LogUtils.logd(TAG, "Inside handleNotification:- Calling hidDeviceRemovedNotification");
        hidDeviceRemovedNotification(accessoryUtilsInfoObj, hidDeviceRemoved);
    }

    /**
     * This method notifies the user of the the added device
     * Gets the Context of the present Activity
     * Gets the Notification Manager
     *
     * @param accessoryUtilsInfoObj The object which contains the necessary parameters for the notifications
     * @param hidDeviceAdded  The list of devices which are to be added to the Shared Preference
     */
    private static void hidDeviceAddedNotification(AccessoryUtilsInfo accessoryUtilsInfoObj,
                                                   List<InputDevice> hidDeviceAdded) {
        LogUtils.logd(TAG, "Inside hidDeviceAddedNotification");
        AccessoryDetails newAccessoryDevice;
        Context context = accessoryUtilsInfoObj.getContext();
        NotificationManager notificationManager = accessoryUtilsInfoObj.getNotificationManager();
        SharedPreferences sharedPref = accessoryUtilsInfoObj.getSharedPreferences();
        TimeUtils timeUtilObj = accessoryUtilsInfoObj.getTimeUtils();
        MetricsManager metricsManagerInstance = new MetricsManager(context.getApplicationContext());
        int i;
        /* Show notification for all the newly added devices */
        for (i = 0; i < hidDeviceAdded.size(); i++) {
            LogUtils.logd(TAG, "Inside Loop to show notification ");
            InputDevice hidDevice = hidDeviceAdded.get(i);
            newAccessoryDevice = new AccessoryDetails();

            // The input API offers only a name, so it fills both product and manufacturer. The
            // descriptor stands in for the serial number that later runs compare against.
            newAccessoryDevice.setProductName(hidDevice.getName());
            newAccessoryDevice.setManufactureName(hidDevice.getName());
            newAccessoryDevice.setSerialNumber(hidDevice.getDescriptor());
            // The R.string.hid prefix marks the stored entry as HID.
            // getDeviceListFromSharedPreference and getSerialNotificationIdMap select entries by
            // that substring.
            String mntDeviceName = context.getString(R.string.hid) + hidDevice.getDescriptor();
            String deviceName = AccessoryNotifierHelper.saveAccessoryInfo(context, sharedPref,
                    newAccessoryDevice, mntDeviceName, UsbConstants.USB_CLASS_HID);
            // Returns instead of continuing, so devices later in the list get no notification on
            // this pass.
            if (deviceName == null) {
                LogUtils.loge(TAG, "DeviceName of the connected deviceis coming out as null.So returning.");
                return;
            }
            LogUtils.logd(TAG, "Showing notification for the following device name:-  " + deviceName);
            AccessoryNotifierHelper.showNotification(context, notificationManager, deviceName);
            // Nanoseconds since the shared start time, not per device. With start 1,000,000 and
            // now 6,000,000 it records 5,000,000 (5 ms). A later device's value includes the time
            // spent on earlier ones.
            metricsManagerInstance.recordDiscreteValueMetric("NotificationHidManager", "HidNotificationDisplayTime",
                    (System.nanoTime() - timeUtilObj.getStartTime()));
        }
    }

    /**
     * This method notifies the user of the the removal of the device
     *
     * @param accessoryUtilsInfoObj    The object which contains the necessary parameters for the notifications
     * @param hidDeviceRemoved The list of devices which are to be removed from the Shared Preference
     */
    private static void hidDeviceRemovedNotification(AccessoryUtilsInfo accessoryUtilsInfoObj,
                                                     List<Integer> hidDeviceRemoved) {
        LogUtils.logd(TAG, "Inside hidDeviceRemovedNotification");
        Context context = accessoryUtilsInfoObj.getContext();
        NotificationManager notificationManager = accessoryUtilsInfoObj.getNotificationManager();
        SharedPreferences sharedPref = accessoryUtilsInfoObj.getSharedPreferences();
        TimeUtils timeUtilObj = accessoryUtilsInfoObj.getTimeUtils();
        int i;
        MetricsManager metricsManagerInstance = new MetricsManager(context.getApplicationContext());
        /* Clear notification for all the removed devices */
        for (i = 0; i < hidDeviceRemoved.size(); i++) {
            LogUtils.logd(TAG, "Inside Loop to clear notification for ID :- " + String.valueOf(hidDeviceRemoved.get(i)));
            // Read on every pass rather than once, so each deletion gets the stored count as it
            // stands at that moment. With no stored value the default 0 makes the argument -1. A
            // count of 3 gives 2.
            int sharedPrefCount = sharedPref.getInt(context.getString(R.string.serial_number_size), 0);
            AccessoryNotifierHelper.deleteKeyPreference(context, sharedPref, hidDeviceRemoved.get(i), sharedPrefCount - 1);
            // Cancels by the notification id kept in the stored entry, not by the input device id.
            notificationManager.cancel(hidDeviceRemoved.get(i));
            metricsManagerInstance.recordDiscreteValueMetric("NotificationHidManager", "HidNotificationClearTime",
                    (System.nanoTime() - timeUtilObj.getStartTime()));
        }
    }

    /**
     * This method returns an inputDevice.getDescriptor() i.e serial number of the device
     * Creates an empty serial/ID List
     * Iterates through the deviceIds to add the serial number to the List
     *
     * @param deviceIds The List of device ID
     */
    private static List<String> getSerialNumberList(int[] deviceIds) {
        LogUtils.logd(TAG, "Inside getSerialNumberList");
        List<String> serialNumberList;
        serialNumberList = new ArrayList<String>();
        InputDevice hidDevice;
        int i;
        for (i = 0; i < deviceIds.length; i++) {
            LogUtils.logd(TAG, "Inside getSerialNumberList deviceIds :- " + deviceIds[i]);
            hidDevice = InputDevice.getDevice(deviceIds[i]);
            // Skips ids with no device and built-in inputs. Only external devices are tracked or
            // notified.
            if (hidDevice != null && hidDevice.isExternal() == true) {
                LogUtils.logd(TAG, "Inside getSerialNumberList deviceIds:-  hid.getName() :- " +
                        "hid.getProductId():-  hid.getId():- " +
                        "hid.getControllerNumber():- hid.getDescriptor():-" + deviceIds[i] + " " +
                        hidDevice.getName() + " " + hidDevice.getProductId() + " " + hidDevice.getId() + " " +
                        hidDevice.getControllerNumber() + " " + hidDevice.getDescriptor());
                // The descriptor is used as the serial number. The input devices of one composite
                // device share a descriptor and are listed once.
                if (serialNumberList.contains(hidDevice.getDescriptor()) == false) {
                    serialNumberList.add(hidDevice.getDescriptor());
                }
            }
        }
        return serialNumberList;
    }

    /**
     * This method returns a Map of serial Number - InputDevice Device
     * Creates an empty serial/ID List
     * Iterates through the deviceIds to add Pair of : serialNo - InputDevice InDevice to the map
     *
     * @param deviceIds : The List of device ID
     */
    private static Map<String, InputDevice> getSerialInputDeviceMap(int[] deviceIds) {
        LogUtils.logd(TAG, "Inside getSerialInputDeviceMap");
        InputDevice hidDevice;
        Map<String, InputDevice> serialInputDeviceMap = new HashMap<String, InputDevice>();
        int i;

        for (i = 0; i < deviceIds.length; i++) {
            LogUtils.logd(TAG, "Inside getSerialInputDeviceMap deviceIds :- " + deviceIds[i]);
            hidDevice = InputDevice.getDevice(deviceIds[i]);
            if (hidDevice != null && hidDevice.isExternal() == true) {
                LogUtils.logd(TAG, "Inside getSerialNumberList deviceIds:- " +
                        " hid.getName() :- hid.getProductId():-  hid.getId():-" +
                        " hid.getControllerNumber():- hid.getDescriptor():-" + deviceIds[i] +
                        " " + hidDevice.getName() + " " + hidDevice.getProductId() + " " + hidDevice.getId() +
                        " " + hidDevice.getControllerNumber() + " " + hidDevice.getDescriptor());
                // A later device with the same descriptor replaces the earlier one, so one
                // InputDevice per descriptor.
                serialInputDeviceMap.put(hidDevice.getDescriptor(), hidDevice);
            }
        }
        return serialInputDeviceMap;
    }

    /**
     * This method returns the list of serial numbers of the HID devices stored in the sharedPreference
     * Creates an empty serial List
     * Iterates through the stored device entries to add the serial number of each HID device to the list
     *
     * @param context   The current context of the application
     * @param sharedPref The shared preference
     */
    private static List<String> getDeviceListFromSharedPreference(Context context,
                                                                  SharedPreferences sharedPref) {
        LogUtils.logd(TAG, "Inside getDeviceListFromSharedPreference");
        List<String> sharedPrefDeviceList;
        String[] sharedPrefDeviceNameList;
        DeviceInfoParser pDeviceInfo;
        sharedPrefDeviceList = new ArrayList<String>();
        sharedPrefDeviceNameList = AccessoryNotifierHelper.loadSerialNumberArray(context, sharedPref);
        String mntDeviceName;

        int i;
        // Scans every stored accessory entry. Non-HID entries are filtered by mount name below.
        for (i = 0; i < sharedPrefDeviceNameList.length; i++) {
            // Empty slots in the stored array are skipped instead of parsed.
            if (sharedPrefDeviceNameList[i] != null) {
                pDeviceInfo = new DeviceInfoParser(sharedPrefDeviceNameList[i]);
                pDeviceInfo.parseDeviceInformation();
                mntDeviceName = pDeviceInfo.getMountedDeviceName();
                // Only entries whose mount name contains R.string.hid are HID devices written by
                // hidDeviceAddedNotification. Other accessory types stay out of add/remove
                // matching.
                if (mntDeviceName.contains(context.getString(R.string.hid))) {
                    LogUtils.logd(TAG, "HID Devices in Shared Preference MountDevice Name :-  Serial Number :-  " +
                            mntDeviceName + " " + pDeviceInfo.getSerialNumber());
                    sharedPrefDeviceList.add(pDeviceInfo.getSerialNumber());
                }
            }
        }
        return sharedPrefDeviceList;
    }

    /**
     * This method returns the Map which is stored in the sharedPreference of storing the SerialNumber
     * as key and NotificationID as the value
     * Creates an empty Map
     * Iterates through the sharedPrefDeviceNameList to add Pair of : Serial Number - NotificationID to the map
     *
     * @param context   The current context of the application
     * @param sharedPref Shared Preference
     */
    private static Map<String, Integer> getSerialNotificationIdMap(Context context,
                                                                   SharedPreferences sharedPref) {
        LogUtils.logd(TAG, "Inside getNotificationIdList");
        Map<String, Integer> serialNotificationIdMap = new HashMap<String, Integer>();
        String[] sharedPrefDeviceNameList;
        DeviceInfoParser pDeviceInfo;
        sharedPrefDeviceNameList = AccessoryNotifierHelper.loadSerialNumberArray(context, sharedPref);
        String mntDeviceName;
        int i;
        for (i = 0; i < sharedPrefDeviceNameList.length; i++) {
            if (sharedPrefDeviceNameList[i] != null) {
                pDeviceInfo = new DeviceInfoParser(sharedPrefDeviceNameList[i]);
                pDeviceInfo.parseDeviceInformation();
                mntDeviceName = pDeviceInfo.getMountedDeviceName();
                if (mntDeviceName.contains(context.getString(R.string.hid))) {
                    LogUtils.logd(TAG, "HID Devices in Shared Preference Serial Number:- " +
                            " Notification ID :-  " + pDeviceInfo.getSerialNumber() + " " + pDeviceInfo.getNotificationId());
                    // If one serial appears in several HID entries, the last entry's notification
                    // id wins.
                    serialNotificationIdMap.put(pDeviceInfo.getSerialNumber(), pDeviceInfo.getNotificationId());
                }
            }
        }
        return serialNotificationIdMap;
    }

}
