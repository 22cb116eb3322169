/*
 * Lets a signed-in email user change their Firebase password. A button click checks connectivity,
 * then changePassword validates the three fields, reauthenticates the current user with their
 * email and old password, and only after that succeeds submits the new password. One progress
 * dialog covers both network steps and is dismissed in every callback branch. On success the
 * screen opens Main and finishes, and the overridden startActivity and finish add the app's
 * transition animations.
 */
package com.obritia.view.activities.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.obritia.R;
import com.obritia.utils.AppForegroundStateManager;
import com.obritia.utils.Utilities;
import com.obritia.utils.ValidateInputs;
import com.obritia.view.activities.Base;
import com.obritia.view.activities.Main;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class ChangePassword extends Base {
    TextInputLayout confirm_new_password;
    TextInputLayout new_password;
    TextInputLayout old_password;
    Button btn_change_password;
    /**
     * Set from FirebaseAuth at the start of each attempt and read again inside the async
     * callbacks, so the password update acts on the same account that was just reauthenticated.
     */
    FirebaseUser user;
    /**
     * Created once in onCreate and reused for every attempt; it is shown before reauthentication
     * and dismissed in each success and failure branch.
     */
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mProgress = new ProgressDialog(this);

        old_password = findViewById(R.id.old_password);
        new_password = findViewById(R.id.new_password);
        confirm_new_password = findViewById(R.id.confirm_new_password);

        btn_change_password = findViewById(R.id.mChangePasswordbtn);
        btn_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline clicks only show a toast; no validation or Firebase call happens.
                if (Utilities.isNetworkAvailable(getApplicationContext())) {
                    changePassword();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_no_network), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Replaces the default title with a centred custom view inflated from menu_txt_center.
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorActionBar));

        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.menu_txt_center, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView mTitleTextView = mCustomView.findViewById(R.id.actionbar_textview);
        mTitleTextView.setText(getString(R.string.button_change_password));

        mActionBar.setCustomView(mCustomView, layoutParams);

        mActionBar.setDisplayShowCustomEnabled(true);
        // Turning off the standard title stops it from showing alongside the custom centred one.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports visibility to the shared foreground tracker after the base start; onStop reports
        // the reverse before the base stop, so the two calls stay paired.
        AppForegroundStateManager.getInstance().onActivityVisible(this);
    }

    @Override
    protected void onStop() {
        AppForegroundStateManager.getInstance().onActivityNotVisible(this);
        super.onStop();
    }

    private void changePassword() {
        user = FirebaseAuth.getInstance().getCurrentUser();
        String email = user.getEmail();

        // Validation runs before the progress dialog appears, so a rejected form leaves no dialog
        // to dismiss.
        if (!validateForm()) {
            return;
        }

        mProgress.setMessage(getString(R.string.progress_dialog_loading));
        mProgress.show();

        // Firebase refuses password updates unless the sign-in is recent; reauthenticating with
        // the old password satisfies that and also proves the user knows it.
        AuthCredential credential = EmailAuthProvider.getCredential(email, old_password.getEditText().getText().toString());

        user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // The new password is sent only after reauthentication succeeds, which is why
                    // this listener is nested inside the first one.
                    user.updatePassword(new_password.getEditText().getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.text_password_updated), Toast.LENGTH_SHORT).show();
                                mProgress.dismiss();
                                Intent i = new Intent(ChangePassword.this, Main.class);
                                startActivity(i);
                                finish();
                            } else {
                                mProgress.dismiss();
                                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    mProgress.dismiss();
                    // Any failed reauthentication is shown as an invalid old password, whatever
                    // the underlying cause.
                    old_password.setError(getString(R.string.error_message_invalid_password));
                }
            }
        });
    }

    /**
     * Checks the old password, the new one, then the confirmation, stopping at the first failure
     * and clearing errors on the fields already passed so only the failing one shows an error. The
     * confirmation must equal the new password exactly: "secret1" and "Secret1" fail because
     * equals is case-sensitive.
     */
    private boolean validateForm() {

        if (!ValidateInputs.isValidPassword(old_password.getEditText().getText().toString().trim())) {
            old_password.setError(getString(R.string.error_message_invalid_password));
            return false;
        }

        if (!ValidateInputs.isValidPassword(new_password.getEditText().getText().toString().trim())) {
            old_password.setError(null);
            new_password.setError(getString(R.string.error_message_invalid_password));
            return false;
        }

        if (!new_password.getEditText().getText().toString().equals(confirm_new_password.getEditText().getText().toString())) {
            old_password.setError(null);
            new_password.setError(null);
            confirm_new_password.setError(getString(R.string.error_message_invalid_confirm_password));
            return false;
        }
        old_password.setError(null);
        new_password.setError(null);
        confirm_new_password.setError(null);
        return true;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Android applies overridePendingTransition only right after startActivity or finish,
        // hence calling it immediately after super.
        Utilities.overridePendingTransitionEnter(this);
    }

    @Override
    public void finish() {
        super.finish();
        Utilities.overridePendingTransitionExit(this);
    }
}
