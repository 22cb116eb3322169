/*
 * Screen where a user asks for a password reset email. A click on the send button runs
 * SendResetEmail. That method validates the email field, checks the network, shows a progress
 * dialog and hands the trimmed address to ForgotPasswordPresenter with the shared FirebaseAuth
 * instance. The presenter answers through the View callbacks: onEmailSend opens a full-width
 * confirmation dialog whose dismissal returns to Login, while showError toasts the failure text.
 * startActivity and finish are overridden, so every navigation from this screen plays the app's
 * enter and exit transitions.
 */
package com.obritia.view.activities.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obritia.R;
import com.obritia.presenter.ForgotPasswordPresenter;
import com.obritia.utils.AppForegroundStateManager;
import com.obritia.utils.Utilities;
import com.obritia.utils.ValidateInputs;
import com.obritia.view.activities.Base;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

public class ForgotPassword extends Base implements ForgotPasswordPresenter.View {

    private ForgotPasswordPresenter mPresenter;
    /**
     * Created once in onCreate, and reused by showProgress and hideProgress for every request.
     */
    private ProgressDialog mProgress;

    private TextInputLayout emailField;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);

        emailField = findViewById(R.id.email);
        Button forgot_password_link = findViewById(R.id.btn_sendemail);
        TextView tv_login = findViewById(R.id.forgotP_to_signIn);
        // Adds the underline flag to the existing paint flags so the sign-in text reads as a link.
        tv_login.setPaintFlags(tv_login.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.text_sending));

        // The presenter receives this activity as its View, so its result callbacks arrive in the
        // methods below.
        mPresenter = new ForgotPasswordPresenter(this);

        forgot_password_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendResetEmail();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop so the foreground-state manager is told each time this screen becomes
        // visible or hidden.
        AppForegroundStateManager.getInstance().onActivityVisible(this);
    }

    @Override
    protected void onStop() {
        // Reports the screen as hidden before super.onStop, the reverse of onStart, which reports
        // after super.onStart.
        AppForegroundStateManager.getInstance().onActivityNotVisible(this);
        super.onStop();
    }

    public void onSignInPressed(View view) {
        startActivity(new Intent(ForgotPassword.this, Login.class));
        // Finishing after the launch keeps this screen from staying under Login in the back stack.
        finish();
    }

    public void SendResetEmail() {

        // An invalid address leaves the field's error text shown and sends nothing.
        if (!validateForm()) {
            return;
        }

        String email = emailField.getEditText().getText().toString().trim();

        // When offline, nothing is sent; an error dialog asks the user to check the connection,
        // and its button only dismisses the inherited dialog.
        if (Utilities.isNetworkAvailable(this)) {
            showProgress();
            mPresenter.reset_password(FirebaseAuth.getInstance(), email);
        } else {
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
        // Dismisses before showing, so each call starts from a hidden dialog.
        hideProgress();
        mProgress.show();
    }

    @Override
    public void hideProgress() {
        mProgress.dismiss();
    }

    @Override
    public void onEmailSend() {
        // Success is reported only through the confirmation dialog; closing it leads back to
        // Login.
        showCustomDialog();
    }

    @Override
    public void showError(Task<Void> task) {
        // The task must carry an exception, since getException is dereferenced; its localized text
        // goes through Utilities.FirebaseErrMsgfr before the long toast.
        Toast.makeText(ForgotPassword.this, Utilities.FirebaseErrMsgfr(task.getException().getLocalizedMessage()), Toast.LENGTH_LONG).show();
    }

    public void showCustomDialog() {
        final Dialog dialog = new Dialog(ForgotPassword.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_emailv);

        dialog.setCancelable(true);
        // The dialog is cancelable, so the back key as well as any other dismissal runs this
        // listener and sends the user to Login.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent(ForgotPassword.this, Login.class);
                startActivity(intent);
                finish();
            }
        });
        // After show, the layout params copy the window's current attributes and replace only the
        // width, so the dialog spans the display, e.g. 1080 px on a 1080-pixel-wide screen.
        dialog.show();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;

        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every startActivity call from this activity, including the one in the dismiss listener,
        // plays the enter transition.
        Utilities.overridePendingTransitionEnter(this);
    }

    @Override
    public void finish() {
        super.finish();
        Utilities.overridePendingTransitionExit(this);
    }

    /**
     * Method check the input fields text validation
     * Return true if all input fields are validated correctly
     */
    private boolean validateForm() {
        // Checks the same trimmed text that SendResetEmail later sends; a valid address clears any
        // earlier error.
        if (!ValidateInputs.isValidEmail(emailField.getEditText().getText().toString().trim())) {
            emailField.setError(getString(R.string.error_message_invalid_email));
            return false;
        } else {
            emailField.setError(null);
        }
        return true;
    }
}
