/*
 * Main is the home screen after sign-in. LoadUser starts the chain: it follows the signed-in
 * user's Firestore document into the drawer header and SessionPrefs, and asks MainPresenter for
 * the ID token. getToken then reads a claim from the token payload and either shows the link form
 * or checks whether the user is a sup user. Non-sup users then fetch their last transaction and
 * their e-terminal, whose ids are saved before the main menu appears. SessionPrefs holds the state
 * shared with other screens, and its "is_sup" flag gates mPOS, Purchase and Void.
 */
package com.obritia.view.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.androidnetworking.error.ANError;
import com.obritia.R;
import com.obritia.app.App;
import com.obritia.data.items.Eterminal;
import com.obritia.data.items.Transaction;
import com.obritia.data.items.User;
import com.obritia.presenter.MainPresenter;
import com.obritia.utils.Utilities;
import com.obritia.utils.ValidateInputs;
import com.obritia.view.activities.login.Login;
import com.obritia.view.activities.profile.Profile;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.gson.Gson;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Main extends Connection implements MainPresenter.View,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * The two menu layouts, the progress bar and the loading view are switched by showMainMenu,
     * showAuthenticateMenu, showProgress and hideProgress; each menu method shows its own menu and
     * hides the other.
     */
    private LinearLayout linear_layout_authenticate_menu,
            linear_layout_main_menu, mProgress,LoadingView;
    private TextInputLayout login, password;
    MainPresenter mPresenter;
    FirebaseAuth mAuth;
    FirebaseUser mUser;
    private String idToken;
    /**
     * The first back press sets this flag, and a delayed task clears it 2000 ms later. A second
     * press while it is still true closes Main.
     */
    boolean doubleBackToExitPressedOnce = false;
    private TextView hellomessage, email_tv;

    /**
     * Used by LoadUser's profile listener and also handed to MainPresenter.checkUserIsSupUser.
     */
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Kept so that LoadUser can remove the old listener before it adds a new one on retry, and so
     * that onDestroy can stop updates to views that no longer exist.
     */
    private ListenerRegistration userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        closeKeyboard();

        // Hide or Show Views Layouts
        linear_layout_authenticate_menu = findViewById(R.id.linear_layout_authenticate_menu);
        linear_layout_main_menu = findViewById(R.id.linear_layout_main_menu);
        mProgress = findViewById(R.id.ProgressBar);

        login = findViewById(R.id.login);
        password = findViewById(R.id.password);
        LoadingView = findViewById(R.id.LoadingView);


        mPresenter = new MainPresenter(this);
        mAuth = FirebaseAuth.getInstance();
        // Read once here. LoadUser and both token requests use it without a null check, so Main
        // expects a signed-in user when it starts.
        mUser = mAuth.getCurrentUser();


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,drawer, null,R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The built-in drawer icon is turned off. Instead, the toolbar's navigation click opens
        // the drawer, and the profile icon set below serves as the home indicator.
        toggle.setDrawerIndicatorEnabled(false);
        drawer.addDrawerListener(toggle);

        toggle.syncState();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.START);
            }
        });

        LoadUser();

        final ActionBar actionbar = getSupportActionBar();
        actionbar.setBackgroundDrawable(getResources().getDrawable(R.color.colorActionBar));
        LayoutInflater inflator = this
                .getLayoutInflater();
        View v = inflator.inflate(R.layout.menucard, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        actionbar.setCustomView(v, params);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.ic_profile);

        // Started here and released in onDestroy, so the inherited service link lasts as long as
        // Main does.
        initService();
        startPclService();
    }


    @Override
    protected void onStart() {
        super.onStart();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Closes the drawer each time Main becomes visible, so returning from Profile or AboutApp
        // finds it shut.
        drawer.closeDrawer(GravityCompat.START);
    }


    @Override
    public void onBackPressed() {

        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            finish();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.text_click_back_again, Toast.LENGTH_SHORT).show();

        // The Handler is created on the UI thread, so the reset also runs there after 2 seconds. A
        // press after that point starts the two-press cycle again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userListener != null) userListener.remove();
        // Pairs with initService and startPclService in onCreate.
        releaseService();
        stopPclService();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_profile) {
            startActivity(new Intent(this, Profile.class));
        }  else if (id == R.id.nav_logout) {
            // Signs out before Login opens. CLEAR_TOP drops any activities above an existing
            // Login, and finish() removes Main, so pressing back from Login does not return to a
            // signed-out home screen.
            FirebaseAuth.getInstance().signOut();
            Intent in = new Intent(this, Login.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
            this.finish();
        }  else if (id == R.id.nav_about_app) {
            startActivity(new Intent(this, AboutApp.class));
        }
        return true;
    }


    public void mPOS(View v) {

        // A missing "is_sup" flag counts as false, so only users stored as sup users are refused.
        if (sessionSharedPreferences.getBoolean("is_sup",false)) {
            AlertNotAuthorized();
        }else{
            // Connection is opened as its own screen, and the extra tells it which screen started
            // it.
            Intent intent = new Intent(this, Connection.class);
            intent.putExtra("previous_activity", "main");
            startActivity(intent);
        }

    }

    public void TransactionList(View v) {
            startActivity(new Intent(Main.this, ListTransaction.class));
    }

    public void Purchase(View v) {

        if (sessionSharedPreferences.getBoolean("is_sup",false)) {
            AlertNotAuthorized();
        }else{
            startActivity(new Intent(Main.this, Purchase.class));
        }

    }

    public void Void(View v) {

        if (sessionSharedPreferences.getBoolean("is_sup",false)) {
            AlertNotAuthorized();
        }else{
             startActivity(new Intent(Main.this, Annulation1.class));
        }

    }

    /**
     * Reached from checkUserIsSupUser for sup users and from getEterminal for all other users. It
     * also hides the loading view.
     */
    public void showMainMenu() {
        hideProgress();
        LoadingView.setVisibility(View.GONE);
        linear_layout_authenticate_menu.setVisibility(View.GONE);
        linear_layout_main_menu.setVisibility(View.VISIBLE);
    }

    public void LoadUser() {

        // When offline, nothing is loaded, and the dialog's retry button runs LoadUser again.
        if (Utilities.isNetworkAvailable(this)) {


            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            // Default settings are applied before the first query made on db below.
            FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                    .build();
            db.setFirestoreSettings(settings);

            // The token arrives in getToken(String), which decides the next menu. The header views
            // are bound right after this call and before the snapshot listener is added, so the
            // listener can write to them.
            mPresenter.getToken(mUser, false);
            View header = navigationView.getHeaderView(0);
            hellomessage = header.findViewById(R.id.hellomessage);


            email_tv = header.findViewById(R.id.user_email);

            String uid = mAuth.getCurrentUser().getUid();
            String email = mAuth.getCurrentUser().getEmail();


            // The listener fires again on every change to the user's document, until a reload
            // replaces it or Main is destroyed, so the header and stored profile fields follow it.
            // An error or a missing document leaves them as they were.
            if (userListener != null) userListener.remove();
            userListener = db.collection("cr_users").document(uid)
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot snapshot,
                                            @Nullable FirebaseFirestoreException e) {
                            if (e != null) {
                                return;
                            }
                            if (snapshot != null && snapshot.exists()) {
                                User merchant = snapshot.toObject(User.class);

                                if (merchant != null) {
                                    // The header shows the first and last name separated by two
                                    // spaces. The email shown comes from FirebaseAuth, not from
                                    // the document.
                                    hellomessage.setText(String.format("%s  %s", merchant.getFirst_name(), merchant.getLast_name()));
                                    email_tv.setText(email);

                                    // The document's email is the one stored, and it may differ
                                    // from the FirebaseAuth email shown in the header.
                                    getSharedPreferences("SessionPrefs", MODE_PRIVATE)
                                            .edit()
                                            .putString("email", merchant.getEmail())
                                            .putString("first_name", merchant.getFirst_name())
                                            .putString("last_name", merchant.getLast_name())
                                            .putString("bank", merchant.getBank())
                                            .putString("phone_number", merchant.getMobile())
                                            .apply();

                                }

                            }
                        }
                    });

        } else {
            showErrorDialog(getString(R.string.text_check_connection_for_operation), false, getString(R.string.button_retry), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    LoadUser();
                }
            });
        }
    }

    @Override
    public void getToken(String token) {

        Timber.d("Token received");
        idToken = token;
        // A Firebase ID token has three dot-separated parts; split[1] is the base64 payload that
        // holds the claims.
        String[] split = token.split("\\.");
        try {
            JSONObject data = new JSONObject(Utilities.decodeBase64(split[1]));
            // Only the presence of the claim picks the route. With the claim, its value goes to
            // the sup-user check. Without it, the authentication form is shown, and Authenticate
            // later requests a fresh token.
            if (data.has("merchant_tw_user_id")) {
                Timber.e("User %s", data.getString("merchant_tw_user_id"));

                mPresenter.checkUserIsSupUser(data.getString("merchant_tw_user_id"),db);

            } else {
                showAuthenticateMenu();
            }
        } catch (Exception e) {
            // A token with fewer than two parts, or a payload that is not JSON, ends here with no
            // menu switched.
            e.printStackTrace();
        }

    }


    /**
     * Stores "is_sup" first, so the gates in mPOS, Purchase and Void see it. Sup users lose the
     * merchant and terminal keys and go straight to the main menu. Other users reach the main menu
     * only after getEterminal succeeds; if the token request fails, the progress is hidden and the
     * connection error offers a retry.
     */
    @Override
    public void checkUserIsSupUser(boolean is_sup_user) {

             getSharedPreferences("SessionPrefs", MODE_PRIVATE)
                     .edit()
                     .putBoolean("is_sup",is_sup_user)
                     .apply();

        if (is_sup_user){

            // Remove merchant id & eterminal & eterminal_localconfig version from localstorage
            SharedPreferences.Editor set_session = sessionSharedPreferences.edit();
            set_session.remove("merchantId");
            set_session.remove("terminalId");
            set_session.remove("terminalLocalConfigVersion");
            set_session.apply();
            showMainMenu();

        }else{

            // With forceRefresh set to false, a cached token may be returned. Both calls below use
            // that token, but only getEterminal leads on to the main menu.
            mUser.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {

                        mPresenter.getLastTransaction(task.getResult().getToken(),"1");

                        mPresenter.getEterminal(task.getResult().getToken());

                    }else {
                        hideProgress();
                        showError(new ANError());
                    }
                }
            });
        }


    }


    @Override
    public void getLastTransaction(JSONObject transaction) {

        // Parsing runs on a plain background thread. It only writes App.lastTransaction and
        // touches no views.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (transaction.getString("respCode").equals("000")) {

                        // An empty list leaves App.lastTransaction as it was. Otherwise, only the
                        // first element is kept.
                        if (transaction.getJSONArray("message").length() != 0) {
                            Timber.d("LastTransaction %s", transaction.toString());
                            App.lastTransaction = new Gson().fromJson(transaction.getJSONArray("message").get(0).toString(), Transaction.class);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Purchase reads these three keys to build the terminal buffer, so a missing eterminal leaves
     * them as empty strings there. An empty list shows a toast and keeps the main menu hidden; so
     * does any respCode other than "000", with the technical-problem toast.
     */
    @Override
    public void getEterminal(JSONObject eterminal) {
        try {
            if (eterminal.getString("respCode").equals("000")) {

                if (eterminal.getJSONArray("message").length() != 0) {
                    Timber.d("Eterminal %s", eterminal.toString());

                    // When several e-terminals come back, only the first element of "message" is
                    // used.
                    Eterminal _eterminal = new Gson().fromJson(eterminal.getJSONArray("message").get(0).toString(), Eterminal.class);

                    getSharedPreferences("SessionPrefs", MODE_PRIVATE)
                            .edit()
                            .putString("merchantId", _eterminal.getMerchant_id())
                            .putString("terminalId", _eterminal.getEterminal_id())
                            .putString("terminalLocalConfigVersion", _eterminal.getTerminalLocalConfigVersion())
                            .apply();

                    showMainMenu();


                } else {
                    Toast.makeText(getApplicationContext(), "E-terminal not found", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.text_technical_problem), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // A reply without "respCode" or "message" ends here with no toast and no menu change.
            e.printStackTrace();
        }

    }


    @Override
    public void showProgress() {
        // Only the authentication form is hidden; the main menu is left as it is.
        mProgress.setVisibility(View.VISIBLE);
        linear_layout_authenticate_menu.setVisibility(View.GONE);

    }

    @Override
    public void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }


    /**
     * Only respCode "000" continues. The token is then requested again with the flag true, which
     * re-runs the routing in getToken(String). Any other code gives the form back with the
     * technical-problem toast.
     */
    @Override
    public void Authenticate(JSONObject response) {
        try {
            if (response.getString("respCode").equals("000")) {
                mPresenter.getToken(mUser, true);

            } else {
                showAuthenticateMenu();
                Toast.makeText(getApplicationContext(), getString(R.string.text_technical_problem), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void showAuthenticateMenu() {
        hideProgress();
        LoadingView.setVisibility(View.GONE);
        linear_layout_main_menu.setVisibility(View.GONE);
        linear_layout_authenticate_menu.setVisibility(View.VISIBLE);

    }

    @Override
    public void showError(ANError error) {

        Timber.e("onError errorCode : %s", error.getErrorCode());
        Timber.e("onError errorBody : %s", error.getErrorBody());
        Timber.e("onError errorDetail : %s", error.getErrorDetail());

        // Error code 0 is treated as no server reply, so the connection dialog is shown with a
        // LoadUser retry. Any other code is read from the response body.
        if (error.getErrorCode() != 0){

            try {
                JSONObject jsonObject = new JSONObject(error.getErrorBody());
                // ErrorCodeToMsg turns the server's respCode into the text to show. A result of
                // exactly "500" gets the technical-problem dialog instead of a toast.
                String errorcode = Utilities.ErrorCodeToMsg(jsonObject.getString("respCode"));
                if (errorcode.equals("500")){

                    showErrorDialog(getString(R.string.text_technical_problem), true, "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }else{
                    Toast.makeText(getApplicationContext(), errorcode, Toast.LENGTH_LONG).show();

                }


            } catch (JSONException e) {
                // A body that is not JSON, or that lacks respCode, gets the same technical-problem
                // dialog.
                showErrorDialog(getString(R.string.text_technical_problem), true, "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }else{
            showErrorDialog(getString(R.string.text_check_connection_for_operation), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    LoadUser();
                }
            });
        }


    }


    /**
     * Progress is shown before the asynchronous token request, and the form comes back if that
     * request fails.
     */
    public void OnclickAuthenticate(View view) {

        // A failed check sets errors on the fields and sends nothing.
        if (!validateForm()) {
            return;
        }

        closeKeyboard();
        showProgress();
        mUser.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    // The server's reply comes back in Authenticate(JSONObject).
                    mPresenter.Authenticate(task.getResult().getToken(), login.getEditText().getText().toString(), password.getEditText().getText().toString());
                }else {
                    // No message is shown for a failed token request.
                    showAuthenticateMenu();
                }
            }
        });

    }


    private boolean validateForm() {
        String name = login.getEditText().getText().toString().trim();

        // Login is checked first. If it fails, the password is not checked and keeps any error it
        // already had.
        if (!ValidateInputs.isValidInput(name)) {
            login.setError(getString(R.string.error_message_invalid_login));
            return false;
        }

        String pass = password.getEditText().getText().toString().trim();


        if (!ValidateInputs.isValidInput(pass)) {

            // Clears a login error left from an earlier failed attempt, so only the password field
            // is flagged.
            login.setError(null);
            password.setError(getString(R.string.error_message_invalid_password));
            return false;
        }

        login.setError(null);
        password.setError(null);
        return true;

    }

}
