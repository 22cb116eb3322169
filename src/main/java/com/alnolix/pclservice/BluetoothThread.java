/*
 * Keeps a Bluetooth RFCOMM link to a configured remote device open on its own thread and relays
 * the bytes it receives. run() waits for an address from the service and connects through
 * connect(), which picks an insecure or a secure socket according to a connect mode kept in shared
 * preferences. Once connected, it starts the IP threads through manageConnectedSocket() and passes
 * each chunk it reads to the service's update handler. When the stream ends, it tears down the
 * streams and the IP threads and reconnects, backing off after failed connects. write(),
 * closeBtStreams() and closeBtSocket() share the service's socket lock so a send never overlaps a
 * close, and cancel() stops the thread from another thread.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

class BluetoothThread extends Thread {
    private final BluetoothService bluetoothService;
    private BluetoothDevice mmBtDevice;
    private BluetoothSocket mmBtSocket;
    private InputStream mmBtInStream;
    private OutputStream mmBtOutStream;
    /**
     * Starts true so closeBtSocket does nothing before any socket exists; it is set false when a
     * socket is created and true once that socket is closed, so each socket is closed at most
     * once.
     */
    private boolean mmBtSocketClosed = true;
    /**
     * Volatile because cancel() clears it from another thread while run() polls it.
     */
    private volatile boolean mmBtRunning;
    /**
     * Counts consecutive failed connects, capped at 3; run() uses it to set the retry delay.
     */
    private int mmBtConnectionErrors;
    /**
     * Selects the socket kinds connect() tries: 0 tries the insecure socket and then the secure
     * one, 1 tries only the insecure one, and 2 tries only the secure one. It is loaded from
     * preferences when run() starts and saved after the first success in mode 0.
     */
    int mmConnectMode = 0;

    BluetoothThread(BluetoothService service) {
        bluetoothService = service;
    }

    private void manageConnectedSocket() {
        // The latch is created before either thread starts, so no countDown lands on an older
        // latch. Its count of 2 matches the two threads started below, and await blocks this
        // thread until both have counted down. IpThread counts down once whether its bind succeeds
        // or fails.
        bluetoothService.mLatch = new CountDownLatch(2 );
        // Start the thread to manage the connection and perform transmissions
        bluetoothService.mIpThread = new IpThread(bluetoothService);
        bluetoothService.mIpThread.start();

        bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();

        try {
            // If this wait is interrupted, the stack trace is printed and the method goes on as
            // though the threads were ready.
            bluetoothService.mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "manageConnectedSocket Threads running");
    }

    private void manageDisconnectedSocket() {
        // Only live threads are cancelled; before the first connect, both fields may still be
        // null.
        if ((bluetoothService.mIpTxThread != null) && bluetoothService.mIpTxThread.isAlive()) {
            bluetoothService.mIpTxThread.cancel();
        }
        if ((bluetoothService.mIpThread != null) && bluetoothService.mIpThread.isAlive()) {
            bluetoothService.mIpThread.cancel();
        }
    }

    /**
     * commit() writes synchronously, so the mode is stored before the next connect attempt; its
     * boolean result is not checked.
     */
    private void writeConnectMode(int connectMode) {
        SharedPreferences.Editor editor =
                bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE).edit();
        editor.putInt("ConnectMode", connectMode);
        editor.commit();

    }

    private int readConnectMode() {
        SharedPreferences preferences =
                bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        // Defaults to 0, the try-both mode, when no mode has been stored yet.
        return preferences.getInt("ConnectMode", 0);
    }

    private boolean connect() {
        // Get a BluetoothSocket for a connection with the given BluetoothDevice

        bluetoothService.mBtConnected = false;
        // Example: with a stored mode of 0, the insecure socket is tried first. If its connect
        // throws, the block below waits a second and tries the secure socket, and whichever
        // succeeds is saved as 1 or 2 so later runs skip the other kind.
        if (mmConnectMode != 2) {
            try {
                // The insecure socket is obtained through reflection. If finding or invoking the
                // method fails, the saved mode drops back to 0 so both kinds are tried next time.
                Method m = mmBtDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                try {
                    mmBtSocket = (BluetoothSocket) m.invoke(mmBtDevice, 7);
                    mmBtSocketClosed = false;
                } catch (Exception e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Failed to create socket(1)");
                    e.printStackTrace();
                    if (mmConnectMode != 0) {
                        mmConnectMode = 0;
                        writeConnectMode(mmConnectMode);
                    }
                }
            } catch (Exception e) {
                PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Failed to get method(1)");
                e.printStackTrace();
                if (mmConnectMode != 0) {
                    mmConnectMode = 0;
                    writeConnectMode(mmConnectMode);
                }
            }

            if (mmBtSocket != null) {
                PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Trying to connect(1)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if (mmConnectMode == 0) {
                        mmConnectMode = 1;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Connection failed(1)");
                    // Closing here marks the socket closed, so a later teardown does not close it
                    // again.
                    closeBtSocket();
                }
            }
        }

        // Runs in mode 2, or in mode 0 when the insecure attempt did not connect; mode 1 never
        // falls back to the secure socket.
        if ((mmConnectMode != 1) && !bluetoothService.mBtConnected) {
            try {
                // Waits one second between the two attempts. An interrupt restores the interrupt
                // flag and reports failure, so run()'s backoff sleep throws at once and the thread
                // ends.
                sleep(1000);
            } catch (InterruptedException consumed) {
                Thread.currentThread().interrupt();
                PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Interrupted");
                return false;
            }
            try {
                mmBtSocketClosed = false;
                mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Failed to create socket(2)");
            }

            if (mmBtSocket != null) {
                PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Trying to connect(2)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if (mmConnectMode == 0) {
                        mmConnectMode = 2;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Connection failed(2)");
                    closeBtSocket();
                }
            }
        }

        if (bluetoothService.mBtConnected) {
            PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Connection succeeded");
        }

        // run() uses this result to choose between backing off and starting the relay.
        return bluetoothService.mBtConnected;

    }

    public void run() {
        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Started");
        int bytes;

        // Discovery is cancelled first because an ongoing discovery scan is known to slow
        // Bluetooth connections.
        bluetoothService.mBtAdapter.cancelDiscovery();
        mmBtRunning = true;
        // The mode saved by an earlier run decides which socket kinds connect() tries.
        mmConnectMode = readConnectMode();

        mmBtConnectionErrors = 0;

        while (mmBtRunning) {
            bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
            // Polls once a second until the service returns an address. An interrupt here is only
            // printed, and mmBtRunning is checked on each pass so cancel() can end the wait.
            while (bluetoothService.mBtRemoteAddress == null) {
                PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: No terminal configured!");

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!mmBtRunning) {
                    break;
                }
                bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
            }

            if (!mmBtRunning) {
                break;
            }

            mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);

            if (!connect()) {
                try {
                    // Backs off for 2^errors seconds with errors capped at 3, so consecutive
                    // failures wait 1, 2, 4, 8, 8... seconds. An interrupt, as from cancel(), ends
                    // the thread.
                    sleep((long)(Math.pow(2, mmBtConnectionErrors) * 1000));
                } catch (InterruptedException consumed) {
                    Thread.currentThread().interrupt();
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Interrupted");
                    break;
                }
                if (mmBtConnectionErrors < 3) {
                    mmBtConnectionErrors++;
                }
                continue;
            }
            // A successful connect resets the next backoff to one second.
            mmBtConnectionErrors = 0;

            // cancel() may have run during connect(); in that case the IP threads are not started.
            if (mmBtRunning) {
                try {
                    // If this fails, a stream stays null; the read loop then treats a null input
                    // as end of stream and disconnects.
                    mmBtInStream = mmBtSocket.getInputStream();
                    mmBtOutStream = mmBtSocket.getOutputStream();
                } catch (IOException consumed) {
                }

                manageConnectedSocket();
            } else {
                PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Cancelled");
            }

            // closeBtStreams clears mBtConnected, so this loop ends after a disconnect and the
            // outer loop reconnects.
            while (mmBtRunning && bluetoothService.mBtConnected) {
                // A new buffer is used for each read because it goes to the handler as the message
                // object; reusing one could overwrite bytes the handler has kept.
                byte[] buffer = new byte[8192];
                bytes = -1;
                if (mmBtInStream != null) {
                    try {
                        bytes = mmBtInStream.read(buffer);
                    } catch (IOException consumed) {
                        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: read IOException (stream closed)");
                    }
                }
                // A read exception also lands here because bytes stays -1. The streams, socket and
                // IP threads are torn down, and after a 4 second pause the loop condition fails
                // and a reconnect begins.
                if (bytes == -1) {
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: read returns -1 (end stream)");
                    closeBtStreams();
                    manageDisconnectedSocket();
                    try {
                        sleep(4000);
                    } catch (InterruptedException consumed) {
                        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: interrupted");
                    }
                    continue;
                }

                // dispatchMessage runs the handler synchronously on this thread, with the byte
                // count as arg1, so the next read waits until handling returns.
                Message msg = bluetoothService.mUpdateHandler.obtainMessage(4944, bytes, -1, buffer);
                bluetoothService.mUpdateHandler.dispatchMessage(msg);
            }
        }

        // Reached after cancel() or an interrupt; it repeats the teardown so the link and the IP
        // threads are down when the thread ends.
        closeBtStreams();
        manageDisconnectedSocket();
        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Ended");
    }
    /* Sends data to the remote device */
    public void write(byte[] bytes, int length) {
        // Holds the lock shared with the close methods so a send never runs while the stream is
        // being closed. After a close the stream is null and data is dropped without error.
        synchronized (BluetoothService.mBtSocketLock) {
            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.write(bytes, 0, length);
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: write IOException (stream closed)");
                }
            }
        }
    }
    /* Shuts down the connection */
    void cancel() {
        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Cancelling...");
        // Clearing the flag stops both loops in run(); closing the streams unblocks a pending
        // read, and interrupt wakes any sleep.
        mmBtRunning = false;
        closeBtStreams();
        interrupt();
    }
    private void closeBtStreams() {
        closeInStream();
        synchronized (BluetoothService.mBtSocketLock) {
            // The output stream is nulled under the lock so write() drops later data instead of
            // using a closed stream.
            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmBtOutStream = null;
            }
        }
        closeBtSocket();
        // Clearing this flag ends the read loop in run().
        bluetoothService.mBtConnected = false;
    }
    public void closeInStream() {
        synchronized (BluetoothService.mBtSocketLock) {
            if (mmBtInStream != null) {
                try {
                    mmBtInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private static void cleanClose( BluetoothSocket extraSocket)  {
        if (extraSocket == null) {
            return;
        }

        // On API 17 and later, the socket's internals are closed through reflection first; any
        // error there is logged and the normal close still runs.
        if ( Build.VERSION.SDK_INT >= 17 /*Build.VERSION_CODES.JELLY_BEAN_MR1*/  ) {
            try {
                BluetoothThread.cleanCloseFix(extraSocket);
            } catch (Exception e) {
                PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception during BluetoothSocket close bug fix: " + e.toString() );
            }
        }

        try {
            extraSocket.close();
        } catch (Exception e) {
            PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception during BluetoothSocket close: " + e.toString() );
        }
    }
    /**
     * Reads the socket's private mSocket and mPfd fields through reflection, shuts down and closes
     * each one, and sets its field to null, all while holding the socket's monitor. If a field
     * lookup fails, its value stays null and that step is skipped. An IOException from a shutdown
     * or close skips the rest and reaches cleanClose, which logs it.
     */
    private static void cleanCloseFix( BluetoothSocket socket ) throws IOException {

        synchronized( socket ) {


            // BT sockets have a mSocket member, which is the underlying socket,
            // and a mPfd member, which is its file descriptor.
            // Both are read through reflection, closed and then nulled out.

            LocalSocket mSocket = null;
            Field socketField = null;
            ParcelFileDescriptor mPfd = null;
            Field pfdField = null;

            try {
                socketField = socket.getClass().getDeclaredField("mSocket");
                socketField.setAccessible(true);
                mSocket = (LocalSocket) socketField.get( socket );
            } catch (Exception e) {
                PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception getting mSocket in cleanCloseFix(): " + e.toString() );
            }

            if( mSocket != null ) {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
                try {
                    socketField.set( socket, null ); // socket.mSocket = null;
                } catch (Exception e) {
                    PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception setting mSocket = null in cleanCloseFix(): " + e.toString() );
                }
            }

            try {
                pfdField = socket.getClass().getDeclaredField("mPfd");
                pfdField.setAccessible(true);
                mPfd = (ParcelFileDescriptor) pfdField.get( socket );
            } catch (Exception e) {
                PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception getting mPfd in cleanCloseFix(): " + e.toString() );
            }
            if( mPfd != null ) {
                mPfd.close();
                try {
                    pfdField.set( socket, null ); // socket.mPfd = null;
                } catch (Exception e) {
                    PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception setting mPfd = null in cleanCloseFix(): " + e.toString() );
                }
            }
        }

    }
    private void closeBtSocket() {
        synchronized (BluetoothService.mBtSocketLock) {
            if (mmBtSocket != null) {
                // The flag keeps a socket from being closed twice when a failed connect and a
                // later teardown both reach this point.
                if (!mmBtSocketClosed) {
                    BluetoothThread.cleanClose(mmBtSocket);
                    mmBtSocketClosed = true;
                }
            }
        }
    }
}
