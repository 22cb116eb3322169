/*
 * Stand-in for the card terminal (the "companion" the app pairs over Bluetooth), which can't be had
 * here. pair() makes it a bonded device of Robolectric's Bluetooth adapter and answers, on its own
 * thread, over the socket that Robolectric hands out for the Serial Port Profile
 * (BluetoothDevice.createRfcommSocketToServiceRecord), the one the app's BluetoothThread connects:
 * it reads PclService's requests and answers them by rule (wire format at the top of PclService).
 *   - purchase "C" of a positive amount, with a merchant and terminal id in the in-buffer: approved
 *     ("0000", the new rrn in the out-buffer) and recorded at the merchant API stand-in;
 *   - void "J": approved only if the merchant API stand-in has a not yet voided purchase of that
 *     merchant with the rrn of the in-buffer and that amount, and then recorded;
 *   - anything else: refused (REFUSED).
 * Robolectric's adapter is not enabled, so the thread's first try (a socket on channel 7, which
 * needs an enabled adapter) fails and it connects through the service record.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Terminal implements Runnable {

    public static final String NAME = "Terminal 0001";
    public static final String ADDRESS = "02:00:00:00:00:01";
    public static final String APPROVED = "0000";
    public static final String REFUSED = "0005";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The socket answered by the running terminal (Robolectric hands out a new one per test). */
    private static BluetoothSocket served;

    private final MerchantApiServer api;
    private final InputStream fromApp;
    private final OutputStream toApp;

    private Terminal(MerchantApiServer api, InputStream fromApp, OutputStream toApp) {
        this.api = api;
        this.fromApp = fromApp;
        this.toApp = toApp;
    }

    /**
     * Pairs the terminal with the default Bluetooth adapter (bonded, named NAME, at ADDRESS) and
     * starts answering; approved transactions are recorded at the merchant API stand-in (started if
     * it is not yet). Call it under Robolectric, before the app lists or connects the companions.
     */
    public static synchronized BluetoothDevice pair() throws IOException {
        MerchantApiServer api = MerchantApiServer.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);

        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        if (socket != served) {
            served = socket;
            ShadowBluetoothSocket shadowSocket = shadowOf(socket);
            Thread thread = new Thread(new Terminal(api, shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder()), "Terminal");
            thread.setDaemon(true);
            thread.start();
        }
        return device;
    }

    @Override
    public void run() {
        try {
            String request;
            while ((request = readLine()) != null) {
                String answer = answer(request);
                toApp.write((answer + "\n").getBytes(StandardCharsets.ISO_8859_1));
                toApp.flush();
            }
        } catch (IOException e) {
            // The app closed the connection.
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = fromApp.read()) != '\n') {
            if (b == -1) {
                return null;
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** operation|amount|currency|termNum|appNumber|inBuffer -> c3Error|outBuffer */
    String answer(String request) {
        String[] fields = request.split("\\|", 6);
        if (fields.length != 6 || fields[5].length() < 30) {
            return REFUSED + "|";
        }
        long amount;
        try {
            amount = Long.parseLong(fields[1]);
        } catch (NumberFormatException e) {
            return REFUSED + "|";
        }
        String currency = fields[2];
        String merchantId = fields[5].substring(0, 15).trim();
        String terminalId = fields[5].substring(15, 30).trim();
        String reference = fields[5].substring(30).trim();
        if (merchantId.isEmpty() || terminalId.isEmpty()) {
            return REFUSED + "|";
        }

        if (fields[0].equals("C") && amount > 0) {
            return APPROVED + "|" + api.recordPurchase(merchantId, terminalId, amount, currency);
        }
        if (fields[0].equals("J") && api.recordVoid(merchantId, terminalId, reference, amount, currency)) {
            return APPROVED + "|" + reference;
        }
        return REFUSED + "|";
    }
}
