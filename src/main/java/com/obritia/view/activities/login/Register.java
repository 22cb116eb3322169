/*
 * Account-creation screen. It collects first and last name, a phone number with country code, an
 * email, a bank from the keys of Constants.subsidiaries, and a password with confirmation. The
 * register button runs startRegister, which reads every field and runs validateForm. It then
 * stores the email under Login.PREF_EMAIL, shows a non-cancelable progress dialog and passes all
 * values with the Firestore and Auth instances to RegisterPresenter. The presenter replies through
 * onCompleteRegister, which shows a success dialog and opens Main after a delay, or through
 * showError, which hides the progress and toasts the cause.
 */
package com.obritia.view.activities.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obritia.R;
import com.obritia.adapter.SpinnerAdapter;
import com.obritia.config.Constants;
import com.obritia.presenter.RegisterPresenter;
import com.obritia.utils.Utilities;
import com.obritia.utils.ValidateInputs;
import com.obritia.view.activities.Base;
import com.obritia.view.activities.Main;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hbb20.CountryCodePicker;

import java.util.ArrayList;

public class Register extends Base implements RegisterPresenter.View {

    private static final String TAG = "Register";

    private EditText mPhonenumberField;
    private TextInputLayout first_nameField;
    private TextInputLayout last_nameField;
    private TextInputLayout passwordField;
    private TextInputLayout confirm_passwordField;
    private TextInputLayout emailField;
    private Spinner BankField;
    private RegisterPresenter mPresenter;
    private ProgressDialog mProgress;
    /**
     * Once the phone field is registered with it, the picker supplies the full number and its
     * country-aware validity, rather than the raw text.
     */
    private CountryCodePicker ccp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(false);
        mProgress.setMessage(getString(R.string.progress_dialog_creating_user));

        ccp = findViewById(R.id.ccp);

        first_nameField = findViewById(R.id.first_name);
        last_nameField = findViewById(R.id.last_name);
        mPhonenumberField = findViewById(R.id.mPhonenumber);
        emailField = findViewById(R.id.email);
        BankField = findViewById(R.id.BankField);
        passwordField = findViewById(R.id.password);
        confirm_passwordField = findViewById(R.id.confirm_password);
        TextView tv_login = findViewById(R.id.signUp_to_signIn);
        tv_login.setPaintFlags(tv_login.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        Button btn_register = findViewById(R.id.mRegisterBtn);

        mPresenter = new RegisterPresenter(this);
        // Binding the phone EditText lets ccp build the full international number and check it
        // against the selected country.
        ccp.registerCarrierNumberEditText(mPhonenumberField);

        // Defaults the picker to the device locale's country code, e.g. a locale for France gives
        // "FR".
        String defaultCountryCode = getResources().getConfiguration().locale.getCountry();
        ccp.setDefaultCountryUsingNameCode(defaultCountryCode);

        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRegister();
            }
        });

        SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_item);
        // The spinner lists the key set of Constants.subsidiaries in the map's iteration order;
        // validateForm rejects a selection whose text is BANQUE.
        adapter.addAll(new ArrayList<>(Constants.subsidiaries.keySet()));
        BankField.setAdapter(adapter);

        BankField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                BankField.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Warns on launch when offline, through the inherited dialog; its button only dismisses
        // it.
        if (!Utilities.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.text_check_connection_for_access), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }


    }

    public void onSignInPressed(View view) {
        startActivity(new Intent(Register.this, Login.class));
        finish();
    }

    private void startRegister() {

        // The picker joins the selected country code and the typed digits, e.g. code 33 and
        // 612345678 give +33612345678.
        String phone_number = ccp.getFullNumberWithPlus();
        String Bank = BankField.getSelectedItem().toString();
        String first_name = first_nameField.getEditText().getText().toString();
        String last_name = last_nameField.getEditText().getText().toString();
        // The password is kept as typed, while validateForm checks its trimmed form.
        String password = passwordField.getEditText().getText().toString();
        String email = emailField.getEditText().getText().toString().trim();

        // Values are read before validation, but nothing is saved or sent unless every check
        // passes.
        if (!validateForm()) {
            return;
        }

        // The email is stored before the request, so Login can prefill it even if account creation
        // fails.
        SharedPreferences sharedPreferences = getSharedPreferences("RememberMePrefs", Context.MODE_PRIVATE);

        //Saves the email of current user in shared preference
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Login.PREF_EMAIL, email);
        editor.apply();

        showProgress();

        // The presenter gets the trimmed email but the names and password as typed.
        mPresenter.Register(FirebaseFirestore.getInstance(), FirebaseAuth.getInstance(), email, password, first_name, last_name, phone_number, Bank);

    }


    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        Utilities.overridePendingTransitionEnter(this);
    }

    @Override
    public void finish() {
        super.finish();
        Utilities.overridePendingTransitionExit(this);
    }

    @Override
    public void showProgress() {
        // In this class, hideProgress is called from onCompleteRegister and showError.
        mProgress.show();
    }

    @Override
    public void hideProgress() {
        mProgress.dismiss();
    }

    @Override
    public void onCompleteRegister() {
        hideProgress();
        // The success dialog also drives the move to Main, so this callback needs no navigation of
        // its own.
        showCustomDialog();
    }

    @Override
    public void showError(Task<AuthResult> task, Exception exception) {
        hideProgress();
        // A task takes precedence, and its exception text is converted by
        // Utilities.FirebaseErrMsgfr. Without a task, only a FirebaseAuthWeakPasswordException
        // produces a message; any other exception only hides the progress.
        if (task != null) {
            Toast.makeText(getApplicationContext(), Utilities.FirebaseErrMsgfr(task.getException().getLocalizedMessage()), Toast.LENGTH_LONG).show();
        } else if (exception != null) {
            if (exception instanceof FirebaseAuthWeakPasswordException) {
                Toast.makeText(this, "Weak Password", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void showCustomDialog() {
        final Dialog dialog = new Dialog(Register.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_emailv);
        dialog.setCancelable(true);

        TextView txtv = dialog.findViewById(R.id.content);
        // Replaces the text in the dialog_emailv layout, which the password-reset screen also
        // uses, with the account-created message.
        txtv.setText("Votre compte vient d'\u00eatre cr\u00e9\u00e9 avec succes!");

        dialog.show();
        Handler handler = new Handler();
        // Main opens 1100 ms after the dialog appears whether or not the dialog is still showing,
        // and the dialog is closed then. Dismissing it earlier does not cancel the jump.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Intent intent = new Intent(Register.this, Main.class);
                startActivity(intent);
                finish();
            }
        }, 1100);

        // After show, the width becomes the full display width in pixels, e.g. 720 on a 720-pixel
        // screen; the other attributes are copied from the window.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;

        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Method check the input fields text validation
     * Return true if all input fields are validated correctly
     */
    private boolean validateForm() {
        // Checks run in a fixed order and stop at the first failure, clearing the errors of fields
        // that passed earlier; e.g. valid names with an invalid email clear both name errors and
        // flag only the email.
        if (!ValidateInputs.isValidName(first_nameField.getEditText().getText().toString().trim())) {
            first_nameField.setError(getString(R.string.error_message_invalid_first_name));
            return false;
        } else if (!ValidateInputs.isValidName(last_nameField.getEditText().getText().toString().trim())) {
            first_nameField.setError(null);
            last_nameField.setError(getString(R.string.error_message_invalid_last_name));
            return false;
        } else if (!ValidateInputs.isValidEmail(emailField.getEditText().getText().toString().trim())) {
            first_nameField.setError(null);
            last_nameField.setError(null);
            emailField.setError(getString(R.string.error_message_invalid_email));
            return false;
        } else if (BankField.getSelectedItem().toString().equals("BANQUE")) {
            first_nameField.setError(null);
            last_nameField.setError(null);
            emailField.setError(null);
            Toast.makeText(getApplicationContext(), getString(R.string.Select_bank), Toast.LENGTH_LONG).show();
            return false;
        } else if (!ValidateInputs.isValidPhoneNo(mPhonenumberField.getText().toString())) {
            first_nameField.setError(null);
            last_nameField.setError(null);
            emailField.setError(null);
            mPhonenumberField.setError(getString(R.string.error_cannot_be_empty));
            return false;
        } else if (!ccp.isValidFullNumber()) {
            Toast toast = Toast.makeText(Register.this,
                    "Le num\u00e9ro de t\u00e9l\u00e9phone que vous avez saisi est invalide pour "
                            + ccp.getSelectedCountryName(), Toast.LENGTH_LONG);

            TextView v = toast.getView().findViewById(android.R.id.message);
            if (v != null) v.setGravity(Gravity.CENTER);
            toast.show();
            return false;
        } else if (!ValidateInputs.isValidPassword(passwordField.getEditText().getText().toString().trim())) {
            first_nameField.setError(null);
            last_nameField.setError(null);
            emailField.setError(null);
            mPhonenumberField.setError(null);
            passwordField.setError(getString(R.string.error_message_invalid_password));
            return false;
        } else if (!confirm_passwordField.getEditText().getText().toString().equals(passwordField.getEditText().getText().toString())) {
            first_nameField.setError(null);
            last_nameField.setError(null);
            emailField.setError(null);
            passwordField.setError(null);
            mPhonenumberField.setError(null);
            confirm_passwordField.setError(getString(R.string.error_message_invalid_confirm_password));
            return false;
        } else {
            return true;
        }
    }
}
