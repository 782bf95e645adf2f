package com.amazon.accessorynotifier;

/** This class stores the meta data details of Device attached.
 * Example: Name of the device that is attached.
 *          Serial Number of the device that is attached.
 */
public class AccessoryDetails {
    private static final String TAG = LogUtils.getTag(AccessoryDetails.class);

    // stores the device manufacture name.
    private String mManufacturer;

    // stores the device model name.
    private String mProduct;

    // stores the device serial number.
    private String mSerial;


    // Constructor for Accessory details which initializes the meta data for the device like
    // device name, product name like kindle and serial number of the device.
    public AccessoryDetails() {
        LogUtils.logd(TAG, "Inside AccessoryDetails Constructor");
        // Fields start as empty strings, so the getters return "" rather than null until a setter
        // runs; a setter given null stores null as is.
        mManufacturer = "";
        mProduct = "";
        mSerial = "";
    }

    // Sets the manufacture name to given input string.
    public void setManufactureName(String manufactureName) {
        LogUtils.logd(TAG, "Inside setManufactureName :-  " + manufactureName);
        // Values are stored as given, with no trimming or checks; the same holds for the other
        // setters.
        mManufacturer = manufactureName;
    }

    // Sets the product name to given input string. (Example : kindle)
    public void setProductName(String productName) {
        LogUtils.logd(TAG, "Inside setProductName :- " + productName);
        mProduct = productName;
    }

    // Sets the serial number to the given input string of the device.
    public void setSerialNumber(String serialNumber) {
        LogUtils.logd(TAG, "Inside setSerialNumber :- " + serialNumber);
        mSerial = serialNumber;
    }

    // Returns the product name.
    public String getProductName() {
        LogUtils.logd(TAG, "Inside getProductName :- " + mProduct);
        return mProduct;
    }

    // Returns the serial number of the device.
    public String getSerialNumber() {
        // Getters log the stored value on every call, so each read shows up in debug output.
        LogUtils.logd(TAG, "Inside getSerialNumber : -" + mSerial);
        return mSerial;
    }
}
