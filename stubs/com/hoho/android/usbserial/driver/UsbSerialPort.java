/*
 * Stand-in for the USB serial library's port (com.hoho.android.usbserial), which is not served
 * here. Only what UsbThread and PclUtilities use: a serial port over one interface of a USB device,
 * reading and writing through that interface's bulk IN and bulk OUT endpoints.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    private final UsbDevice mDevice;
    private final UsbInterface mInterface;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;

    public UsbSerialPort(UsbDevice device, UsbInterface usbInterface) {
        mDevice = device;
        mInterface = usbInterface;
    }

    /** Claims the interface on the opened device and finds its bulk endpoints. */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (mConnection != null) {
            throw new IOException("Already open");
        }
        if (!connection.claimInterface(mInterface, true)) {
            throw new IOException("Could not claim interface " + mInterface.getId() + " of " + mDevice.getDeviceName());
        }
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = mInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = endpoint;
                } else {
                    mWriteEndpoint = endpoint;
                }
            }
        }
        if (mReadEndpoint == null || mWriteEndpoint == null) {
            connection.releaseInterface(mInterface);
            throw new IOException("No bulk endpoints on " + mDevice.getDeviceName());
        }
        mConnection = connection;
    }

    /** Reads what arrived within timeout ms into dest; 0 when nothing did. */
    public int read(byte[] dest, int timeout) throws IOException {
        if (mConnection == null) {
            throw new IOException("Port not open");
        }
        int count = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeout);
        return Math.max(count, 0);
    }

    /** Writes src, waiting at most timeout ms; returns how many bytes went out. */
    public int write(byte[] src, int timeout) throws IOException {
        if (mConnection == null) {
            throw new IOException("Port not open");
        }
        int count = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeout);
        if (count < 0) {
            throw new IOException("Write failed (" + count + ")");
        }
        return count;
    }

    public void close() throws IOException {
        if (mConnection == null) {
            throw new IOException("Already closed");
        }
        mConnection.releaseInterface(mInterface);
        mConnection = null;
    }
}
