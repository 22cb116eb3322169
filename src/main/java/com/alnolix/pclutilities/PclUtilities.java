package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.ArrayList;
import java.util.Set;

/**
 * The companions (terminals) the bridge can use: the paired Bluetooth devices and the plugged USB
 * devices that offer a serial port (a bulk IN and a bulk OUT endpoint on one interface). One of
 * them is activated: its Bluetooth address, or its name for a USB one, is kept in the library's
 * preferences, where BluetoothService finds it.
 */
public class PclUtilities {
    private static final String PREFERENCE_FILE = "com.alnolix.pclservicelib.PREFERENCE_FILE";
    private static final String ACTIVATED_COMPANION = "ActivatedCompanion";

    private final Context mContext;
    private final UsbManager mUsbManager;

    public PclUtilities(Context context) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    /** The paired Bluetooth devices. */
    public Set<BluetoothDevice> getPairedCompanions() {
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    }

    /** The plugged USB devices. */
    public ArrayList<UsbDevice> getUsbDevices() {
        return new ArrayList<>(mUsbManager.getDeviceList().values());
    }

    /** The plugged USB devices that are companions. */
    public ArrayList<UsbCompanion> getUsbCompanions() {
        ArrayList<UsbCompanion> companions = new ArrayList<>();
        for (UsbDevice device : getUsbDevices()) {
            UsbCompanion companion = getUsbCompanion(device);
            if (companion != null) {
                companions.add(companion);
            }
        }
        return companions;
    }

    /** The companion of that USB device, or null when it has no serial port. */
    public UsbCompanion getUsbCompanion(UsbDevice device) {
        if (getSerialInterface(device) == null) {
            return null;
        }
        return new UsbCompanion(device);
    }

    /** A serial port over the device's bulk endpoints, or null when it has none. */
    public UsbSerialPort getUsbSerialPort(UsbDevice device) {
        UsbInterface usbInterface = getSerialInterface(device);
        if (usbInterface == null) {
            return null;
        }
        return new UsbSerialPort(device, usbInterface);
    }

    /** The activated companion: a Bluetooth address or a USB companion's name; null when none. */
    public String getActivatedCompanion() {
        return mContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).getString(ACTIVATED_COMPANION, null);
    }

    public void activateCompanion(String companion) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(ACTIVATED_COMPANION, companion);
        editor.commit();
    }

    private static UsbInterface getSerialInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            boolean in = false;
            boolean out = false;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = true;
                    } else {
                        out = true;
                    }
                }
            }
            if (in && out) {
                return usbInterface;
            }
        }
        return null;
    }

    public class UsbCompanion {
        private final UsbDevice mUsbDevice;

        UsbCompanion(UsbDevice usbDevice) {
            mUsbDevice = usbDevice;
        }

        public UsbDevice getUsbDevice() {
            return mUsbDevice;
        }

        /** The product name, or the device name when the product has none. */
        public String getName() {
            String name = mUsbDevice.getProductName();
            return name != null ? name : mUsbDevice.getDeviceName();
        }

        public boolean isActivated() {
            return getName().equals(getActivatedCompanion());
        }
    }
}
