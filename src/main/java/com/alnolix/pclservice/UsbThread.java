/*
 * Waits until the utilities report an activated companion whose USB device is attached with
 * permission already granted, then opens that device as a serial port. Once the port is open, it
 * starts the IP receive and transmit threads and reads the port in 8192-byte chunks, dispatching
 * each non-empty read to the service's update handler. Other threads send data through write(),
 * which holds mUsbSerialPortLock, the same lock closeUsbSerialPort() takes before touching the
 * port. A receiver registered in the constructor follows attach and detach broadcasts and tears
 * the session down when the companion's device is unplugged. cancel() clears the running flag and
 * closes the port, after which run() stops the IP threads and unregisters the receiver.
 */
package com.alnolix.pclservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Message;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclservice.PclService.PclLog;
import com.alnolix.pclutilities.PclUtilities.UsbCompanion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * This thread runs during a connection with a remote device. It handles all incoming and outgoing
 * transmissions.
 */
class UsbThread extends Thread {
    private static final String TAG = "PCLSERVICELIB_2.3.00";

    /**
     * Action of the permission reply broadcast; the receiver matches it to wake any thread waiting
     * on mSyncObject.
     */
    private static final String ACTION_USB_PERMISSION = "com.alnolix.pclservice.USB_PERMISSION";

    /**
     * Static, so every UsbThread instance shares the same lock; write() and closeUsbSerialPort()
     * both hold it while using mUsbSerialPort.
     */
    static final Object mUsbSerialPortLock = new Object();

    private final BluetoothService bluetoothService;

    private UsbManager mUsbManager = null;
    /**
     * Companion of the current session: connect() sets it, an attach broadcast fills it only while
     * it is null, and a detach of its device clears it.
     */
    private UsbCompanion mUsbCompanion = null;
    /**
     * Null when no port is held, since closeUsbSerialPort() nulls it under the lock; the read loop
     * copies it to a local so a concurrent close cannot null it between the check and the read.
     */
    private UsbSerialPort mUsbSerialPort;
    private UsbDeviceConnection mUsbDeviceConnection = null;

    /**
     * True only between a successful open in connect() and the next closeUsbSerialPort(); the read
     * loop in run() ends as soon as it turns false, including when the receiver thread closes the
     * port.
     */
    private volatile boolean mUsbConnected;

    /**
     * Cleared by cancel() from another thread; volatile so that each wait loop in run() sees the
     * change on its next test.
     */
    private volatile boolean mThreadRunning;
    private String mActivatedCompanion;

    /** Object notified when a USB permission request has been answered. */
    private Object mSyncObject = new Object();


    /**
     * Constructor. Prepares a new USB session.
     * @param service  The BluetoothService Handler
     */
    public UsbThread(
            BluetoothService service)
    {
        bluetoothService = service;
        // USB host calls need API level 12; on older systems mUsbManager stays null and no
        // receiver is registered.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            mUsbManager = (UsbManager)bluetoothService.getSystemService(Context.USB_SERVICE);
            if( mUsbManager != null) {
                PendingIntent.getBroadcast(bluetoothService, 0, new Intent(ACTION_USB_PERMISSION), 0);
                // A single receiver handles the permission reply, the system attach and detach
                // actions, and the package's own attach action.
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                filter.addAction("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED");
                bluetoothService.registerReceiver(mUsbReceiver, filter);
            }
        }
    }

    private void manageConnectedSocket()
   {
       // await() returns only after two countDown calls on this latch, so connection setup blocks
       // here until that happens; an interrupt just logs and carries on.
       bluetoothService.mLatch = new CountDownLatch(2);

       bluetoothService.mIpThread = new IpThread(bluetoothService);
       bluetoothService.mIpThread.start();

       bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
       bluetoothService.mIpTxThread.start();

       try
       {
           bluetoothService.mLatch.await();
       }
       catch (InterruptedException e)
       {
           e.printStackTrace();
       }
       PclService.PclLog.d(TAG, "UsbThread: manageConnectedSocket Threads running");
    }

    private void manageDisconnectedSocket()
    {

        // Stop IpTx
        if( bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive()) {
            bluetoothService.mIpTxThread.cancel();
        }
        // Stop Ip Thread
        if( bluetoothService.mIpThread != null  && bluetoothService.mIpThread.isAlive()) {
            bluetoothService.mIpThread.cancel();
        }
    }

    /**
     * Try to establish a serial connection with the activated USB device
     *
     * @return true if the serial port has been opened
     */
    private boolean connect()
    {
        // Each failure branch sets status to false and logs, and a device connection opened here
        // is closed again whenever the serial port cannot be obtained or opened.
        boolean status = true;
        mUsbConnected = false;
        UsbDevice usbDevice = null;

        // Only the first activated companion is used; if none is activated, usbDevice stays null
        // and connect fails.
        for (UsbCompanion usbCompanion : bluetoothService.mPclUtil.getUsbCompanions())
        {
            if (usbCompanion.isActivated())
            {
                usbDevice = usbCompanion.getUsbDevice();
                mUsbCompanion = usbCompanion;
                break;
            }
        }
        // Sanity checks (check on connect disconnect state)
        if (usbDevice != null)
        {
            PclLog.d(TAG, "UsbThread: connect to " + mUsbCompanion.getName());
            // Sanity check (check on connect permission)
            if(mUsbManager.hasPermission(usbDevice))
            {
                mUsbDeviceConnection = mUsbManager.openDevice(usbDevice); 
                // Sanity check (check if OS is filtering not PCL devices)
                if(mUsbDeviceConnection != null)
                {
                    mUsbSerialPort = bluetoothService.mPclUtil.getUsbSerialPort(usbDevice);
                    if (mUsbSerialPort != null)
                    {
                        try
                        {
                            mUsbSerialPort.open(mUsbDeviceConnection);
                            mUsbConnected = true;
                        }
                        catch(IOException e)
                        {
                            mUsbDeviceConnection.close();
                            status = false;
                        }
                    }
                    else
                    {
                        mUsbDeviceConnection.close();
                        status = false;
                        PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
                    }
                }
                else
                {
                    status = false;
                    PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
                }
            }
            else
            {
                status = false;
                PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");
            }
        }
        else
        {
            status = false;
            PclLog.e(TAG, "UsbThread: connect device is null!");
        }

        return status;
    }

    /**
     * Waits for the activated companion to be plugged, connects to it and forwards
     * the received data to the update handler until cancelled.
     */
    public void run()
    {
        PclLog.d(TAG, "UsbThread: Started");

        mThreadRunning = true;
        while (mThreadRunning)
        {
            // Polls once a second until an activated companion is reported; an interrupt from
            // cancel() only cuts the sleep short, and the mThreadRunning test then ends the wait.
            do
            {
                mActivatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();
                if( mActivatedCompanion == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            while (mThreadRunning && mActivatedCompanion == null);
            if( !mThreadRunning ) break;
            PclLog.i(TAG, "UsbThread: Activated companion = " + mActivatedCompanion);

            boolean usbActivated = false;
            // Scans the attached devices each second. A device counts only if permission is
            // already held and it maps to an activated companion, and several matches just set the
            // same flag.
            do {
                ArrayList<UsbDevice> deviceList;
                // get a list of Usb device connected
                PclLog.w(TAG, "UsbThread: getUsbDevices");
                deviceList = bluetoothService.mPclUtil.getUsbDevices();
                for ( UsbDevice usbDevice :  deviceList) {
                    if (mUsbManager.hasPermission(usbDevice)) {
                        PclLog.w(TAG, "UsbThread: getUsbCompanion");
                        UsbCompanion usbCompanion;
                        usbCompanion = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
                        if (usbCompanion != null && usbCompanion.isActivated()) {
                            usbActivated = true;
                        }
                    }
                }

                if( !usbActivated ) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while(mThreadRunning && !usbActivated);

            if( !mThreadRunning ) break;
            PclLog.w(TAG, "UsbThread: Activated companion is plugged!");
            // A failed connect waits one second and restarts the outer loop from the companion
            // check; an interrupt during that wait ends the thread instead.
            if (!connect())
            {
                PclLog.e(TAG, "UsbThread: connect failed!");
                // try again in 1 second
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    PclLog.d(TAG, "UsbThread: Interrupted");
                    break;
                }
                continue;
            }
            if( mThreadRunning ) {
                manageConnectedSocket();
            }
            else {
                PclLog.d(TAG, "UsbThread: Cancelled");
            }
            int numBytesRead;
            // Device is connected
            while (mThreadRunning && mUsbConnected) {
                // Reset on every pass, so a missing port or a failed read dispatches nothing.
                numBytesRead = -1;
                // A new array is allocated for each read, and that same array travels in the
                // message as its obj.
                byte[] buffer = new byte[8192];

                int BUFFER_WAIT_TIME = 100;

                UsbSerialPort usbSerialPort = mUsbSerialPort;
                if( usbSerialPort != null) {

                    try {
                        // Blocks for at most 100 ms, so the loop rechecks mThreadRunning and
                        // mUsbConnected at least that often; a return of 0 just loops again.
                        numBytesRead = usbSerialPort.read(buffer, BUFFER_WAIT_TIME);
                    }
                    catch (IOException e) {
                        // closeUsbSerialPort() clears mUsbConnected, which ends this loop and
                        // sends run() back to waiting for an activated companion.
                        PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
                        closeUsbSerialPort();
                        manageDisconnectedSocket();
                    }
                }

                if (numBytesRead > 0) {
                    // arg1 carries the byte count and obj the buffer; dispatchMessage runs the
                    // handler on this thread rather than queuing the message, so reading resumes
                    // only after it returns.
                    Message message = bluetoothService.mUpdateHandler.obtainMessage(4944, numBytesRead, -1, buffer);
                    bluetoothService.mUpdateHandler.dispatchMessage(message);
                }
            }
            PclLog.w(TAG, "UsbThread: After Running && Connected");
        }

        // This cleanup runs however the outer loop ended, whether through cancel() or through an
        // interrupt while retrying a failed connect.
        closeUsbSerialPort();
        manageDisconnectedSocket();

        bluetoothService.unregisterReceiver(mUsbReceiver);

        PclLog.d(TAG, "UsbThread: Ended");
    }

    /**
     * Write to the connected USB serial port.
     *
     * @param buffer The bytes to write
     * @param bytes  The number of bytes to write
     */
    public void write(byte[] buffer, int bytes)
    {
        int BUFFER_WAIT_TIME = 100;

        // buffer must hold at least the given number of bytes, or the copy throws.
        byte[] myBuffer = new byte[bytes];

        for (int i = 0; i < bytes; i++)
        {
            myBuffer[i] = buffer[i];
        }

        synchronized(mUsbSerialPortLock)
        {
            int totalWritten = 0;

            // With no port held, the data is dropped.
            if (mUsbSerialPort != null)
            {
                // A write may accept only part of the array within 100 ms, so the unsent tail is
                // copied again and written until every byte is out; an IOException abandons the
                // rest after a warning.
                do
                {
                    try
                    {
                        byte[] remaining = Arrays.copyOfRange(myBuffer, totalWritten, bytes);
                        totalWritten += mUsbSerialPort.write(remaining, BUFFER_WAIT_TIME);
                    }
                    catch (IOException e)
                    {
                        PclService.PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
                        break;
                    }
                } while (totalWritten < bytes);
            }
        }
    }

    void cancel()
    {
        PclService.PclLog.d(TAG, "UsbThread: Cancelling...");
        // Clearing the flag first makes every loop in run() stop at its next check; closing the
        // port ends the read loop, and interrupt() wakes any one-second sleep.
        mThreadRunning = false;
        closeUsbSerialPort();
        this.interrupt();
    }

    /**
     * Closes the USB serial port and the device connection.
     */
    public void closeUsbSerialPort()
    {
        PclLog.w(TAG, "UsbThread: closeUsbSerialPort");
        synchronized(mUsbSerialPortLock) {
            if (mUsbSerialPort != null) {
                try {
                    mUsbSerialPort.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mUsbSerialPort = null;
            }
        }
        // The connection is closed outside the lock, and the field keeps its reference afterwards.
        if (mUsbDeviceConnection != null)
        {
            mUsbDeviceConnection.close();
        }
        mUsbConnected = false;
    }

    //**********************************************************************************************
    //                           BroadcastReceiver part
    //**********************************************************************************************

    /**
     *  This broadcast receiver is used to notify mSyncObject when a USB permission request has been answered
     *  and also to handle plug or unplug of a USB device
     *
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The permission reply only logs and wakes any thread waiting on mSyncObject; run()
            // and connect() read the grant itself through hasPermission.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        PclLog.i(TAG, "UsbThread: Permission granted for device\n" + device);
                    }
                    else {
                        PclLog.w(TAG, "UsbThread: Permission refused for device\n" + device);
                    }
                    synchronized (mSyncObject) {
                        mSyncObject.notify();
                    }
                }
            }
            else if ("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED".equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {
                        PclLog.i(TAG, "UsbThread: Device attached\n" + device);
                        if( mUsbCompanion == null) {
                            mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(device);
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {
                        PclLog.i(TAG, "UsbThread: Device attached\n" + device);
                        if( mUsbCompanion == null) {
                            mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(device);
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null){
                        PclLog.w(TAG, "UsbThread: Device detached\n" + device);
                        // Only the current companion's device triggers teardown; closing the port
                        // makes the read loop in run() exit because mUsbConnected turns false.
                        if(mUsbCompanion != null && device.equals(mUsbCompanion.getUsbDevice())){
                            closeUsbSerialPort();
                            manageDisconnectedSocket();
                            // Cleared so the next attach broadcast or connect() can set a
                            // companion again.
                            mUsbCompanion = null;
                        }
                    }
                }
            }
        }
    };
}
