/*
 * Robolectric tests that drive the account screens end to end: registration, password sign-in,
 * password reset, splash routing, a profile edit that shows up in Main's drawer header, password
 * change and logout. Each test begins signed out. Small helpers type into TextInputLayouts and
 * hand conditions to Screens.waitFor: the latest toast text, the latest dialog holding a given
 * view, or the header's name line. signedInMain creates an account and its cr_users profile, signs
 * in and returns a Main that has already shown the profile names. The header joins first and last
 * name with two spaces, so each expected header string is built that way.
 */
package com.obritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hbb20.CountryCodePicker;
import com.obritia.data.items.User;
import com.obritia.data.remote.FirebaseHelper;
import com.obritia.view.activities.Main;
import com.obritia.view.activities.loading.Load;
import com.obritia.view.activities.login.ForgotPassword;
import com.obritia.view.activities.login.Login;
import com.obritia.view.activities.login.Register;
import com.obritia.view.activities.profile.ChangePassword;
import com.obritia.view.activities.profile.MyInformations;
import com.obritia.view.activities.profile.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Account flows through the screens, against the sign-in and profile store stand-ins: register, sign in,
 * forgot password, splash, Main's drawer header with My information, change password and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * This account must already exist when a test starts. signIn expects to succeed with it,
     * register expects its email to be rejected as already in use, and forgotPassword expects a
     * record to be found for it.
     */
    private static final String FATOU = "fatou.ndiaye@port.example", FATOU_PASSWORD = "Fatou-2024!";

    @Before
    public void signedOut() {
        // Screens.api() is called first. Any session left from an earlier test is then signed out,
        // so each test starts with no current user.
        Screens.api();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * The id must belong to a TextInputLayout that has an EditText; otherwise getEditText returns
     * null and the call throws.
     */
    private static void type(Activity screen, int field, String text) {
        ((TextInputLayout) screen.findViewById(field)).getEditText().setText(text);
    }

    private static void waitForToast(String text) {
        // Only the latest toast is checked, so a matching toast that is followed by another one no
        // longer satisfies the wait.
        Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void waitForDialogWith(int id) {
        // Matches only when the latest dialog contains the given view id, which tells a success or
        // error dialog apart from any other dialog.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
    }

    private static TextView header(Main main, int id) {
        // The names and email are read from the first header view of the navigation drawer.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    private static void waitForHeader(Main main, String names) {
        // The names must be given exactly as the header renders them, e.g. first + "  " + last
        // with two spaces.
        Screens.waitFor(() -> names.equals(header(main, R.id.hellomessage).getText().toString()));
    }

    private static void drawer(Main main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** A new account with its cr_users profile, signed in, and Main opened on it. */
    private static ActivityController<Main> signedInMain(String email, String password, String first, String last) {
        // The returned uid becomes the document id of the cr_users profile written on the next
        // line.
        String uid = FirebaseAuth.getInstance().createAccount(email, password);
        FirebaseHelper.writeNewUser(FirebaseFirestore.getInstance(), uid, first, last, email, "+221770000001", "BICIS");
        Screens.signIn(email, password);
        // setup() takes Main through create, start and resume.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // Returns only once Main shows the new profile's names, so callers never see a header that
        // hasn't loaded yet.
        waitForHeader(main.get(), first + "  " + last);
        return main;
    }

    @Test
    public void register() {
        Screens.open(Login.class, new Intent()).findViewById(R.id.signIn_to_signUp).performClick();
        Register register = Screens.opened(Register.class);
        type(register, R.id.first_name, "Aminata");
        type(register, R.id.last_name, "Sow");
        type(register, R.id.email, FATOU);
        ((Spinner) register.findViewById(R.id.BankField)).setSelection(1);
        ((EditText) register.findViewById(R.id.mPhonenumber)).setText("771112233");
        type(register, R.id.password, "Aminata-1");
        type(register, R.id.confirm_password, "Aminata-1");
        register.findViewById(R.id.mRegisterBtn).performClick();
        // The first submit has no country picked yet, so the phone check fails at once with no
        // wait. Only the prefix is compared because the message ends with a country-specific part.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Le numéro de téléphone que vous avez saisi est invalide pour "));
        ((CountryCodePicker) register.findViewById(R.id.ccp)).setCountryForNameCode("SN");
        register.findViewById(R.id.mRegisterBtn).performClick();
        // Once the form is valid, the email, which belongs to an existing account, is refused by
        // the sign-in service.
        waitForToast("cette adresse e-mail est déjà utilisée par un autre compte.");

        type(register, R.id.email, "aminata.sow@exemple.sn");
        register.findViewById(R.id.mRegisterBtn).performClick();
        // The dialog holding R.id.content marks a successful registration; Main follows it.
        waitForDialogWith(R.id.content);
        Main main = Screens.opened(Main.class);
        waitForHeader(main, "Aminata  Sow");
        assertEquals("aminata.sow@exemple.sn", header(main, R.id.user_email).getText().toString());
        assertEquals("+221771112233", main.getSharedPreferences("SessionPrefs", 0).getString("phone_number", null));
        // The bank stored in the session is the one at spinner position 1, picked above.
        assertEquals("BICIS", main.getSharedPreferences("SessionPrefs", 0).getString("bank", null));
    }

    @Test
    public void signIn() {
        Login login = Screens.open(Login.class, new Intent());
        type(login, R.id.email, FATOU);
        type(login, R.id.password, "pas-le-bon");
        login.findViewById(R.id.login_with_password).performClick();
        // A wrong password produces the service's error toast, and the test stays on Login.
        waitForToast("Le mot de passe est invalide.");

        type(login, R.id.password, FATOU_PASSWORD);
        login.findViewById(R.id.login_with_password).performClick();
        waitForHeader(Screens.opened(Main.class), "Fatou  Ndiaye");
        // Opening Login again shows the email from the last successful sign-in already filled in.
        TextInputLayout remembered = Screens.open(Login.class, new Intent()).findViewById(R.id.email);
        assertEquals(FATOU, remembered.getEditText().getText().toString());
    }

    @Test
    public void forgotPassword() {
        Screens.open(Login.class, new Intent()).findViewById(R.id.tv_forgotpassword).performClick();
        ForgotPassword forgot = Screens.opened(ForgotPassword.class);
        type(forgot, R.id.email, "inconnu@exemple.sn");
        forgot.findViewById(R.id.btn_sendemail).performClick();
        waitForToast("Il n'y a pas d'enregistrement d'utilisateur correspondant à cet identifiant.");

        type(forgot, R.id.email, FATOU);
        forgot.findViewById(R.id.btn_sendemail).performClick();
        waitForDialogWith(R.id.content);
        // Dismissing the confirmation dialog returns the user to Login, which the next line waits
        // for.
        ShadowDialog.getLatestDialog().dismiss();
        Screens.opened(Login.class);
    }

    /** The splash reschedules its spinner until it leaves; frames must not move the clock on their own. */
    @Test
    public void splash() {
        ShadowChoreographer.setPaused(true);
        Load load = Screens.open(Load.class, new Intent());
        // With no user signed in, the splash routes to Login.
        Screens.opened(Login.class);
        Animation last = load.findViewById(R.id.load).getAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after leaving, the spinner still has the same Animation instance, so no new
        // one was scheduled.
        assertSame(last, load.findViewById(R.id.load).getAnimation());

        Screens.signIn(FATOU, FATOU_PASSWORD);
        Screens.open(Load.class, new Intent());
        // With a user signed in, the same splash routes to Main instead.
        Screens.opened(Main.class);
    }

    @Test
    public void myInformationsSaveIsFollowedByMainHeader() {
        Main main = signedInMain("ibou.ba@exemple.sn", "Ibou-2024", "Ibou", "Ba").get();
        assertEquals("ibou.ba@exemple.sn", header(main, R.id.user_email).getText().toString());

        drawer(main, R.id.nav_profile);
        Screens.opened(Profile.class).findViewById(R.id.btn_my_informations).performClick();
        MyInformations info = Screens.opened(MyInformations.class);
        assertEquals("Ba", ((TextInputLayout) info.findViewById(R.id.last_name)).getEditText().getText().toString());
        // The fields must be made editable before the first name is changed.
        info.findViewById(R.id.edit_profile).performClick();
        type(info, R.id.first_name, "Ibrahima");
        info.findViewById(R.id.mSaveChangeBtn).performClick();

        // This is the Main instance opened before MyInformations, so its header updates while the
        // success dialog is still pending.
        waitForHeader(main, "Ibrahima  Ba");
        waitForDialogWith(R.id.btn_success);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_success).performClick();
        // After the success button is pressed, the Main that comes to the front shows the saved
        // name.
        waitForHeader(Screens.opened(Main.class), "Ibrahima  Ba");
    }

    /** Once Main is gone, a profile change no longer reaches the session it kept. */
    @Test
    public void destroyedMainStopsFollowingTheProfile() {
        ActivityController<Main> screen = signedInMain("ndeye.gueye@exemple.sn", "Ndeye-2024", "Ndeye", "Gueye");
        // The reference is kept so that the destroyed activity's session preferences can still be
        // read.
        Main main = screen.pause().stop().destroy().get();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The profile document is written directly with a new first name, without going through
        // MyInformations.
        Task<Void> write = FirebaseFirestore.getInstance().collection("cr_users").document(uid)
                .set(new User("Ndèye", "Gueye", "ndeye.gueye@exemple.sn", "+221770000001", "BICIS", null));
        Screens.waitFor(write::isComplete);
        // Draining the main looper after the write runs any pending callbacks, so a listener still
        // attached to the destroyed Main would have updated the session before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ndeye", main.getSharedPreferences("SessionPrefs", 0).getString("first_name", null));
    }

    @Test
    public void changePasswordThenLogout() {
        Main main = signedInMain("khady.sarr@exemple.sn", "Khady-2024", "Khady", "Sarr").get();
        drawer(main, R.id.nav_profile);
        Screens.opened(Profile.class).findViewById(R.id.btn_change_password).performClick();
        ChangePassword change = Screens.opened(ChangePassword.class);
        // Kept so its error can be polled after the asynchronous old-password check.
        TextInputLayout old = change.findViewById(R.id.old_password);
        type(change, R.id.old_password, "pas-le-bon");
        type(change, R.id.new_password, "Nouveau-2024");
        type(change, R.id.confirm_new_password, "Nouveau-2024");
        change.findViewById(R.id.mChangePasswordbtn).performClick();
        // The error appears only after the old password has been checked asynchronously, so the
        // test waits for it.
        Screens.waitFor(() -> old.getError() != null);
        assertEquals(change.getString(R.string.error_message_invalid_password), old.getError().toString());

        type(change, R.id.old_password, "Khady-2024");
        change.findViewById(R.id.mChangePasswordbtn).performClick();
        // A successful change returns to Main, with the password-updated toast.
        main = Screens.opened(Main.class);
        assertEquals(change.getString(R.string.text_password_updated), ShadowToast.getTextOfLatestToast());

        drawer(main, R.id.nav_logout);
        Login login = Screens.opened(Login.class);
        // Logout leaves no current user and returns to Login.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        type(login, R.id.email, "khady.sarr@exemple.sn");
        type(login, R.id.password, "Nouveau-2024");
        login.findViewById(R.id.login_with_password).performClick();
        // Signing in with the new password shows that the change was stored.
        waitForHeader(Screens.opened(Main.class), "Khady  Sarr");
    }
}
