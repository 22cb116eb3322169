/*
 * Robolectric tests for the screens that use the merchant API: merchant authentication on Main,
 * refusal of terminal operations for a supervisor, the transaction list with paging, search, date
 * filtering, statement sending, reset and refresh, sending a receipt, and the void search. main
 * signs in and waits for whichever part of Main is expected; list then opens the transaction list
 * and waits for its first page of 50 rows. Sent statements and receipts are detected as new files
 * in target/outbox, counted before and after each send so that files already there don't matter.
 */
package com.obritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.obritia.view.activities.Annulation1;
import com.obritia.view.activities.Annulation2;
import com.obritia.view.activities.DetailTransaction;
import com.obritia.view.activities.ListTransaction;
import com.obritia.view.activities.Main;
import com.obritia.view.activities.SendReceipt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Merchant API flows through the screens: merchant authentication on Main, the transaction list,
 * sending a receipt and the void search, against the merchant API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantTest {

    /**
     * A cashier account whose Main goes straight to the main menu, so its session already holds
     * merchant ids.
     */
    private static final String CASHIER = "awa.diop@teranga.example", CASHIER_PASSWORD = "Awa-2024!";

    /** Signs in and opens Main, waiting for the given part of it to show. */
    private static Main main(String email, String password, int part) {
        Screens.signIn(email, password);
        Main main = Screens.open(Main.class, new Intent());
        Screens.waitFor(() -> main.findViewById(part).getVisibility() == View.VISIBLE);
        return main;
    }

    private static ListTransaction list() {
        main(CASHIER, CASHIER_PASSWORD, R.id.linear_layout_main_menu).findViewById(R.id.main_transaction_list).performClick();
        ListTransaction list = Screens.opened(ListTransaction.class);
        // The first page holds 50 rows.
        waitForRows(list, 50);
        return list;
    }

    private static RecyclerView rows(ListTransaction list) {
        return list.findViewById(R.id.rv1);
    }

    private static void waitForRows(ListTransaction list, int count) {
        Screens.waitFor(() -> rows(list).getAdapter().getItemCount() == count);
    }

    private static String dialogText(int id) {
        // The latest dialog must contain a TextView with this id; otherwise the lookup returns
        // null and the call throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static int outbox(String kind) {
        // File.list returns null when the directory doesn't exist yet, which is counted as zero.
        // Only names beginning with kind followed by "-" are counted.
        String[] names = new File("target/outbox").list((dir, name) -> name.startsWith(kind + "-"));
        return names == null ? 0 : names.length;
    }

    /**
     * month follows DatePicker's zero-based numbering. The date is confirmed first, and a time
     * picker then opens for the same field.
     */
    private static void pickDateTime(ListTransaction list, int field, int year, int month, int day, int hour, int minute) {
        list.findViewById(field).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns once the time dialog is no longer the latest dialog, that is, once the chosen
        // date and time have been applied.
        Screens.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof TimePickerDialog));
    }

    @Test
    public void merchantAuthentication() {
        Main main = main("fatou.ndiaye@port.example", "Fatou-2024!", R.id.linear_layout_authenticate_menu);
        TextInputLayout login = main.findViewById(R.id.login), password = main.findViewById(R.id.password);
        View authenticate = main.findViewById(R.id.btn_authenticate);

        authenticate.performClick();
        // With the login field empty, the error is set synchronously on the click, with no network
        // call.
        assertEquals(main.getString(R.string.error_message_invalid_login), login.getError().toString());

        login.getEditText().setText("port.caisse");
        password.getEditText().setText("pas-le-bon");
        authenticate.performClick();
        // A wrong password reaches the API and comes back as a failure toast.
        Screens.waitFor(() -> "L'authentification du commerçant a échoué".equals(ShadowToast.getTextOfLatestToast()));

        password.getEditText().setText("Port-2024");
        authenticate.performClick();
        // Success replaces the authenticate layout with the main menu and stores the merchant and
        // terminal ids in SessionPrefs.
        Screens.waitFor(() -> main.findViewById(R.id.linear_layout_main_menu).getVisibility() == View.VISIBLE);
        SharedPreferences session = main.getSharedPreferences("SessionPrefs", 0);
        assertEquals("100000000000202", session.getString("merchantId", null));
        assertEquals("ET000202", session.getString("terminalId", null));
    }

    @Test
    public void supervisorIsRefusedTerminalOperations() {
        Main main = main("moussa.fall@teranga.example", "Moussa-2024!", R.id.linear_layout_main_menu);
        assertTrue(main.getSharedPreferences("SessionPrefs", 0).getBoolean("is_sup", false));
        while (Screens.nextStarted() != null) ;
        for (int button : new int[]{R.id.main_mpos, R.id.main_purchase, R.id.main_void}) {
            main.findViewById(button).performClick();
            // For each button a supervisor gets the not-authorized dialog, and no screen is
            // started.
            assertEquals(main.getString(R.string.text_operation_not_authorized), dialogText(R.id.error_message));
            ShadowDialog.getLatestDialog().dismiss();
            assertNull(Screens.nextStarted());
        }
    }

    @Test
    public void transactionList() throws Exception {
        ListTransaction list = list();
        RecyclerView rv = rows(list);
        list.findViewById(R.id.btn_send_statement).performClick();
        // Sending a statement before both dates are set is refused with a toast.
        assertEquals("Veuillez insérer une date de début et une date de fin.", ShadowToast.getTextOfLatestToast());

        // Scrolling far past the end makes the list load the next page. The wait requires both
        // more than 50 rows and the progress bar hidden again.
        rv.scrollBy(0, 1_000_000);
        Screens.waitFor(() -> rv.getAdapter().getItemCount() > 50 && list.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        Screens.waitFor(() -> rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1) != null);
        TextView oldest = rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.transref);
        // The last row after paging is the lowest reference, which shows the list runs from newest
        // to oldest.
        assertEquals("N° 406100000001", oldest.getText().toString());

        ((SearchView) list.findViewById(R.id.search_view)).setQuery("406100000010", true);
        // Submitting the query filters the list down to the one matching row.
        waitForRows(list, 1);

        pickDateTime(list, R.id.start_date, 2024, 3, 1, 0, 0);
        // The first date dialog must be closed before the stop-date field is clicked.
        Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        pickDateTime(list, R.id.stop_date, 2024, 3, 10, 23, 59);
        waitForRows(list, 10);
        assertEquals("Total en XOF: 132,500", ((TextView) list.findViewById(R.id.total_amount)).getText().toString());
        // The range holds 10 rows, whose amounts add up to the displayed XOF total.
        assertEquals("Nb de Transactions: 10", ((TextView) list.findViewById(R.id.number_of_transactions)).getText().toString());

        int statements = outbox("statement");
        list.findViewById(R.id.btn_send_statement).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // A confirmed send adds exactly one statement file and then shows the success dialog.
        Screens.waitFor(() -> outbox("statement") == statements + 1 && ShadowDialog.getLatestDialog().findViewById(R.id.success_message) != null);
        assertEquals(list.getString(R.string.text_email_sent), dialogText(R.id.success_message));
        ShadowDialog.getLatestDialog().dismiss();

        list.findViewById(R.id.btn_reset).performClick();
        waitForRows(list, 50);
        // Reset brings back the first unfiltered page and hides the totals block.
        assertEquals(View.GONE, list.findViewById(R.id.total_transactions).getVisibility());

        // A swipe ends in the layout's refresh listener once its spinner animation has run, which
        // Robolectric does not draw; the listener is called as that animation's end would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is a private field of SwipeRefreshLayout, so it is made accessible before it
        // is read.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.refreshView))).onRefresh();
        // A refresh empties the adapter at once and then reloads the first page.
        assertEquals(0, rv.getAdapter().getItemCount());
        waitForRows(list, 50);

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        DetailTransaction detail = Screens.opened(DetailTransaction.class);
        // Tapping a row opens its detail, which shows the row's reference with the "N° " prefix.
        assertTrue(((TextView) detail.findViewById(R.id.rrn)).getText().toString().startsWith("N° "));
    }

    @Test
    public void sendReceipt() {
        rows(list()).findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.opened(DetailTransaction.class).findViewById(R.id.btn_send_receipt).performClick();
        SendReceipt receipt = Screens.opened(SendReceipt.class);
        View send = receipt.findViewById(R.id.btn_send_receipt);
        // The send listener is attached asynchronously, so clicking before it exists would do
        // nothing.
        Screens.waitFor(send::hasOnClickListeners);

        send.performClick();
        assertEquals(receipt.getString(R.string.error_message_invalid_send_receipt_form), ShadowToast.getTextOfLatestToast());

        TextInputLayout email = receipt.findViewById(R.id.email);
        email.getEditText().setText("client.exemple.sn");
        send.performClick();
        // An address without "@" is rejected on the field itself rather than with a toast.
        assertEquals(receipt.getString(R.string.error_message_invalid_email), email.getError().toString());

        email.getEditText().setText("client@exemple.sn");
        ((TextView) receipt.findViewById(R.id.PhoneNumberField)).setText("771234567");
        send.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Le numéro de téléphone que vous avez saisi est invalide pour "));
        ((CountryCodePicker) receipt.findViewById(R.id.ccp)).setCountryForNameCode("SN");
        // The count is taken right before the valid send, so exactly one new receipt file is
        // expected.
        int receipts = outbox("receipt");
        send.performClick();
        Screens.waitFor(() -> outbox("receipt") == receipts + 1 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.success_message) != null);
        assertEquals(receipt.getString(R.string.text_notification_sent), dialogText(R.id.success_message));
    }

    @Test
    public void voidSearch() throws Exception {
        main(CASHIER, CASHIER_PASSWORD, R.id.linear_layout_main_menu).findViewById(R.id.main_void).performClick();
        Annulation1 search = Screens.opened(Annulation1.class);
        // The search is used only once Screens.waitForField reports the activity's idToken field.
        Screens.waitForField(search, "idToken");
        TextInputLayout reference = search.findViewById(R.id.trans_ref);

        reference.getEditText().setText("999999999999");
        search.findViewById(R.id.btn_next).performClick();
        // An unknown reference gives the not-found toast and no screen is started.
        Screens.waitFor(() -> search.getString(R.string.text_transaction_not_found).equals(ShadowToast.getTextOfLatestToast()));

        reference.getEditText().setText("406100000010");
        search.findViewById(R.id.btn_next).performClick();
        Intent[] next = new Intent[1];
        // A one-element array holds the intent because the lambda cannot assign a local variable.
        Screens.waitFor(() -> (next[0] = Screens.nextStarted()) != null);
        assertEquals(Annulation2.class.getName(), next[0].getComponent().getClassName());
        // The found transaction is passed on as JSON in the MSG_KEY extra, and its rrn must match
        // the searched reference.
        assertTrue(next[0].getStringExtra("MSG_KEY").contains("\"rrn\":\"406100000010\""));
        assertTrue(search.isFinishing());
    }
}
