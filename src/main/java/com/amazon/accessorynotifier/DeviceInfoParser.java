/*
 * Splits one saved device record into its parts and exposes them through getters. A record has the
 * form DeviceId#MountedDeviceName_ProductName+SerialNumber_NotificationId. The constructor only
 * stores the string, so parseDeviceInformation must run before any getter returns parsed values.
 * Until then, or when the string is null, the getters return -1 for the IDs and null for the text
 * fields.
 */
package com.amazon.accessorynotifier;

public class DeviceInfoParser {

    private static final String TAG = LogUtils.getTag(DeviceInfoParser.class);
    /**
     * Instance variables.
     */
    private int mUnderscoreIndexStart, mUnderscoreIndexEnd, mPlusIndexStart,mHashIndexStart;
    private String mDeviceName,mProductName,
            mSerialNumber,mMountedDeviceName;
    private int mDeviceId,mNotificationId;
    
    public DeviceInfoParser(String deviceName) {
        LogUtils.logd(TAG, "Inside " + "DeviceInfoParser" + " Constructor");
        mDeviceName = deviceName;
        // The -1 index and ID defaults stand for "not parsed yet" and are what the getters return
        // if parsing never fills them in.
        mUnderscoreIndexStart = -1;
        mUnderscoreIndexEnd = -1;
        mPlusIndexStart = -1;
        mHashIndexStart = -1;
        mDeviceId = -1;
        mNotificationId = -1;
    }

    public void parseDeviceInformation() {
        LogUtils.logd(TAG, "Inside " + "parseDeviceInformation");
        if (mDeviceName == null) {
            LogUtils.logd(TAG, "DeviceName is null");
        } else {
            // The first '#' and first '_' bound the mounted name, so it cannot hold '_'. The last
            // '+' and last '_' bound the serial, so the serial cannot hold either character. The
            // product name may hold both.
            mUnderscoreIndexStart = mDeviceName.indexOf('_');
            mUnderscoreIndexEnd = mDeviceName.lastIndexOf('_');
            mPlusIndexStart = mDeviceName.lastIndexOf('+');
            mHashIndexStart = mDeviceName.indexOf('#');

            // Extract the product name, serial number from the saved string.
            // The saved string has the following format:
            // DeviceId + '#' + MountedDeviceName + '_' + ProductName + '+' + SerialNumber + '_' + NotificationId
            mProductName = mDeviceName.substring(mUnderscoreIndexStart + 1,mPlusIndexStart);
            // For example, "3#sda_Drive+AB12_7" gives first '_' 5, last '+' 11 and last '_' 16, so
            // product is "Drive", serial "AB12" and mounted name "sda".
            mSerialNumber = mDeviceName.substring(mPlusIndexStart + 1, mUnderscoreIndexEnd);
            mMountedDeviceName = mDeviceName.substring(mHashIndexStart + 1,mUnderscoreIndexStart);
            // Extract the notification ID and device ID.
            String subStringNotificationId = mDeviceName.substring(mUnderscoreIndexEnd + 1);
            String subStringDeviceId = mDeviceName.substring(0, mHashIndexStart);
            LogUtils.logd(TAG, "Substring Values :- subStringID subStringProduct " +
                    "subStringSerial subStringDeviceId"
                    + subStringNotificationId + " " + mProductName + " " + mSerialNumber + " "
                    + subStringDeviceId + " " + mMountedDeviceName + " " + mMountedDeviceName);

            // Convert Device ID and Notification ID to Integer.
            try {
                // If the device ID fails to parse, both IDs stay -1. If only the notification ID
                // fails, the device ID is kept and the notification ID stays -1.
                mDeviceId = Integer.parseInt(subStringDeviceId);
                mNotificationId = Integer.parseInt(subStringNotificationId);
            } catch (NumberFormatException e) {
                LogUtils.loge(TAG, "Inside clearNotification: ParseInt throws exception");
                return;
            }
            LogUtils.logd(TAG, "ID Values :- deviceId notificationId " + mDeviceId + " "
                    + mNotificationId);
        }
    }

    public int getDeviceId() {
        LogUtils.logd(TAG, "Inside " + "getDeviceId" + mDeviceId);
        return mDeviceId;
    }

    public int getNotificationId() {
        LogUtils.logd(TAG, "Inside " + "getNotificationId" + mNotificationId);
        return mNotificationId;
    }

    public String getProductName() {
        LogUtils.logd(TAG, "Inside " + "getProductName" + mProductName);
        return mProductName;
    }

    public String getSerialNumber() {
        LogUtils.logd(TAG, "Inside " + "getSerialNumber" + mSerialNumber);
        return mSerialNumber;
    }

    public String getMountedDeviceName() {
        LogUtils.logd(TAG, "Inside " + "getMountedDeviceName" + mMountedDeviceName);
        return mMountedDeviceName;
    }

}
