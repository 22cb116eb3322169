/*
 * Sign-in screen for email and password accounts. onCreate prefills the last saved email and warns
 * at once when there is no network. The login button checks connectivity again and calls
 * signInPassword. signInPassword validates both fields, stores the trimmed email under PREF_EMAIL
 * in the RememberMePrefs file, shows a non-cancelable progress dialog and passes the credentials
 * to LoginPresenter. The presenter answers through onCompleteLogin, which opens Main and closes
 * this screen, or through showError, which toasts the converted Firebase message. Links lead to
 * Register and ForgotPassword, and each link replaces this activity.
 */
package com.obritia.view.activities.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obritia.R;
import com.obritia.presenter.LoginPresenter;
import com.obritia.utils.Utilities;
import com.obritia.utils.ValidateInputs;
import com.obritia.view.activities.Base;
import com.obritia.view.activities.Main;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class Login extends Base implements LoginPresenter.View {

    private LoginPresenter mPresenter;
    private ProgressDialog mProgress;
    private TextInputLayout passwordField;
    private TextInputLayout emailField;
    /**
     * Key shared with Register, which writes the new user's email under it so this screen can
     * prefill it later.
     */
    public static final String PREF_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mProgress = new ProgressDialog(this);
        // Not cancelable, so the back key cannot close it while the sign-in request runs.
        mProgress.setCancelable(false);
        // Appends an ellipsis to the localized connection text, e.g. a string X is shown as
        // "X...".
        mProgress.setMessage(String.format("%s...", getString(R.string.text_connexion)));

        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        TextView tv_register = findViewById(R.id.signIn_to_signUp);
        Button btn_login = findViewById(R.id.login_with_password);
        TextView forgot_password_link = findViewById(R.id.tv_forgotpassword);

        forgot_password_link.setPaintFlags(forgot_password_link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_register.setPaintFlags(tv_register.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mPresenter = new LoginPresenter(this);

        // Prefill the email saved at the last sign in
        String previousEmail = rememberMeSharedPreferences.getString(PREF_EMAIL, null);
        // A null default means no email has been saved yet, so the field stays empty.
        if (previousEmail != null) {
            emailField.getEditText().setText(previousEmail);
        }
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked on every click, because the warning in onCreate reflects
                // only the state at launch.
                if (Utilities.isNetworkAvailable(Login.this)) {
                    signInPassword();
                } else {
                    showErrorDialog(getString(R.string.text_check_connection_for_access), true, "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
        // Warns on launch when offline; the screen stays usable and the button checks again.
        if (!Utilities.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.text_check_connection_for_access), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

    }

    public void onSignUpPressed(View view) {
        startActivity(new Intent(Login.this, Register.class));
        // Finishing after the launch keeps Login from staying under Register.
        finish();
    }

    public void onForgotPasswordPressed(View view) {
        startActivity(new Intent(Login.this, ForgotPassword.class));
        finish();
    }

    public void signInPassword() {
        if (!validateForm()) {
            return;
        }
        String email = emailField.getEditText().getText().toString().trim();

        // The email is written to the RememberMePrefs file before the request, so it is remembered
        // even if sign-in then fails.
        SharedPreferences sharedPreferences = getSharedPreferences("RememberMePrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_EMAIL, email);
        editor.apply();

        showProgress();
        if (Utilities.isNetworkAvailable(this)) {
            showProgress();
            // The email is read from the field again and trimmed, while the password is passed
            // exactly as typed.
            mPresenter.Login(FirebaseAuth.getInstance(), emailField.getEditText().getText().toString().trim(), passwordField.getEditText().getText().toString());
        } else {
            // Closes the progress shown above before the offline dialog appears.
            hideProgress();
            showErrorDialog(getString(R.string.text_check_connection_for_operation), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

    }

    @Override
    public void showProgress() {
        mProgress.show();
    }

    @Override
    public void hideProgress() {
        mProgress.dismiss();
    }


    @Override
    public void onCompleteLogin() {
        startActivity(new Intent(Login.this, Main.class));
        // Plays the enter transition explicitly, because Login, unlike the other two screens, does
        // not override startActivity.
        Utilities.overridePendingTransitionEnter(this);
        finish();
    }

    @Override
    public void showError(Task<AuthResult> task) {
        // Shows a short toast whose text comes from the task's exception through
        // Utilities.FirebaseErrMsgfr.
        Toast.makeText(this, Utilities.FirebaseErrMsgfr(task.getException().getLocalizedMessage()), Toast.LENGTH_SHORT).show();
    }

    private boolean validateForm() {
        // Checks run in order and stop at the first failure, so only one field shows an error;
        // e.g. a bad email together with an empty password flags only the email.
        if (!ValidateInputs.isValidEmail(emailField.getEditText().getText().toString().trim())) {
            emailField.setError(getString(R.string.error_message_invalid_email));
            return false;
        } else if (!ValidateInputs.isValidInput(passwordField.getEditText().getText().toString().trim())) {
            emailField.setError(null);
            passwordField.setError(getString(R.string.error_message_invalid_password));
            return false;
        } else {
            emailField.setError(null);
            passwordField.setError(null);
        }
        return true;
    }

}
