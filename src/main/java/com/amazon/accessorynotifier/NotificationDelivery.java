package com.amazon.accessorynotifier;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.UnsupportedEncodingException;

/**
 * This class is used to deliver notification to the user when a new MSC device is attached to the
 * host.
 */
public class NotificationDelivery {

    /**
     * Tag for logging in this class
     */
    private static final String TAG = LogUtils.getTag(NotificationDelivery.class);

    /**
     * A constant used to store the KEY for dialog message intent from the notification.
     */
    public static String KEY_DIALOG_MESSAGE = "dialogmessage";

    /**
     * Reads the product, manufacturer and serial strings of an attached mass-storage device, saves
     * them and shows its notification. A missing service, interface, connection or string ends the
     * call without a notification.
     */
    public static void beginNotificationProcess(AccessoryUtilsInfo accessoryUtilsInfo,
                                                UsbDevice usbDevice) {
        LogUtils.logd(TAG, "Inside beginNotificationProcess");
        Context context = accessoryUtilsInfo.getContext();
        NotificationManager notificationManager = accessoryUtilsInfo.getNotificationManager();
        SharedPreferences sharedPref = accessoryUtilsInfo.getSharedPreferences();
        //TimeUtils object is to log metric.
        TimeUtils timeUtilObj = accessoryUtilsInfo.getTimeUtils();
        MetricsManager metricsManagerInstance = new MetricsManager(context.getApplicationContext());
        AccessoryNotifierHelper.initialiseAccessoryNotifier(context, sharedPref, AccessoryNotifierHelper.KEY_ATTACH_ACTION);
        UsbManager myUsbManager = (UsbManager)context.
                getSystemService(Context.USB_SERVICE);

        if (myUsbManager == null){
            LogUtils.loge(TAG, "Inside " + "beginNotificationProcess" + ":- Cannot show notification for "
                    + "incoming intent action as usbManager is null");
            return;
        }

        // Only the first interface decides the device class.
        UsbInterface usbInterface = usbDevice.getInterface(0);
        if (usbInterface == null) {
            LogUtils.loge(TAG, "Inside " + "beginNotificationProcess" + ":- Cannot show notification for "
                    + "incoming intent action as usbInterface is null");
            return;
        }

        // Every path after a successful open closes this connection before returning.
        UsbDeviceConnection usbConnection = myUsbManager.openDevice(usbDevice);
        if (usbConnection == null) {
            LogUtils.loge(TAG, "Inside " + "beginNotificationProcess" + ":- Cannot show notification for "
                    + "incoming intent action as usbConnection is null");
            return;
        }

        int deviceClassId = usbInterface.getInterfaceClass();
        LogUtils.logd(TAG, "Inside " + "beginNotificationProcess" + " Class ID " + deviceClassId);
        String pdtNameAttachedDevice = null;

        AccessoryDetails newAccessoryDevice = new AccessoryDetails();

        if(deviceClassId == UsbConstants.USB_CLASS_MASS_STORAGE){
            // Offsets 15, 14 and 16 of the device descriptor hold the string indexes of
            // product, manufacturer and serial number.
            String productName = getStringDescriptorForMassStorage(usbConnection, 15);
            String manufacturerName = getStringDescriptorForMassStorage(usbConnection, 14);
            String serialNumber = getStringDescriptorForMassStorage(usbConnection, 16);
            // All three strings are required, so one failed read drops the whole device.
            if(productName == null || manufacturerName == null || serialNumber == null) {
                LogUtils.loge(TAG, "Inside " + "beginNotificationProcess" + " either product name"+
                        " or manufacturer name or serial number has found to be null. So returning. ");
                usbConnection.close();
                return;
            }
            newAccessoryDevice.setProductName(productName);
            newAccessoryDevice.setManufactureName(manufacturerName);
            newAccessoryDevice.setSerialNumber(serialNumber);
            // Saving the notification information to the shared preference.
            pdtNameAttachedDevice = AccessoryNotifierHelper
                    .saveAccessoryInfo(context, sharedPref, newAccessoryDevice, usbDevice.getDeviceName(),
                            deviceClassId);
        }
        // Closed before showing the notification, because all descriptor reads are done by now.
        usbConnection.close();

        // Non-null only when saveAccessoryInfo ran and returned a name.
        if(pdtNameAttachedDevice != null) {
            // Pass the device information to generate notification for the connected MSC device.
            if(deviceClassId == UsbConstants.USB_CLASS_MASS_STORAGE) {
                AccessoryNotifierHelper.showNotificationForMscDevices(context, notificationManager,
                        sharedPref, pdtNameAttachedDevice);
                // Elapsed nanoseconds since the start stamp, e.g. 1400000000 - 1000000000 =
                // 400000000 (0.4 s), recorded as a double.
                long usbNotificationDisplay = System.nanoTime() - timeUtilObj.getStartTime();
                metricsManagerInstance.recordDiscreteValueMetric("NotificationDelivery",
                                "UsbNotificationDisplayTime", usbNotificationDisplay);
            } else if(deviceClassId == UsbConstants.USB_CLASS_HID) {
                // For non MSC devices, display a notification by passing all the information related to
                // the device.
                AccessoryNotifierHelper.showNotification(context, notificationManager,
                        pdtNameAttachedDevice);
            } else{
                LogUtils.logd(TAG, "Unsupported class of device connected.So returning.");
            }
        } else {
            LogUtils.loge(TAG, "DeviceName of the connected device"+
                    "is coming out as null.So returning.");
        }
    }

    /*
    * Method to fetch the string descriptor whose index is stored at the given offset of the
    * raw descriptors for Mass Storage Devices.
    * @param: UsbDeviceConnection
    * @return descriptorString: String.
    * */
    private static String getStringDescriptorForMassStorage(UsbDeviceConnection usbConnection, int index){
        // Returns null on any failure: no raw descriptors, a negative transfer result, a reply
        // shorter than two bytes, or an undecodable buffer.
        LogUtils.logd(TAG, "Inside "+ "getStringDescriptorForMassStorage");
        String descriptorString = null;
        byte[] rawDescs = usbConnection.getRawDescriptors();
        if(rawDescs != null && rawDescs.length != 0){
            // Extract product name.
            try {
                // 255 bytes is the largest a string descriptor can be, since its length field is a
                // single byte.
                byte[] buffer = new byte[255];
                // Standard USB GET_DESCRIPTOR request (device-to-host, 0x06) for a string
                // descriptor, with type 0x03 in the high byte and the index in the low byte, and
                // language id 0. A timeout of 0 waits without limit.
                int bytesRead = usbConnection.controlTransfer(UsbConstants.USB_DIR_IN, 0x06,
                        (0x03 << 8) | rawDescs[index], 0, buffer, buffer.length,
                        0);
                LogUtils.logd(TAG, "bytesRead Value :- " + bytesRead);
                if (bytesRead < 0) {
                    LogUtils.loge(TAG, " " + "Inside show Notification"
                            + " :- Descriptor index value is found to be negative. So returning null");
                    descriptorString = null;
                } else {
                    // Skips the two header bytes (length and type); the rest is UTF-16LE text. For
                    // example, bytesRead 10 gives 8 bytes, which is 4 characters.
                    descriptorString = new String(buffer, 2, bytesRead - 2, "UTF-16LE");
                    LogUtils.logd(TAG, "Descriptor string :- " + descriptorString);
                }
            } catch (NullPointerException e) {
                LogUtils.loge(TAG, " " + "Inside show Notification"
                        + " :- Buffer is null while fetching raw " + "descriptors. ", e);
            } catch (IndexOutOfBoundsException e) {
                LogUtils.loge(TAG, " " + "Inside show Notification"
                        + " :- bytesRead values retrieved is less than zero while"
                        + "fetching raw descriptors.", e);
            } catch (UnsupportedEncodingException e) {
                LogUtils.loge(TAG, " " + "Inside show Notification"
                        + " :- UnsupportedEncodingException Received while fetching raw descriptors.",
                        e);
            }
        } else {
            LogUtils.loge(TAG, "Inside " + "getStringDescriptorForMassStorage" +
                    " problem in fetching rawdescriptors");
            descriptorString = null;
        }
        return descriptorString;
    }
}
