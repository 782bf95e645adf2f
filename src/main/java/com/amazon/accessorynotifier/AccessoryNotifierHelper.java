/*
 * Keeps a record of attached USB accessories in SharedPreferences and raises ongoing status-bar
 * notifications for them. Each accessory is one string entry of the form
 * classId#name_product+serial_index, stored under a key ending in that same index. Four
 * bookkeeping values sit beside the entries: the entry count, the highest index handed out, the
 * mount value (an unmount marker, or a string whose part after '+' is the mounted serial) and a
 * mount path. saveAccessoryInfo appends entries through loadSerialNumberArray and
 * saveSerialNumberArray, deleteKeyPreference removes them, and initialiseAccessoryNotifier wipes
 * the store back to empty when the count and the entries disagree. The show and update methods
 * parse an entry with DeviceInfoParser, pick a connected or cannot-mount message from the mount
 * state, and hand it to raiseNotification under the id the parser derives, so a later message for
 * the same device replaces the earlier one.
 */
package com.amazon.accessorynotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.provider.Settings;

import com.amazon.mount.NotificationMountManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accessory Notifier Helper Class for initializing/reading/writing shared
 * preference data, showing accessory notifications and initializing
 * accessoryNotifier.
 */
public class AccessoryNotifierHelper {

    private static final String TAG = LogUtils.getTag(AccessoryNotifierHelper.class);

    /**
     * Action codes for initialiseAccessoryNotifier: KEY_ATTACH_ACTION gets the stricter
     * consistency test, while KEY_DETACH_ACTION and KEY_ACTION_HID share the looser one; any other
     * value leaves the store untouched.
     */
    public static int KEY_DETACH_ACTION = 0;
    public static int KEY_ATTACH_ACTION = 1;
    public static int KEY_ACTION_HID = 2;

    /**
     * Read serial number array
     *
     * @param context the context
     * @param preference the preference
     * @return String [] array
     */
    public static String[] loadSerialNumberArray(Context context, SharedPreferences preference) {
        LogUtils.logd(TAG, "Inside loadSerialNumberArray");

        // Takes a snapshot of every stored key, so device entries are found by excluding the
        // bookkeeping keys rather than by rebuilding keys from indexes, which can have gaps after
        // deletions.
        Map<String, ?> prefsArr = preference.getAll();
        String key;
        int inc = 0;
        String[] arrDevices = null;

        // The array length comes from the stored count, not from the number of entries found, so
        // the two have to agree; initialiseAccessoryNotifier resets the store when they do not. A
        // missing count gives a zero-length array.
        int size = preference.getInt(context.getString(R.string.serial_number_size), 0);

        if (size >= 0) {
            LogUtils.logd(TAG, "Inside loadSerialNumberArray size:- " + size);
            arrDevices = new String[size];
        }

        // Entries land in the order the getAll map yields them, not by stored index, so callers
        // match entries by content such as the serial number, never by position.
        for (Map.Entry<String, ?> entry : prefsArr.entrySet()) {
            LogUtils.logd(TAG, "Inside loadSerialNumberArray Entry Iterator");

            key = entry.getKey();
            LogUtils.logd(TAG, "Inside loadSerialNumberArray Key value is:- " + key);

            // These four keys are the only non-device keys; a new bookkeeping key has to be
            // excluded here and in initialiseAccessoryNotifier, or it will be read as a device
            // entry.
            if (key.equals(context.getString(R.string.serial_number_size))
                    || key.equals(context.getString(R.string.max_index))
                    || key.equals(context.getString(R.string.mount_value))
                    || key.equals(context.getString(R.string.mount_path))) {
                continue;
            }
            LogUtils.logd(TAG, "Inside loadSerialNumberArray key:-  index :- " + key + " " + inc);
            arrDevices[inc] = preference.getString(key, null);
            LogUtils.logd(TAG, "Inside loadSerialNumberArray array[inc]:- " + arrDevices[inc]);
            inc++;
        }
        // Returns null when the stored count is negative.
        return arrDevices;
    }

    /**
     * Save serial number array
     *
     * @param context the context
     * @param preference the shared preference
     * @param arrDevices the arrDevices
     */
    public static void saveSerialNumberArray(Context context, SharedPreferences preference,
            String arrDevices) {

        LogUtils.logd(TAG, "Inside saveSerialNumberArray");
        // Reads the index saveAccessoryInfo has just raised: apply updates the in-memory values at
        // once, so the key suffix matches the index at the end of the entry string. For example,
        // max_index 0 gives the key serial_number_array_0 for an entry ending in _0.
        int max_index = preference.getInt(context.getString(R.string.max_index), -1);

        SharedPreferences.Editor editor = preference.edit();

        LogUtils.logd(TAG, "Inside saveSerialNumberArray size:-" + arrDevices);
        editor.putString(context.getString(R.string.serial_number_array) + "_" + max_index,
                arrDevices);
        editor.apply();
    }

    /**
     * Delete accessory value
     *
     * @param context the context
     * @param preference the preference
     * @param key the index
     * @param size the size
     */
    public static void deleteKeyPreference(Context context, SharedPreferences preference, int key,
            int size) {

        LogUtils.logd(TAG, "Inside deleteKeyPreference");

        SharedPreferences.Editor editor = preference.edit();

        LogUtils.logd(TAG, "Inside deleteKeyPreference notification ID:- size of array" + key
                + " " + size);

        // key is the index suffix of the entry, the same number that ends the stored string; the
        // caller supplies the new count as size, and this method does not compute it.
        editor.remove(context.getString(R.string.serial_number_array) + "_" + key);
        editor.putInt(context.getString(R.string.serial_number_size), size);

        // When the last device goes, max_index returns to -1 so the next saveAccessoryInfo hands
        // out index 0 again; otherwise indexes keep growing and removed ones are not reused.
        if (size == 0) {
            editor.putInt(context.getString(R.string.max_index), -1);
        }
        editor.apply();

    }

    /**
     * Check if an activity is available for an intent
     *
     * @param intent the intent to be check against the PackageManager
     * @param packageManager the PackageManager to resolve the intent
     * @return boolean result
     */
    public static boolean isActivityAvailable(Intent intent, PackageManager packageManager) {
        LogUtils.logd(TAG, "Inside isActivityAvailable");
        // Returns false for a null intent as well as for one no activity resolves, so callers
        // start the intent only on true.
        boolean result = false;
        if (null != intent) {
            if (intent.resolveActivity(packageManager) != null) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Initialize the shared preference at boot time,if action is attachment and
     * device plugged in and devices present in preference also has a null
     * value.
     *
     * @param context the context
     * @param preference the preference
     */
    public static void initialiseAccessoryNotifier(Context context, SharedPreferences preference,
            int action) {
        LogUtils.logd(TAG, "Inside initialiseAccessoryNotifier action :- " + action);
        int inc = 0;
        boolean hidDeviceConnectedFlag = false;
        boolean isDeviceNull = false;

        // The live USB list is used only for its size, in the attach-time single-device test; a
        // null list skips every consistency check.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceInfo = usbManager.getDeviceList();

        if (deviceInfo != null) {

            String key;
            String deviceVal;
            int size = 0;
            String mountedSerialNumber = null;

            // One pass counts device entries in inc, picks up the stored count and the mount
            // value, notes whether any entry contains the HID marker, and stops at the first entry
            // whose value reads as null.
            Map<String, ?> prefsArr = preference.getAll();

            for (Map.Entry<String, ?> entry : prefsArr.entrySet()) {
                LogUtils.logd(TAG, "Inside initialiseAccessoryNotifier Entry Iterator");

                key = entry.getKey();
                LogUtils.logd(TAG, "Inside initialiseAccessoryNotifier Key value is:- " + key);

                if (key.equals(context.getString(R.string.serial_number_size))) {
                    size = preference.getInt(context.getString(R.string.serial_number_size), 0);
                    LogUtils.logd(TAG, "Inside initialiseNotificationManager size:- " + size);
                    continue;
                } else if (key.equals(context.getString(R.string.max_index))
                        || key.equals(context.getString(R.string.mount_path))) {
                    continue;
                } else if (key.equals(context.getString(R.string.mount_value))) {
                    // mountedSerialNumber stays null only when the store has no mount_value key at
                    // all, which the attach test below treats as a store that was never
                    // initialised.
                    mountedSerialNumber = preference.getString(
                            context.getString(R.string.mount_value),
                            context.getString(R.string.unmount));
                    continue;
                }
                deviceVal = preference.getString(key, null);
                LogUtils.logd(TAG, "Inside initialiseAccessoryNotifier deviceVal:- " + deviceVal);

                // The HID check is a plain substring test on the whole entry string.
                if (!hidDeviceConnectedFlag && deviceVal != null
                        && deviceVal.contains(context.getString(R.string.hid))) {
                    hidDeviceConnectedFlag = true;
                }
                if (deviceVal == null) {
                    isDeviceNull = true;
                    break;
                }
                inc++;
                continue;
            }
            // Example: a stored count of 2 with only one device entry gives inc 1 != 2, so the
            // store is wiped for any recognised action. On attach it is also wiped when exactly
            // one USB device is connected, no entry is HID and there is no mount_value key.
            if (action == KEY_ATTACH_ACTION) {
                if ((deviceInfo.size() == 1 && !hidDeviceConnectedFlag && mountedSerialNumber == null)
                        || size < 0 || isDeviceNull || size != inc) {
                    LogUtils.logd(
                            TAG,
                            "Inside initialiseSharePreference Device Size is one"
                                    + " but its not HID device /mountedDevice Size is zero/less than zero"
                                    + " with action size isDeviceValNull or size of devices"
                                    + "present in shared preference doesnt match with device actually connected"
                                    + " or mounted device is not yet initialised" + action + " "
                                    + size + " " + isDeviceNull);
                    // The reset writes the empty state: count 0, max_index -1 so the next index is
                    // 0, and the unmount marker; clear() drops every stale device entry along with
                    // the old bookkeeping.
                    SharedPreferences.Editor editor = preference.edit();
                    editor.clear();
                    editor.putInt(context.getString(R.string.serial_number_size), 0);
                    editor.putInt(context.getString(R.string.max_index), -1);
                    editor.putString(context.getString(R.string.mount_value),
                            context.getString(R.string.unmount));
                    editor.apply();
                }
            } else if (action == KEY_DETACH_ACTION || action == KEY_ACTION_HID) {
                // Detach and HID skip the single-device test and reset only on a negative count, a
                // null entry or a count mismatch.
                if (size < 0 || isDeviceNull || size != inc) {
                    LogUtils.logd(
                            TAG,
                            "Initialising the shared preference as the device "
                                    + "size may be less than zero or Device value is null or size of devices"
                                    + "present in shared preference doesnt match with device actually connected");
                    SharedPreferences.Editor editor = preference.edit();
                    editor.clear();
                    editor.putInt(context.getString(R.string.serial_number_size), 0);
                    editor.putInt(context.getString(R.string.max_index), -1);
                    editor.putString(context.getString(R.string.mount_value),
                            context.getString(R.string.unmount));
                    editor.apply();
                }
            }
        } else {
            LogUtils.loge(TAG, "Inside initialiseAccessoryNotifier deviceList is NULL");
        }
    }

    /**
     * Save the accessory details in sharedPreference
     *
     * @param context the context
     * @param preferences the preference
     * @param newAccessoryDevice the accessory device
     * @param deviceName the deviceName
     * @return tempDeviceName
     */
    public static String saveAccessoryInfo(Context context, SharedPreferences preferences,
            AccessoryDetails newAccessoryDevice, String deviceName, int deviceClassId) {

        LogUtils.logd(TAG, "Inside serializeaccessoryinfo");

        String tempDeviceName = null;
        MetricsManager metricsManagerInstance = new MetricsManager(context.getApplicationContext());
        String[] tempSerialArray = AccessoryNotifierHelper.loadSerialNumberArray(context,
                preferences);
        int size = 0;
        // A null array means the stored count was negative; it is treated as no stored devices, so
        // the new entry goes into slot 0.
        if (tempSerialArray == null) {
            LogUtils.logd(TAG, "Inside saveAccessoryInfo tempSerialArray is null."
                    + "This means no device is attched.");
        } else {
            size = tempSerialArray.length;
        }

        String tempMsg;
        int inc = 0;
        int pIndexStart = 0;
        int pIndexEnd = 0;
        String storedDeviceName;
        String subStringMessage;
        String prodName = null;
        String serialNum = null;
        // One slot larger than the stored list so the new entry can be appended; on a duplicate
        // the extra slot stays unused and nothing is written.
        String[] newSerialArray = new String[size + 1];
        boolean isPresent = false;

        prodName = newAccessoryDevice.getProductName();
        serialNum = newAccessoryDevice.getSerialNumber();

        // Loop to match the duplication
        for (inc = 0; inc < size; inc++) {
            LogUtils.logd(TAG, "Loop to match the duplication :-  tempSerialArray[inc] -"
                    + tempSerialArray[inc]);
            // Copies each stored entry across while checking it. The text between the first and
            // last '_' is the product+serial part, e.g. c#Drive_Prod+SN1_3 yields Prod+SN1, which
            // is compared with the new device's product and serial.
            storedDeviceName = tempSerialArray[inc];
            newSerialArray[inc] = tempSerialArray[inc];
            pIndexStart = storedDeviceName.indexOf('_');
            pIndexEnd = storedDeviceName.lastIndexOf('_');
            subStringMessage = storedDeviceName.substring(pIndexStart + 1, pIndexEnd);
            tempMsg = prodName + "+" + serialNum;
            LogUtils.logd(TAG, "Loop to match the duplication :-" + "  subStringMessage  tempMsg "
                    + subStringMessage + " " + tempMsg);
            // On a match isPresent skips every write and the method returns null, which lets
            // callers tell an already-recorded device from a new one.
            if (subStringMessage.equals(tempMsg)) {
                isPresent = true;
                break;
            }
        }

        // If the device is not already present,add the serial at the end.
        if (!isPresent) {
            // After a full loop inc equals the old size, so the entry is appended at the end; its
            // index is max_index + 1, e.g. max_index -1 gives an entry ending in _0.
            int max_index = preferences.getInt(context.getString(R.string.max_index), -1);
            tempMsg = prodName + "+" + serialNum;
            // The entry layout is classId#deviceName_product+serial_index, the layout the '_'
            // search above reads back.
            newSerialArray[inc] = deviceClassId + "#" + deviceName + "_" + tempMsg + "_"
                    + (max_index + 1);

            tempDeviceName = newSerialArray[inc];

            // Increasing the value of max_index
            LogUtils.logd(TAG, "Increasing the value of max_index to:-" + (max_index + 1));
            // max_index and the new count (old count + 1) are applied before saveSerialNumberArray
            // runs, because that method reads max_index to build the entry's key.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(context.getString(R.string.max_index), max_index + 1);

            // Increasing the value of size
            editor.putInt(context.getString(R.string.serial_number_size), newSerialArray.length);
            editor.apply();

            // Recording accessories connected count
            metricsManagerInstance.recordDiscreteValueMetric("AccessoryNotifierHelper",
                    "AccessoriesConnectedCount", newSerialArray.length);

            // Stores only the new entry; existing entries are not rewritten.
            AccessoryNotifierHelper.saveSerialNumberArray(context, preferences,
                    newSerialArray[inc]);
            LogUtils.logd(TAG, "Inside serializeAccessoryInfo -  tempDeviceName -" + tempDeviceName);
        }
        return tempDeviceName;
    }

    /**
     * Show Notification on boot or attaching any device to device.
     *
     * @param context the context
     * @param notificationManager the notificationManager
     * @param deviceName the deviceName
     */
    public static void showNotification(Context context,
            NotificationManager notificationManager, String deviceName) {

        LogUtils.logd(TAG, "Inside showNotification for raising notification for HID devices");
        String notificationMessage;
        int notificationId;

        DeviceInfoParser pDeviceInfo = new DeviceInfoParser(deviceName);
        pDeviceInfo.parseDeviceInformation();

        String product = pDeviceInfo.getProductName();
        String serial = pDeviceInfo.getSerialNumber();
        notificationId = pDeviceInfo.getNotificationId();

        // On this HID path the message is the connected text, and no tap action is attached.
        notificationMessage = context.getString(R.string.connected) + " " + product + " " + serial;
        LogUtils.logd(TAG, "Inside HID class for raising dialog with  notificationMessage:-  "
                + notificationMessage);
        AccessoryNotifierHelper.raiseNotification(context, notificationManager, null,
                notificationMessage, notificationId);
    }

    /**
     * Show Notification For Msc Device
     *
     * @param context the context
     * @param notificationManager the notificationManager
     * @param preference the preference
     * @param deviceName the deviceName
     */
    public static void showNotificationForMscDevices(Context context,
            NotificationManager notificationManager, SharedPreferences preference, String deviceName) {

        LogUtils.logd(TAG, "Inside showNotificationForMscDevices");
        String notificationMessage;
        String majorVal;
        String mountPath;
        String mountedSerialNumber;
        String procMountPath;
        String serialNumber;
        boolean isDevBlockPresent = true;

        DeviceInfoParser pDeviceInfo = new DeviceInfoParser(deviceName);
        pDeviceInfo.parseDeviceInformation();

        String product = pDeviceInfo.getProductName();
        String serial = pDeviceInfo.getSerialNumber();
        int notificationId = pDeviceInfo.getNotificationId();

        procMountPath = context.getString(R.string.proc);
        // majorVal comes from the proc mount data read by NotificationMountManager; when it is
        // null no block check is made, and the device counts as connected.
        majorVal = NotificationMountManager.getMajorMinorNumbers(context, preference, procMountPath);
        LogUtils.logd(TAG, "MajorVal for mounted device:- " + majorVal);

        mountedSerialNumber = preference.getString(context.getString(R.string.mount_value),
                context.getString(R.string.unmount));

        // With nothing mounted, a device whose block node exists is reported as connected,
        // otherwise as cannot-mount.
        if (context.getString(R.string.unmount).equals(mountedSerialNumber)) {
            LogUtils.logd(TAG,
                    "Inside showNotificationForMscDevices mountedSerialNumber :- "
                            + mountedSerialNumber);
            if (majorVal != null) {
                mountPath = context.getString(R.string.block) + majorVal;
                isDevBlockPresent = NotificationMountManager.isUsbDeviceBlockPresent(mountPath);
            }
            LogUtils.logd(TAG, "Device block isDevBlockPresent value:- " + isDevBlockPresent);
            if (isDevBlockPresent) {
                notificationMessage = context.getString(R.string.connected) + " " + product + " "
                        + serial;
            } else {
                notificationMessage = context.getString(R.string.cannot_mount) + " " + product
                        + " " + serial;
            }
            LogUtils.logd(TAG,
                    "Inside showNotificationForMscDevices notificationMessage :- "
                            + notificationMessage);
        } else {
            boolean result = false;
            // A mounted value needs a '+' before the serial; without one, no notification is
            // raised at all.
            int idxPlus = mountedSerialNumber.indexOf('+');
            if (idxPlus == -1) {
                LogUtils.loge(TAG, "Mount Status Data looks corrupted. So returning");
                return;
            }
            serialNumber = mountedSerialNumber.substring(idxPlus + 1);
            // If the mounted serial belongs to this device, the mounted flow takes over with
            // isMountEventReceived true and this method raises nothing itself. A different serial
            // means another device holds the mount, so this one gets the cannot-mount text.
            if (serialNumber.equals(serial)) {
                result = true;
                LogUtils.logd(TAG,
                        "Inside showNotificationForMscDevices Updating notification for MountedDevice"
                                + " Called with isMountReceived value "
                                + result
                                + ":- ");
                AccessoryNotifierHelper.updateNotificationForMountedMscDevice(context,
                        notificationManager, preference, deviceName, result);
                return;
            } else {
                notificationMessage = context.getString(R.string.cannot_mount) + " " + product
                        + " " + serial;
            }
        }
        LogUtils.logd(TAG,
                "Inside USB_CLASS_MASS_STORAGE for raising notification with message:-  "
                        + notificationMessage);
        // Reuses the device's notification id, so this replaces any earlier notification for the
        // same device.
        AccessoryNotifierHelper.raiseNotification(context, notificationManager, null,
                notificationMessage, notificationId);

    }

    /**
     * Update Notification For Msc Device
     *
     * @param context the context
     * @param notificationManager the notificationManager
     * @param preference the preference
     * @param deviceName the deviceName
     * @param isMountEventReceived the isMountEventReceived
     */
    public static void updateNotificationForMountedMscDevice(Context context,
            NotificationManager notificationManager, SharedPreferences preference,
            String deviceName, boolean isMountEventReceived) {

        LogUtils.logd(TAG, "Inside updateNotificationForMountedMscDevice for updating notification");
        String notificationMessage;
        int notificationId;
        String product;
        String serial;
        PendingIntent pendingIntentForDialog = null;

        DeviceInfoParser pDeviceInfo = new DeviceInfoParser(deviceName);
        pDeviceInfo.parseDeviceInformation();
        product = pDeviceInfo.getProductName();
        serial = pDeviceInfo.getSerialNumber();
        notificationId = pDeviceInfo.getNotificationId();

        // Setting notification message
        notificationMessage = context.getString(R.string.connected) + " " + product + " " + serial;

        LogUtils.logd(TAG,
                "Inside USB_CLASS_MASS_STORAGE for raising dialog with notificationMessage and mountedDeviceName:-  "
                        + notificationMessage);

        // Tapping the notification opens AccessoryNotifier with the same message in
        // KEY_DIALOG_MESSAGE.
        Intent showNotification =
                new Intent(context, AccessoryNotifier.class);
        showNotification.putExtra(NotificationDelivery.KEY_DIALOG_MESSAGE, notificationMessage);
        // Using notificationId as the request code keeps one PendingIntent per device, and
        // FLAG_UPDATE_CURRENT swaps in the latest message extra when one for that id already
        // exists.
        pendingIntentForDialog =
                PendingIntent.getActivity(context, notificationId, showNotification,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        AccessoryNotifierHelper.raiseNotification(context, notificationManager,
                pendingIntentForDialog, notificationMessage, notificationId);

        // Show an alert dialog if exists
        LogUtils.logd(TAG,
                "Inside updateNotificationForMountedMscDevice  :- notificationMessage :-  isMountEventReceived :- "
                        + notificationMessage + "  " + isMountEventReceived);
        // oobe stays 0 when the secure setting is missing, so the dialog is then allowed.
        int oobe = 0;
        try {
            oobe = Settings.Secure.getInt(context.getContentResolver(), "isOOBEActive");
        } catch (Settings.SettingNotFoundException e) {
            LogUtils.loge(TAG, "SettingNotFoundException Exception: ", e);
        }
        LogUtils.logd(TAG, "Inside updateNotificationForMountedMscDevice  :- OOBE state :- " + oobe);
        if (oobe == 1) {
            LogUtils.logd(TAG, "OOBE is currently active.So do not display alert dialog.");
        } else if (isMountEventReceived) {

            // The dialog opens through an implicit action. FLAG_ACTIVITY_NEW_TASK is required
            // because this context may not be an activity, and the start is skipped when nothing
            // resolves the action, since startActivity would otherwise throw
            // ActivityNotFoundException.
            final Intent intent = new Intent("com.amazon.accessorynotifier.LAUNCH");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(NotificationDelivery.KEY_DIALOG_MESSAGE, notificationMessage);
            boolean canStart =
                    AccessoryNotifierHelper.isActivityAvailable(intent, context.getPackageManager());
            if (canStart == true) {
                LogUtils.logd(TAG, "AccessoryNotitifer Activity Starting");
                context.startActivity(intent);
            } else {
                LogUtils.loge(TAG, "AccessoryNotitifer Activity Not found. So returning");
            }
        }
    }

    /**
     * Update Notification For Unmounted MscDevices
     *
     * @param context the context
     * @param notificationManager the notificationManager
     * @param mscDevicesNotificationUpdateList the
     *            mscDevicesNotificationUpdateList
     */
    public static void updateNotificationForUnmountedMscDevices(Context context,
            NotificationManager notificationManager, List<String> mscDevicesNotificationUpdateList) {

        LogUtils.logd(TAG, "Inside updateNotificationForUnmountedMscDevices");
        String notificationMessage;
        int notificationId;

        // Every listed entry is parsed, but only those whose class id is USB mass storage get a
        // cannot-mount notification, replacing the earlier one for that id; an empty list does
        // nothing.
        for (int inc = 0; inc < mscDevicesNotificationUpdateList.size(); inc++) {
            DeviceInfoParser pDeviceInfo = new DeviceInfoParser(
                    mscDevicesNotificationUpdateList.get(inc));
            pDeviceInfo.parseDeviceInformation();

            String product = pDeviceInfo.getProductName();
            String serial = pDeviceInfo.getSerialNumber();
            int deviceId = pDeviceInfo.getDeviceId();
            notificationId = pDeviceInfo.getNotificationId();

            if (UsbConstants.USB_CLASS_MASS_STORAGE == deviceId) {

                notificationMessage =
                        context.getString(R.string.cannot_mount) + " " + product + " " + serial;
                LogUtils.logd(TAG,
                        "Inside USB_CLASS_MASS_STORAGE for updating notification with notificationMessage :-  "
                                + notificationMessage);
                AccessoryNotifierHelper.raiseNotification(context, notificationManager, null,
                        notificationMessage, notificationId);
            }
        }

    }

    /**
     * Get NotificationId For Mounted Device
     *
     * @param context the context
     * @param preference the preference
     * @return notificationId
     */
    public static int getNotificationIdForMountedDevice(Context context,
            SharedPreferences preference) {

        LogUtils.logd(TAG, "Inside getNotificationIdForMountedDevice");

        int idxPlus;
        String serialNumber;
        String tempSerial;
        String[] tempArrDevices;
        int inc;
        // -1 is returned when nothing is mounted, when the mount value has no '+', or when no
        // stored entry has the mounted serial.
        int notificationId = -1;
        int tempNotificationId;
        String mountedSerialNumber = preference.getString(context.getString(R.string.mount_value),
                context.getString(R.string.unmount));

        if (mountedSerialNumber.equals(context.getString(R.string.unmount))) {
            LogUtils.loge(TAG, "Unable to get mount service or device is already unmounted");
        } else {
            idxPlus = mountedSerialNumber.indexOf('+');
            if (idxPlus != -1) {
                serialNumber = mountedSerialNumber.substring(idxPlus + 1);
                tempArrDevices = AccessoryNotifierHelper.loadSerialNumberArray(context, preference);

                // Matches on serial number alone and takes the first stored entry that fits; the
                // product name is not compared.
                for (inc = 0; inc < tempArrDevices.length; inc++) {
                    DeviceInfoParser pDeviceInfo = new DeviceInfoParser(tempArrDevices[inc]);
                    pDeviceInfo.parseDeviceInformation();
                    tempSerial = pDeviceInfo.getSerialNumber();
                    tempNotificationId = pDeviceInfo.getNotificationId();
                    if (serialNumber.equals(tempSerial)) {
                        notificationId = tempNotificationId;
                        break;
                    }
                }
                LogUtils.logd(TAG, "Notification Id for mounted device is :- " + notificationId);
                return notificationId;
            } else {
                LogUtils.loge(TAG, "Mount Status Data looks corrupted. So returning");
            }
        }
        return notificationId;
    }

    /**
     * Get handle for mount service
     *
     * @param context application context
     * @return IMountService handle
     */
    public static synchronized IMountService getMountService(Context context) {
        LogUtils.logd(TAG, "Inside getMountService");
        IMountService mountService = null;
        // Looks up the mount service binder by the name in the mount string resource; null is
        // returned when no such service is registered.
        IBinder service = ServiceManager.getService(context.getString(R.string.mount));
        if (service != null) {
            mountService = IMountService.Stub.asInterface(service);
        } else {
            LogUtils.loge(TAG, "Unable to get mount service");
        }
        return mountService;
    }

    /**
     * Raise notification message
     *
     * @param context the context
     * @param notificationManager notificationManager
     * @param pendingIntentForDialog pendingIntentForDialog
     * @param notificationMessage notificationMessage
     * @param notificationId notificationId
     */
    public static void raiseNotification(Context context,
            NotificationManager notificationManager, PendingIntent pendingIntentForDialog,
            String notificationMessage,
            int notificationId) {

        LogUtils.logd(TAG, "Inside raiseNotification");

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.usb_icon);
        // Ongoing, so the user cannot swipe it away; it carries only a title and plays the default
        // sound.
        builder.setOngoing(true);
        builder.setContentTitle(notificationMessage);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        if (pendingIntentForDialog != null) {
            builder.setContentIntent(pendingIntentForDialog);
        }
        // Posting with an existing id replaces that notification, which is how the connected and
        // cannot-mount messages for one device overwrite each other.
        notificationManager.notify(notificationId, builder.build());
    }
}
