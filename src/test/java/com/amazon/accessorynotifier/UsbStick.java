/*
 * Builds USB devices for the tests and registers them with Robolectric's UsbManager, with
 * permission granted, so the app finds them among the attached devices. The Connection shadow,
 * installed through @Config, answers the raw device descriptor, whose string indexes point at
 * manufacturer, product and serial, and each string descriptor requested by control transfer. A
 * null string makes that transfer fail, which is how an unreadable stick is made.
 */
package com.amazon.accessorynotifier;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in USB devices: each is attached to Robolectric's UsbManager, and its connection answers
 * the raw device descriptor and the string descriptors as a real device does.
 */
public class UsbStick {

    /** Attaches a device whose first interface has the given class; a null string cannot be read. */
    public static UsbDevice attach(Context context, String name, int interfaceClass,
            String manufacturer, String product, String serial) {
        // The interface class is the only value the tests vary: 8 for storage sticks, 3 for the
        // keyboard.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 6, 80);
        usbInterface.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // The serial is given to the builder and also answered by the serial reader, for any
        // package that asks.
        UsbDevice device = new UsbDevice.Builder(name, 0x0781, 0x5567, 0, 0, 0, manufacturer,
                product, "1.00", new UsbConfiguration[] {configuration}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Attaches a mass-storage stick. */
    public static UsbDevice attach(Context context, String name, String product, String serial) {
        return attach(context, name, 8, "SanDisk", product, serial);
    }

    /** The system's broadcast for the device's arrival. */
    public static Intent attached(UsbDevice device) {
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    /** The connection of a stand-in device. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {

        @RealObject
        private UsbDeviceConnection mConnection;

        @Implementation
        protected byte[] getRawDescriptors() {
            // The device descriptor: offsets 14, 15 and 16 give the string indexes 1, 2 and 3.
            byte[] descriptor = new byte[18];
            // bLength 18 and descriptor type 1 (device), the layout the USB standard gives the
            // device descriptor.
            descriptor[0] = 18;
            descriptor[1] = 1;
            descriptor[14] = 1;
            descriptor[15] = 2;
            descriptor[16] = 3;
            return descriptor;
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index,
                byte[] buffer, int length, int timeout) {
            // The device behind the real connection, read from its private mDevice field.
            UsbDevice device = ReflectionHelpers.getField(mConnection, "mDevice");
            String[] strings = {device.getManufacturerName(), device.getProductName(),
                    device.getSerialNumber()};
            // The low byte of value is the string index, 1, 2 or 3, as set in the device
            // descriptor.
            String text = strings[(value & 0xff) - 1];
            // Only GET_DESCRIPTOR (0x06) for a string descriptor (type 3 in the high byte) is
            // answered, and only when the string exists; -1 reports a failed transfer.
            if (request != 0x06 || (value >> 8) != 0x03 || text == null) {
                return -1;
            }
            byte[] utf16 = text.getBytes(StandardCharsets.UTF_16LE);
            // Example: "AAA1" is 8 bytes in UTF-16LE, so byte 0 is 10, byte 1 is the type 3, and
            // 10 is returned.
            buffer[0] = (byte) (utf16.length + 2);
            buffer[1] = 0x03;
            System.arraycopy(utf16, 0, buffer, 2, utf16.length);
            return utf16.length + 2;
        }
    }
}
