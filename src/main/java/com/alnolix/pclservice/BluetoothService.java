package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnolix.pclutilities.PclUtilities;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The bridge between the local client (PclService, on 127.0.0.1:5184 through IpThread) and the
 * activated companion: UsbThread when the activated companion is a USB one, BluetoothThread
 * otherwise. Started by Connection.startPclService and stopped by stopPclService.
 * Once the companion is connected and both IpThread and IpTxThread have started (IpThread even when
 * it can't bind the local port) it says so with a local broadcast ACTION_STATE whose EXTRA_STATE is
 * "CONNECTED", and "DISCONNECTED" when it goes down.
 */
public class BluetoothService extends Service {
    private static final String TAG = "PCLSERVICELIB_2.3.00";

    public static final String ACTION_STATE = "com.alnolix.pclservice.STATE";
    public static final String EXTRA_STATE = "state";

    /** Serial Port Profile. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final Object mIpOutStreamLock = new Object();
    static final Object mBtSocketLock = new Object();

    /** Counted down by IpThread (bound or not) and IpTxThread once started. */
    CountDownLatch mLatch;
    IpThread mIpThread;
    IpTxThread mIpTxThread;
    /** Chunks read from the terminal, waiting for IpTxThread. */
    final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<>();

    BluetoothAdapter mBtAdapter;
    String mBtRemoteAddress;
    boolean mBtConnected;
    PclUtilities mPclUtil;

    private BluetoothThread mBtThread;
    private UsbThread mUsbThread;

    /** Called synchronously (dispatchMessage) on the thread that read the data. */
    final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4919:
                    // From the local client, to the terminal
                    if (mBtThread != null) {
                        mBtThread.write((byte[]) msg.obj, msg.arg1);
                    }
                    if (mUsbThread != null) {
                        mUsbThread.write((byte[]) msg.obj, msg.arg1);
                    }
                    break;
                case 4920:
                    PclService.PclLog.d(TAG, "BluetoothService: local client left");
                    break;
                case 4944:
                    // From the terminal, to the local client
                    IpTxQueue.add(Arrays.copyOf((byte[]) msg.obj, msg.arg1));
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPclUtil = new PclUtilities(this);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        String activated = mPclUtil.getActivatedCompanion();
        if (activated != null && !BluetoothAdapter.checkBluetoothAddress(activated)) {
            mUsbThread = new UsbThread(this);
            mUsbThread.start();
        } else {
            mBtThread = new BluetoothThread(this);
            mBtThread.start();
        }
    }

    @Override
    public void onDestroy() {
        if (mBtThread != null) {
            mBtThread.cancel();
        }
        if (mUsbThread != null) {
            mUsbThread.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The activated companion when it is a Bluetooth one, else null. */
    String getBluetoothAddress() {
        String activated = mPclUtil.getActivatedCompanion();
        if (activated != null && BluetoothAdapter.checkBluetoothAddress(activated)) {
            return activated;
        }
        return null;
    }

    private void sendState(String state) {
        PclService.PclLog.i(TAG, "BluetoothService: " + state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATE).putExtra(EXTRA_STATE, state));
    }

    /**
     * Writes what the terminal sent to the local client, chunk by chunk. Lives as long as the
     * connection: the bridge is up from when it and IpThread run until it is cancelled.
     */
    class IpTxThread extends Thread {
        private final BlockingQueue<byte[]> mmQueue;
        private boolean mmRunning;

        IpTxThread(BlockingQueue<byte[]> queue) {
            mmQueue = queue;
        }

        public void run() {
            PclService.PclLog.d(TAG, "IpTxThread: Started");
            mmRunning = true;
            mmQueue.clear();
            mLatch.countDown();
            try {
                mLatch.await();
                sendState("CONNECTED");
                while (mmRunning) {
                    byte[] chunk = mmQueue.take();
                    mIpThread.write(chunk, chunk.length);
                }
            } catch (InterruptedException consumed) {
                PclService.PclLog.d(TAG, "IpTxThread: Interrupted");
            }
            sendState("DISCONNECTED");
            PclService.PclLog.d(TAG, "IpTxThread: Ended");
        }

        void cancel() {
            mmRunning = false;
            interrupt();
        }
    }
}
