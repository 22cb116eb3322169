/*
 * Robolectric tests for the drawer's screens and one refusal path. They check the stored
 * e-terminal ids, My information's no-change toast and its unsaved-changes prompt on back, a
 * supervisor refused a void from a transaction's detail, the double back press needed to leave
 * Main, and About's version label. main signs in and waits for the main menu; profile opens
 * Profile through the drawer.
 */
package com.obritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.obritia.view.activities.AboutApp;
import com.obritia.view.activities.DetailTransaction;
import com.obritia.view.activities.ListTransaction;
import com.obritia.view.activities.Main;
import com.obritia.view.activities.profile.Eterminal;
import com.obritia.view.activities.profile.MyInformations;
import com.obritia.view.activities.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The drawer's screens (profile menu, e-terminal ids, My information's no-change and unsaved-changes
 * branches, About) and a supervisor refused a void from a transaction's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Signs in and opens Main, waiting for its main menu. */
    private static Main main(String email, String password) {
        Screens.signIn(email, password);
        Main main = Screens.open(Main.class, new Intent());
        Screens.waitFor(() -> main.findViewById(R.id.linear_layout_main_menu).getVisibility() == View.VISIBLE);
        return main;
    }

    private static Profile profile(Main main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        return Screens.opened(Profile.class);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void eterminalShowsStoredIds() {
        profile(main("awa.diop@teranga.example", "Awa-2024!")).findViewById(R.id.btn_eterminal).performClick();
        Eterminal ids = Screens.opened(Eterminal.class);
        // The ids shown are the merchant and terminal ids stored for this cashier.
        assertEquals("100000000000101", text(ids.findViewById(R.id.merchant_id)));
        assertEquals("ET000101", text(ids.findViewById(R.id.terminal_id)));
    }

    @Test
    public void myInformationsNoChangeThenUnsavedPrompt() {
        profile(main("awa.diop@teranga.example", "Awa-2024!")).findViewById(R.id.btn_my_informations).performClick();
        MyInformations info = Screens.opened(MyInformations.class);
        info.findViewById(R.id.mSaveChangeBtn).performClick();
        // Saving with no edits is refused with the no-change toast, and nothing is written.
        assertEquals(info.getString(R.string.text_no_change), ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.edit_profile).performClick();
        ((TextInputLayout) info.findViewById(R.id.first_name)).getEditText().setText("Awa Marie");
        // Back with an unsaved edit shows a prompt instead of finishing.
        info.onBackPressed();
        assertFalse(info.isFinishing());
        // The negative button leaves without saving, and the screen then finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.waitFor(info::isFinishing);
    }

    @Test
    public void supervisorIsRefusedVoidFromDetail() {
        main("moussa.fall@teranga.example", "Moussa-2024!").findViewById(R.id.main_transaction_list).performClick();
        RecyclerView rows = Screens.opened(ListTransaction.class).findViewById(R.id.rv1);
        // The first row must be bound before it can be clicked.
        Screens.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        DetailTransaction detail = Screens.opened(DetailTransaction.class);

        while (Screens.nextStarted() != null) ;
        detail.findViewById(R.id.btn_void_trans).performClick();
        assertEquals(detail.getString(R.string.text_operation_not_authorized),
                text(ShadowDialog.getLatestDialog().findViewById(R.id.error_message)));
        assertNull(Screens.nextStarted());
        // The refusal keeps the detail screen open and starts nothing else.
        assertFalse(detail.isFinishing());
    }

    @Test
    public void backTwiceLeavesMain() {
        Main main = main("awa.diop@teranga.example", "Awa-2024!");
        main.onBackPressed();
        // The first back press only shows a toast; the second one, below, finishes Main.
        assertEquals(main.getString(R.string.text_click_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsVersionLabel() {
        Main main = main("awa.diop@teranga.example", "Awa-2024!");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about_app, 0);
        String label = text(Screens.opened(AboutApp.class).findViewById(R.id.tv_app_version));
        // The fixed build time, 2020-03-30 13:01 UTC, in the local time zone.
        assertTrue(label, label.matches("CR-V1\\.0\\.2-2020033[01]"));
    }
}
