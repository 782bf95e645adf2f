package com.amazon.mount;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.os.storage.IMountService;

import com.amazon.accessorynotifier.AccessoryNotifierHelper;
import com.amazon.accessorynotifier.AccessoryUtilsInfo;
import com.amazon.accessorynotifier.DeviceInfoParser;
import com.amazon.accessorynotifier.LogUtils;
import com.amazon.accessorynotifier.MetricsManager;
import com.amazon.accessorynotifier.R;
import com.amazon.accessorynotifier.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *  Class does mount and un-mount processing for USB devices.
 */
public class NotificationMountManager {

    private static final String TAG = LogUtils.getTag(NotificationMountManager.class);


    /**
     * Method to perform the mount operation.
     * @param accessoryUtilsInfo
     *              Object containing the context and notificationManager
     * @param isMountEventReceived
     *              Boolean flag indicating whether the device mount has been triggered with USB event
     *              or user clicked on the notification by-passing USB event bcst.
     */
    public static void processMountEvent(
            AccessoryUtilsInfo accessoryUtilsInfo,
            boolean isMountEventReceived) {
        final Context context = accessoryUtilsInfo.getContext();
        NotificationManager notificationManager = accessoryUtilsInfo.getNotificationManager();
        SharedPreferences preference = accessoryUtilsInfo.getSharedPreferences();
        TimeUtils timeUtilObj = accessoryUtilsInfo.getTimeUtils();
        MetricsManager metricsManagerInstance = new MetricsManager(context.getApplicationContext());

        String mountedSerialNumber = preference.getString(
                context.getString(R.string.mount_value),
                context.getString(R.string.unmount));
        LogUtils.logd(TAG, "Inside processMountEvent with mountedSerialNumber value :-"
                + mountedSerialNumber);
        /*Check whether device is already mounted*/
        if (mountedSerialNumber.contains(context.getString(R.string.mounted))) {
            LogUtils.logd(TAG, "Device is already Mounted.So ignoring the mount event.");
            return;
        }
        /*Retrieve the Mounted Device Serial number*/
        String serialNumberMounted = getSerialNumberFromMountedPath(context, preference);
        // Null covers every failure on the way: an unreadable mount file, no usable line in it, a
        // failed link resolution, or an unreadable serial file.
        if (serialNumberMounted == null) {
            LogUtils.loge(TAG, "Serial Number of mounted device is null.So returning.");
            return;
        }
        LogUtils.logd(TAG, "Serial Value Mounted:- " + serialNumberMounted);
        /*Fetch the serial number array from shared preference data*/
        String[] tempArrDevices = AccessoryNotifierHelper.loadSerialNumberArray(context, preference);
        String mountedDevice = null;
        /*List of the devices whose notification is updated as not mounted*/
        List<String> mscDevicesNotificationUpdateList = new ArrayList<String>();
        // Matching is by substring, not equality. With no break, the last matching entry wins.
        // Every entry that does not match goes to the not-mounted list.
        for (int inc = 0; inc < tempArrDevices.length; inc++) {
            if (tempArrDevices[inc].contains(serialNumberMounted)) {
                mountedDevice = tempArrDevices[inc];
            } else {
                mscDevicesNotificationUpdateList.add(tempArrDevices[inc]);
            }
        }
        /*Store the device that is been mounted in preference so that we can un-mount it*/
        SharedPreferences.Editor editor = preference.edit();
        // doUnmountUsingAlertDialog splits this value at the first '+' and takes the rest as the
        // serial. Keep this format in step with that parser.
        String mountedDeviceName = context.getString(R.string.mounted)
                + "+" + serialNumberMounted;
        editor.putString(context.getString(R.string.mount_value), mountedDeviceName);
        // Written even when no stored entry matched, so the device still counts as mounted and
        // later mount events are ignored.
        editor.apply();
        if (mountedDevice != null) {
            LogUtils.logd(TAG, "Inside processMountEvent "
                    + " :- Device has been successfully mounted. Raising alert dialog" +
                    " for the device.");
            AccessoryNotifierHelper.updateNotificationForMountedMscDevice(
                    context, notificationManager, preference,
                    mountedDevice, isMountEventReceived);
            // Elapsed nanoseconds since the start time held by TimeUtils.
            long usbMountNotificationDisplay = (System.nanoTime()
                    - timeUtilObj.getStartTime());
            metricsManagerInstance.recordDiscreteValueMetric(
                    "NotificationMountManager", "MountNotificationDisplayTime",
                               usbMountNotificationDisplay);
        }

        /*Update the notification of devices that has not been mounted*/
        AccessoryNotifierHelper.updateNotificationForUnmountedMscDevices(
                context, notificationManager, mscDevicesNotificationUpdateList);
    }

    /**
     * Method to retrieve serial number from mount path.
     * @param context
     *              reference of the context for Resources.
     * @param preference
     *              reference to the Shared Preference.
     * @return serialNumberMounted
     *        serial number of the currently mounted device.
     */
    private static String getSerialNumberFromMountedPath(
            Context context,
            SharedPreferences preference) {
        LogUtils.logd(TAG, "Inside getSerialNumberFromMountedPath");
        MetricsManager metricsManagerInstance = new MetricsManager(context.getApplicationContext());
        String procMountPath = context.getString(R.string.proc);
        // Besides returning the block value, this call stores the mount path that
        // doUnmountUsingAlertDialog later unmounts.
        String majorVal = getMajorMinorNumbers(context, preference, procMountPath);
        String serialNumberMounted = null;

        if (majorVal == null) {
            LogUtils.loge(TAG, "Major/Minor Numbers is null.So returning.");
            return null;
        } else {
            /* /dev/block/ + majorVal directory gives us the mounted path of the device*/
            String mountPath = context.getString(R.string.block) + majorVal;
            File tempfile = new File(mountPath);
            String symLinkPath = null;
            /*Resolve the symbolic link of the block device path*/
            try {
                // Resolves symbolic links. On failure symLinkPath stays null, and the next call
                // returns null for it.
                symLinkPath = tempfile.getCanonicalPath();
                LogUtils.logd(TAG, "Symbolic Link for mounted path :-  "
                        + symLinkPath);
            } catch (IOException ioException) {
                LogUtils.loge(TAG, "Exception thrown while reading file :-  ",ioException);
                metricsManagerInstance.recordCounterMetric(
                        "NotificationMountManager", "IOExceptionCount");
            }
            serialNumberMounted = getMountedDeviceSerialNumber(context, symLinkPath);
            LogUtils.logd(TAG, "Serial Number of the device is :- " + serialNumberMounted);
        }
        return serialNumberMounted;
    }

    /**
     * Method to retrieve Major/minor number from the process files.
     * @param context
     *              reference of the context for Resources.
     * @param preference
     *              reference to the Shared Preference.
     * @param mountFile
     *              file location that contains the processes currently running in the system
     * @return devBlockStr
     *               major/minor number of the mounted device
     */
    public static String getMajorMinorNumbers(
            Context context,
            SharedPreferences preference,
            String mountFile) {
        String devBlockStr = null, line = null;
        LogUtils.logd(TAG, "Inside getMajorMinorNumbers");
        MetricsManager metricsManagerInstance = new MetricsManager(context.getApplicationContext());
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(mountFile));
            LogUtils.logd(TAG, "Command being executed is :- " + mountFile);
            while ((line = bufferedReader.readLine()) != null) {
                LogUtils.logd(TAG, " Output of the Command :- " + line);
                /*Check whether the string contains /dev/block/vold
                In output string,/dev/block/vold/<majorMinorStr> /mnt/media_rw/<serial number>*/
                if (line.contains(context.getString(R.string.dev))) {
                    int idxVold = line.indexOf(context.getString(R.string.vold));
                    LogUtils.logd(TAG, "Index value of vold is idxVold :-   " + idxVold);
                    /*Output of command is "/dev/block/<majorMinorStr> /mnt/media_rw/<serial number of devic"
                    Find the first space after majorMinorStr.*/
                    int idxSpace = line.indexOf(" ");
                    LogUtils.logd(TAG, "Index value of first space is idxSpace" + idxSpace);
                    // Stays -1 unless the line has at least two spaces. That sends it to the
                    // "invalid" branch.
                    int idxVol = -1;
                    if (idxSpace != -1) {
                         idxVol = line.indexOf(" ", idxSpace+1);
                        LogUtils.logd(TAG, "Index value for fetching volume" + idxVol);
                    }
                    /*Major/minor number is between prefix /dev/block/vold/ and 1st space
                    * Volume number is between the first and the second space so that we
                    * can display the device status.*/
                    if (idxVold != -1 && idxSpace != -1 && idxVol != -1 ) {
                        // The 5 skips the vold marker and the separator after it, as in "vold/".
                        // The marker must come before the first space, or substring throws.
                        devBlockStr = line.substring(idxVold + 5, idxSpace);
                        //Retrieve the volume path for the device
                        String volStr = line.substring(idxSpace+1, idxVol);
                        LogUtils.logd(TAG, "Output of command cmdValueStr :-   volStr:-"
                                + devBlockStr + " " + volStr);
                        /*Retrieve the accurate path for the mounted USB device
                        * (/mnt/media_rw/<Serial Number Path>)*/
                        int idxSlash = volStr.lastIndexOf(context.
                                       getString(R.string.backslash));
                        if (idxSlash == -1 ) {
                            LogUtils.loge(TAG, "Volume Path looks to be incorrect.So returning. ");
                            devBlockStr = null;
                            break;
                        }
                        // Last path component of the mount point. With "/" as separator,
                        // "/mnt/media_rw/1234-ABCD" gives "1234-ABCD".
                        String storagePath = volStr.substring(idxSlash + 1);
                        LogUtils.logd(TAG, "Volume Path for mounted device:- " + storagePath);
                        //Store the path in shared preference
                        SharedPreferences.Editor editor = preference.edit();
                        String absoluteStoragePath = context.getString(R.string.storage)
                                + storagePath;
                        // Side effect read back by doUnmountUsingAlertDialog as the volume to
                        // unmount.
                        editor.putString(context.getString(R.string.mount_path),
                                absoluteStoragePath);
                        editor.apply();
                        break;
                    } else  {
                        LogUtils.loge(TAG, "Index value is invalid");
                        devBlockStr = null;
                        break;
                    }
                }
            }
        } catch (FileNotFoundException fileNotFoundException) {
            LogUtils.loge(TAG, "Command File not found :-  ", fileNotFoundException);
            metricsManagerInstance.recordCounterMetric(
                    "NotificationMountManager", "FileNotFoundExceptionCount");
            devBlockStr = null;
        } catch (IOException ioException) {
            LogUtils.loge(TAG, "Exception thrown while reading file:-  ", ioException);
            metricsManagerInstance.recordCounterMetric(
                    "NotificationMountManager", "IOExceptionCount");
            devBlockStr = null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioException) {
                    LogUtils.loge(TAG, "Exception thrown while reading file :-  ", ioException);
                    metricsManagerInstance.recordCounterMetric(
                            "NotificationMountManager", "IOExceptionCount");
                }
            }
        }
        return devBlockStr;
    }

    /**
     * Method to retrieve serial number of the mounted device.
     * @param context
     *               reference of the context for Resources.
     * @param symLinkPathForSerialNumber
     *               mounted path for the device.
     * @return serialNumberMounted
     *             serial number of the mounted device.
     */
    private static String getMountedDeviceSerialNumber(
            Context context,
            String symLinkPathForSerialNumber) {
        String serialNumberMounted = null,line = null;
        LogUtils.logd(TAG, "Inside getMountedDeviceSerialNumber");
        MetricsManager metricsManagerInstance = new MetricsManager(context.getApplicationContext());
        if (symLinkPathForSerialNumber == null) {
            LogUtils.loge(TAG, "Symbolic Link Path is null.So returning.  ");
            return null;
        }
        /*Find the path containing serial number*/
        int idxHost = symLinkPathForSerialNumber.
                indexOf(context.getString(R.string.host));
        // Must be > 0, not >= 0. The substring below also drops the character just before the host
        // marker, and index 0 would give an end index of -1.
        if(idxHost > 0) {
            String pathContainingHost = symLinkPathForSerialNumber.substring(0, idxHost-1);
            LogUtils.logd(TAG, "PathContainingHost Value:- " + pathContainingHost);
            // Dropping the last component climbs one directory above the part that held the host
            // marker. For example, ".../X/Y" becomes ".../X", and the serial file is read from
            // ".../X/serial".
            int idxSlash = pathContainingHost.lastIndexOf(context.getString(R.string.backslash));
            // Get the path that can contain serial number "/sys/CARD_SERIAL_NUMBER_PATH/serial"
            if (idxSlash == -1)  {
                LogUtils.loge(TAG, "Symbolic Link Path looks to be incorrect.So returning. ");
                return null;
            }
            String absPathForSerialNumber = pathContainingHost.substring(0, idxSlash);
            LogUtils.logd(TAG,
                    "Absolute path for fetching serial number:- " + absPathForSerialNumber);
            String fileSerialPath = absPathForSerialNumber + context.getString(R.string.backslash)
                    + context.getString(R.string.serial);
            BufferedReader bufferedReader = null;
            try{
                bufferedReader = new BufferedReader(new FileReader(fileSerialPath));
                // Only the first line of the serial file is taken. An empty file leaves the result
                // null.
                while((line = bufferedReader.readLine()) != null) {
                    serialNumberMounted = line;
                    LogUtils.logd(TAG, "Serial Number of the device is :- " + serialNumberMounted);
                    break;
                }
            } catch (FileNotFoundException fileNotFoundException) {
                LogUtils.loge(TAG, "Command File not found :-  ", fileNotFoundException);
                metricsManagerInstance.recordCounterMetric(
                        "NotificationMountManager", "FileNotFoundExceptionCount");
                serialNumberMounted = null;
            } catch (IOException ioException) {
                LogUtils.loge(TAG, "Exception thrown while reading file:-  ", ioException);
                metricsManagerInstance.recordCounterMetric(
                        "NotificationMountManager", "IOExceptionCount");
                serialNumberMounted = null;
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ioException) {
                        LogUtils.loge(TAG, "Exception thrown while reading file :-  ", ioException);
                        metricsManagerInstance.recordCounterMetric(
                                "NotificationMountManager", "IOExceptionCount");
                    }
                }
            }
        } else  {
            LogUtils.loge(TAG, "Symbolic Link Path looks to be incorrect.So returning. ");
            serialNumberMounted = null;
        }
        return serialNumberMounted;
    }

    /**
     * Method invoked to unmount device using alert dialog.
     * @param accessoryUtilsInfo
     *              Object containing the context and notificationManager
     */
    public static void doUnmountUsingAlertDialog(AccessoryUtilsInfo accessoryUtilsInfo) {
        LogUtils.logd(TAG, "Inside doUnmountUsingAlertDialog");
        Context context = accessoryUtilsInfo.getContext();
        NotificationManager notificationManager = accessoryUtilsInfo.getNotificationManager();
        SharedPreferences preference = accessoryUtilsInfo.getSharedPreferences();
        TimeUtils timeUtilObj = accessoryUtilsInfo.getTimeUtils();
        MetricsManager metricsManagerInstance = new MetricsManager(context.getApplicationContext());
        IMountService mountService = AccessoryNotifierHelper.getMountService(context);
        String mountedDevice = null;
        String mountedSerialNumber = preference.getString(
                context.getString(R.string.mount_value), context.getString(R.string.unmount));

        // The stored value equals the unmount default either when it was never set or after a
        // previous unmount.
        if (mountService != null &&
                !mountedSerialNumber.equals(context.getString(R.string.unmount))) {

            //Fetch the serial number mounted from mount shared preference
            int idxPlus = mountedSerialNumber.indexOf('+');
            if (idxPlus != -1 ) {
                String serialNumber = mountedSerialNumber.substring(idxPlus+1);
                //Fetch the serial number array from shared preference
                String[] tempArrDevices = AccessoryNotifierHelper.
                        loadSerialNumberArray(context, preference);
                //get the device information from the serial numbers retrieved from preference
                for (int inc = 0;inc < tempArrDevices.length; inc++) {
                    // Same substring matching as in processMountEvent, but here the first match
                    // wins.
                    if (tempArrDevices[inc].contains(serialNumber)) {
                        mountedDevice = tempArrDevices[inc];
                        break;
                    }
                }
                //Mark the device as unmounted in preference
                SharedPreferences.Editor editor = preference.edit();
                // Cleared before the unmount call, so the preference reads unmounted even if
                // unmountVolume throws.
                editor.putString(context.getString(R.string.mount_value),
                        context.getString(R.string.unmount));
                editor.apply();
                //Retrieve the device path from preference to unmount
                String volPath = preference.getString(context.getString(R.string.mount_path),
                        context.getString(R.string.volume_path));
                try {
                    LogUtils.logd(TAG, "Unmounting Process Started for path:- " + volPath);
                    // Arguments are the mount point, force, and remove-encryption. A
                    // RemoteException is logged and counted, and the notification cleanup below
                    // still runs.
                    mountService.unmountVolume(volPath,true,false);
                    // Recording UnMounting Application UnMounting Time Metric
                    long usbUnmountUsingAlertDialog = (System.nanoTime()
                            - timeUtilObj.getStartTime());
                    metricsManagerInstance.recordDiscreteValueMetric(
                            "NotificationMountManager",
                            "UsbUnmountAlertDialogTime",
                                   usbUnmountUsingAlertDialog);
                } catch (RemoteException remoteException) {
                    LogUtils.loge(TAG, "UnMounting Process Failed :- ", remoteException);
                    metricsManagerInstance.recordCounterMetric(
                            "NotificationMountManager", "RemoteExceptionCount");
                }
                if(mountedDevice != null) {
                    LogUtils.logd(TAG, "Cancelling the device for mountedDevice:- " + mountedDevice);
                    DeviceInfoParser pDeviceInfo = new DeviceInfoParser(mountedDevice);
                    pDeviceInfo.parseDeviceInformation();
                    int notificationId = pDeviceInfo.getNotificationId();
                    // The stored array occupies indices 0 to size - 1. With no stored size this
                    // passes -1.
                    int size = preference.getInt(context.getString(R.string.serial_number_size), 0);
                    // Store the newly built serial number array. We will be stored the indices
                    // from 0 to size - 1.
                    AccessoryNotifierHelper.deleteKeyPreference(context, preference,
                            notificationId, size - 1);
                    // The notification is cancelled only when a stored entry matched the serial.
                    // Otherwise it stays visible even though the volume was unmounted.
                    notificationManager.cancel(notificationId);
                }
            } else  {
                LogUtils.loge(TAG, "Mount Status Data looks corrupted. So returning");
            }
        }  else {
            LogUtils.loge(TAG, "Unable to get mount service or device is already unmounted");
        }
    }

    /**
     * Check whether the given block path is present as a directory.
     * @param blockPath
     *              Block directory path for the device.
     * @return true
     *             returns true if the directory path is present. else false.
     */
    public static boolean isUsbDeviceBlockPresent(String blockPath) {
        LogUtils.logd(TAG, "Inside isUsbDeviceBlockPresent");
        File devBlockDir = new File(blockPath);
        // A regular file at blockPath yields false. Only an existing directory counts.
        return devBlockDir.exists() && devBlockDir.isDirectory();
    }
}
