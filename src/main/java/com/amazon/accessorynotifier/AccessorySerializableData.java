/*
 * Wraps a single UsbDevice so it can travel inside a Parcel, for example as an Intent extra.
 * writeToParcel writes the device with writeParcelable, and CREATOR reads it back with UsbDevice's
 * class loader. A BadParcelableException while reading is logged and yields a wrapper whose device
 * is null. The no-argument constructor also leaves the device null until setUsbDeviceData is
 * called.
 */
package com.amazon.accessorynotifier;

import android.hardware.usb.UsbDevice;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class AccessorySerializableData implements Parcelable {
    private static final String TAG = LogUtils.getTag(AccessorySerializableData.class);

    private UsbDevice mUsbDevice;

    public AccessorySerializableData() {
        LogUtils.logd(TAG, "Inside AccessorySerializableData Constructor");
        mUsbDevice = null;
    }

    public void setUsbDeviceData(UsbDevice device) {
        LogUtils.logd(TAG, "Inside setData " + device + " ");
        mUsbDevice = device;
    }

    public UsbDevice getUsbDevice() {
        LogUtils.logd(TAG, "Inside getUsbDevice");
        return mUsbDevice;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags pass through unchanged to the nested device's own parcel writing.
        dest.writeParcelable(mUsbDevice, flags);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator () {

        @Override
        public AccessorySerializableData createFromParcel(Parcel in) {
            AccessorySerializableData data = new AccessorySerializableData();
            try {
                data.mUsbDevice = in.readParcelable(UsbDevice.class.getClassLoader());
            } catch (BadParcelableException bpe) {
                LogUtils.loge(TAG, "Error while trying to instantiate the Parcelable ", bpe);
            }
            return data;
        }

        @Override
        public AccessorySerializableData[] newArray(int size) {
            return new AccessorySerializableData[size];
        }
    };
}
