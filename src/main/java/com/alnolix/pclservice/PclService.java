package com.alnolix.pclservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Bound service (local binder) through which the screens talk to the terminal. It is the local
 * client of BluetoothService's bridge (IpThread on 127.0.0.1:5184), which carries its bytes to
 * the companion over Bluetooth or USB and the companion's bytes back.
 *
 * Wire format between this service and the terminal, one exchange per connection to the bridge,
 * ASCII text, fields separated by '|', each message ending with '\n':
 *
 *   request  (to the terminal):   operation|amount|currency|termNum|appNumber|inBuffer\n
 *       operation  "C" purchase, "J" void
 *       amount     12 digits, in the currency's minor units, e.g. 000000001500
 *       currency   ISO 4217 numeric code, e.g. 952
 *       termNum    terminal number, e.g. 58
 *       appNumber  application number, e.g. 123
 *       inBuffer   the in-buffer bytes as they are (inBufferSize of them): merchant id (15 chars,
 *                  right-aligned), terminal id (15 chars, right-aligned), then the reference of the
 *                  transaction to void (12 chars, right-aligned) or the local config version
 *                  (Utilities.FormatMerIdTermIdRnn)
 *
 *   answer   (from the terminal):  c3Error|outBuffer\n
 *       c3Error    "0000" approved, any other 4-character code refused
 *       outBuffer  bytes for the out-buffer: the reference (rrn) of the approved transaction,
 *                  empty when refused
 *
 *   e.g. (· for a space)
 *     request  C|000000001500|952|58|123|··········M0001············T01··············3\n
 *     answer   0000|000000000042\n
 *
 * Without a bridge, or without an answer within ANSWER_TIMEOUT, the transaction fails with C3 error
 * NO_ANSWER.
 */
public class PclService extends Service {
    private static final String TAG = "PCLSERVICELIB_2.3.00";

    static final int BRIDGE_PORT = 5184;
    private static final int CONNECT_TIMEOUT = 5000;
    /** Leaves the card holder time to use the terminal. */
    private static final int ANSWER_TIMEOUT = 120000;
    static final String NO_ANSWER = "9999";

    public class LocalBinder extends Binder {
        public PclService getService() {
            return PclService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private boolean mCompanionConnected;

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCompanionConnected = "CONNECTED".equals(intent.getStringExtra(BluetoothService.EXTRA_STATE));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(mStateReceiver, new IntentFilter(BluetoothService.ACTION_STATE));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean isCompanionConnected() {
        return mCompanionConnected;
    }

    /** Logs the local bridge a screen asks for (port, ssl). */
    public void addDynamicBridgeLocal(int port, int ssl) {
        PclLog.d(TAG, "addDynamicBridgeLocal " + port + " " + ssl);
    }

    /**
     * Runs the transaction on the terminal, blocking until it answers: fills transOut's C3 error
     * and the out-buffer (outBufferSize[0] bytes). Returns false when the exchange could not be
     * completed (C3 error NO_ANSWER).
     */
    public boolean doTransactionEx(TransactionIn transIn, TransactionOut transOut, int appNumber,
                                   byte[] inBuffer, long inBufferSize, byte[] outBuffer, long[] outBufferSize) {
        String header = transIn.getOperation() + "|" + transIn.getAmount() + "|" + transIn.getCurrencyCode() + "|"
                + transIn.getTermNum() + "|" + appNumber + "|";

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", BRIDGE_PORT), CONNECT_TIMEOUT);
            socket.setSoTimeout(ANSWER_TIMEOUT);

            OutputStream out = socket.getOutputStream();
            out.write(header.getBytes(StandardCharsets.US_ASCII));
            out.write(inBuffer, 0, (int) inBufferSize);
            out.write('\n');
            out.flush();

            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n') {
                answer.write(b);
            }
            if (b == -1) {
                throw new IOException("Bridge closed before the answer");
            }

            byte[] bytes = answer.toByteArray();
            int separator = 0;
            while (separator < bytes.length && bytes[separator] != '|') {
                separator++;
            }
            transOut.setC3Error(new String(bytes, 0, separator, StandardCharsets.US_ASCII));
            int length = Math.max(0, Math.min(bytes.length - separator - 1, outBuffer.length));
            System.arraycopy(bytes, separator + 1, outBuffer, 0, length);
            outBufferSize[0] = length;
            PclLog.d(TAG, "doTransactionEx " + transIn.getOperation() + ": " + transOut.getC3Error());
            return true;
        } catch (IOException e) {
            PclLog.w(TAG, "doTransactionEx failed: " + e);
            transOut.setC3Error(NO_ANSWER);
            outBufferSize[0] = 0;
            return false;
        }
    }

    public static class PclLog {
        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        public static void i(String tag, String msg) {
            Log.i(tag, msg);
        }

        public static void w(String tag, String msg) {
            Log.w(tag, msg);
        }

        public static void e(String tag, String msg) {
            Log.e(tag, msg);
        }
    }
}
