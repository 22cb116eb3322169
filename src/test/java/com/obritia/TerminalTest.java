package com.obritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.alnolix.pclservice.BluetoothService;
import com.obritia.view.activities.Annulation1;
import com.obritia.view.activities.Annulation2;
import com.obritia.view.activities.Connection;
import com.obritia.view.activities.Main;
import com.obritia.view.activities.Purchase;
import com.obritia.view.activities.SendReceipt;
import com.obritia.view.activities.mPOS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import standin.Terminal;

/**
 * Terminal flows through the screens, with the terminal stand-in paired: connecting it, paying and
 * voiding on it.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {

    private static final String CASHIER = "awa.diop@teranga.example", CASHIER_PASSWORD = "Awa-2024!";

    /** The running bridge service, which Robolectric does not start by itself. */
    private ServiceController<BluetoothService> bridge;

    @Before
    public void pairTerminal() throws IOException {
        Screens.api();
        Terminal.pair();
    }

    @After
    public void stopBridge() {
        // Destroying the bridge first is what lets it give up the port that the wait below checks.
        if (bridge != null) bridge.destroy();
        // The next test's bridge needs the local port back.
        Screens.waitFor(() -> {
            // setReuseAddress lets the bind succeed while an old connection on the port is in
            // TIME_WAIT, so only a port that is still held keeps the loop waiting.
            try (ServerSocket socket = new ServerSocket()) {
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5184));
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Plays the system's part for the bridge: stops and starts BluetoothService as the app asked. */
    private void runBridge() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Every pending stop is drained before the starts, so a stop followed by a start ends with
        // a fresh bridge, not the old one.
        while (app.getNextStoppedService() != null) {
            if (bridge != null) bridge.destroy();
            bridge = null;
        }
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            // Only one bridge is built; further start requests for a bridge that is already
            // running are consumed without effect.
            if (i.getComponent().getClassName().equals(BluetoothService.class.getName()) && bridge == null) {
                bridge = Robolectric.buildService(BluetoothService.class, i).create().startCommand(0, 1);
            }
        }
    }

    private Main signedIn() {
        Screens.signIn(CASHIER, CASHIER_PASSWORD);
        Main main = Screens.open(Main.class, new Intent());
        // The menu layout turning visible marks Main as ready; only then does runBridge handle any
        // start Main asked for.
        Screens.waitFor(() -> main.findViewById(R.id.linear_layout_main_menu).getVisibility() == View.VISIBLE);
        runBridge();
        return main;
    }

    /** Picks the paired stand-in, the only companion listed. */
    private void pickTerminal(Connection connection) {
        ListView companions = connection.findViewById(R.id.lvCompanions);
        assertEquals(1, companions.getCount());
        assertTrue(companions.getItemAtPosition(0).toString().startsWith(Terminal.NAME));
        shadowOf(companions).performItemClick(0);
        // Picking a companion may ask for the bridge, so the service requests are handled right
        // after the click.
        runBridge();
    }

    private static void waitForConnected(Connection screen) {
        // The connected-state view turning visible is taken as the sign that the terminal is
        // connected.
        Screens.waitFor(() -> screen.findViewById(R.id.tvState_c).getVisibility() == View.VISIBLE);
    }

    /** Waits for a newly shown dialog holding the view id. */
    private static Dialog dialogWith(int id, Dialog previous) {
        // Comparing against previous stops a dialog already handled from matching again; with
        // null, any showing dialog that holds the id matches.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static File[] outbox(String kind) {
        // Files are named after their kind followed by '-'; listFiles gives null when the folder
        // does not exist yet, and this turns that into an empty array, so counting works before
        // the first receipt.
        File[] files = new File("target/outbox").listFiles((dir, name) -> name.startsWith(kind + "-"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void connectFromMain() {
        signedIn().findViewById(R.id.main_mpos).performClick();
        Connection connection = Screens.opened(Connection.class);
        // Before a terminal is picked, the state text reads not connected.
        assertEquals(connection.getString(R.string.str_not_connected), ((TextView) connection.findViewById(R.id.tvState)).getText().toString());

        pickTerminal(connection);
        mPOS menu = Screens.opened(mPOS.class);
        // Connection finishes itself once it has opened mPOS.
        assertTrue(connection.isFinishing());

        menu.findViewById(R.id.btn_mpos_choice).performClick();
        assertEquals(1, ((ListView) Screens.opened(Connection.class).findViewById(R.id.lvCompanions)).getCount());
        menu.findViewById(R.id.btn1).performClick();
        // btn1 opens Purchase, which is expected to show the terminal as connected without a
        // second pick.
        waitForConnected(Screens.opened(Purchase.class));
    }

    /** Another program holds the bridge's local port: the terminal still gets connected. */
    @Test
    public void connectWhileTheLocalPortIsTaken() throws IOException {
        // Holds port 5184 on the loopback address, with a backlog of 1, for the whole test; the
        // test passes only if mPOS still opens.
        try (ServerSocket taken = new ServerSocket(5184, 1, InetAddress.getByName("127.0.0.1"))) {
            signedIn().findViewById(R.id.main_mpos).performClick();
            pickTerminal(Screens.opened(Connection.class));
            Screens.opened(mPOS.class);
        }
    }

    @Test
    public void purchase() throws IOException {
        signedIn().findViewById(R.id.main_purchase).performClick();
        Purchase purchase = Screens.opened(Purchase.class);
        EditText amount = purchase.findViewById(R.id.tvamount);
        View pay = purchase.findViewById(R.id.btn_purchase);

        amount.setText("2500");
        pay.performClick();
        // Paying before any terminal is connected gives only a toast.
        assertEquals(purchase.getString(R.string.str_not_connected), ShadowToast.getTextOfLatestToast());

        purchase.findViewById(R.id.btn_MPOS).performClick();
        Connection connection = Screens.opened(Connection.class);
        pickTerminal(connection);
        waitForConnected(purchase);
        assertTrue(connection.isFinishing());

        amount.setText("");
        pay.performClick();
        // An empty amount is refused on the field itself, before the terminal is reached.
        assertEquals(purchase.getString(R.string.text_enter_amount), amount.getError().toString());

        // An amount of nothing is refused by the terminal; retry asks again, quit closes.
        amount.setText("00");
        pay.performClick();
        Dialog failed = dialogWith(R.id.btn_retry, null);
        failed.findViewById(R.id.btn_retry).performClick();
        // Passing the first dialog as previous makes the wait see the new dialog that retry shows,
        // not the one just clicked.
        Dialog again = dialogWith(R.id.btn_retry, failed);
        again.findViewById(R.id.btn_quit).performClick();
        assertFalse(again.isShowing());

        amount.setText("2500");
        pay.performClick();
        Dialog paid = dialogWith(R.id.btn_success, again);
        paid.findViewById(R.id.btn_success).performClick();
        SendReceipt receipt = Screens.opened(SendReceipt.class);
        View send = receipt.findViewById(R.id.btn_send_receipt);
        // The send button gets its listener only after the screen has finished loading, so
        // clicking any sooner would do nothing.
        Screens.waitFor(send::hasOnClickListeners);
        ((TextInputLayout) receipt.findViewById(R.id.email)).getEditText().setText("client@exemple.sn");
        // The count is taken before sending, so exactly one new receipt file proves a single send.
        int receipts = outbox("receipt").length;
        send.performClick();
        dialogWith(R.id.success_message, paid);
        File[] sent = outbox("receipt");
        assertEquals(receipts + 1, sent.length);
        // After sorting by name, the last file is taken as the newest receipt.
        Arrays.sort(sent);
        assertTrue(new String(Files.readAllBytes(sent[sent.length - 1].toPath()), "UTF-8").contains("Montant: +2500 XOF"));
    }

    @Test
    public void voidTwice() throws Exception {
        signedIn().findViewById(R.id.main_mpos).performClick();
        pickTerminal(Screens.opened(Connection.class));
        Screens.opened(mPOS.class).findViewById(R.id.btn2).performClick();
        Annulation1 search = Screens.opened(Annulation1.class);
        // Waits until the search screen has set its idToken before the reference is entered and
        // next is pressed.
        Screens.waitForField(search, "idToken");
        ((TextInputLayout) search.findViewById(R.id.trans_ref)).getEditText().setText("406100000020");
        search.findViewById(R.id.btn_next).performClick();
        Intent[] found = new Intent[1];
        // The intent found here is kept so that the same void can be opened twice.
        Screens.waitFor(() -> (found[0] = Screens.nextStarted()) != null);

        Annulation2 voiding = Screens.open(Annulation2.class, found[0]);
        waitForConnected(voiding);
        voiding.findViewById(R.id.btn_valid).performClick();
        dialogWith(R.id.btn_success, null).findViewById(R.id.btn_success).performClick();
        SendReceipt receipt = Screens.opened(SendReceipt.class);
        // The receipt screen is told through the activity_name extra which flow opened it.
        assertEquals("annulation2", receipt.getIntent().getStringExtra("activity_name"));

        // The same transaction again: the terminal refuses.
        Annulation2 again = Screens.open(Annulation2.class, found[0]);
        waitForConnected(again);
        again.findViewById(R.id.btn_valid).performClick();
        // The failure dialog is found by its quit button; isShowing keeps the dismissed success
        // dialog from matching.
        Dialog failed = dialogWith(R.id.btn_quit, null);
        assertEquals(again.getString(R.string.text_void_failed), ((TextView) failed.findViewById(R.id.tv_success)).getText().toString());
        failed.findViewById(R.id.btn_quit).performClick();
        // Quitting the failure dialog finishes the voiding screen.
        assertTrue(again.isFinishing());
    }
}
