package com.alnolix.pclservice;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class IpThread extends Thread  {

    // Server socket
    private ServerSocket mmIpServerSocket;
    // The accepted local client socket
    private Socket mmIpSocket;
    private InputStream mmIpInStream;
    private OutputStream mmIpOutStream;
    /**
     * Volatile because cancel() clears it from another thread.
     */
    private volatile boolean mmIpRunning;
    private final BluetoothService bluetoothService;

    public IpThread(BluetoothService service) {
        bluetoothService = service;
        mmIpServerSocket = null;
        mmIpSocket = null;
        mmIpInStream = null;
        mmIpOutStream = null;
    }

    public void run() {
        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: Started");
        try {
            mmIpServerSocket = new ServerSocket();
            // Address reuse lets a new thread bind the port again right after a previous server
            // socket on it was closed.
            mmIpServerSocket.setReuseAddress(true);
            mmIpServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PclService.BRIDGE_PORT));
        } catch (IOException e) {
            PclService.PclLog.w("PCLSERVICELIB_2.3.00", "IpThread: new ServerSocket failed");
            clean();
            // Counted down on failure too, so the thread waiting on the latch is not blocked
            // forever.
            bluetoothService.mLatch.countDown();
            return;
        }

        bluetoothService.mLatch.countDown();
        mmIpRunning = true;

        while (mmIpRunning) {
            byte[] buffer = new byte[8192];

            // first make sure the socket is connected
            if ((mmIpSocket == null) && (mmIpServerSocket != null)) {

                try {
                    mmIpSocket = mmIpServerSocket.accept();
                } catch (IOException  e) {
                    e.printStackTrace();
                    try {
                        // After cancel() closes the server socket, accept throws; the interrupt
                        // flag set by cancel() makes this sleep throw at once, which ends the
                        // loop.
                        sleep(1000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();

                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: Interrupted");
                    break;
                    }
                }
                if (mmIpSocket != null) {
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: Connection accepted");
                    try {
                        mmIpInStream = mmIpSocket.getInputStream();
                        mmIpOutStream = mmIpSocket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Stays null while no client is connected, so no read is attempted.
            if (mmIpInStream != null) {
                int bytes = 0;
                try {
                    bytes = mmIpInStream.read(buffer);
                    // End of stream and read errors both close the client and send 4920 so the
                    // handler learns of the disconnect.
                    if (bytes == -1) {
                        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: End of stream");
                        closeIpStreams();
                        Message msg = bluetoothService.mUpdateHandler.obtainMessage(4920);
                        bluetoothService.mUpdateHandler.dispatchMessage(msg);
                        continue;
                    }
                    // Pass the received bytes to the handler
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(4919, bytes, -1, buffer);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: IOException(read)");
                    closeIpStreams();
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(4920);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                }
            }
        }
        // Closes whatever sockets remain, whether the loop ended through cancel() or an interrupt.
        clean();
        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: Ended");
    }
    private void clean() {
        PclService.PclLog.d("PCLSERVICELIB_2.3.00", String.format("IpThread: clean"));
        if (mmIpSocket != null) {
            try {
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }
        if (mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpServerSocket = null;
        }
    }
    // Sends data to the local client
    public void write(byte[] bytes, int length) {
        // Shares the lock with closeIpStreams so a send never overlaps the close; with no client
        // connected, the data is dropped.
        synchronized (BluetoothService.mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.write(bytes, 0, length);
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: write IOException");
                }
            }
        }
    }
    public void cancel() {
        // Closing the server socket unblocks accept, closing the input unblocks read, and
        // interrupt wakes the sleep; clean() at the end of run() releases the rest.
        mmIpRunning = false;
        if (mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mmIpInStream != null) {
            try {
                mmIpInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        interrupt();
    }
    private void closeIpStreams() {
        if (mmIpInStream != null) {
            try {
                mmIpInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpInStream = null;
        }
        synchronized (BluetoothService.mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmIpOutStream = null;
            }
        }
        if (mmIpSocket != null) {
            try {
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }
    }
}
