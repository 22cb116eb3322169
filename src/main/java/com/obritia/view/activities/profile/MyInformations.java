/*
 * Shows the signed-in user's profile from session preferences and lets them edit it and save it to
 * Firestore. onCreate fills both the fields and a baseline User from the same preference keys,
 * with every field locked, and the edit button unlocks the first name, last name and phone fields.
 * Saving or leaving builds a User from the fields and compares it with the baseline through
 * User.equals; only a difference leads to updateUser, which validates, writes the document under
 * the user's uid, mirrors the values into preferences and relaunches Main in a cleared task.
 */
package com.obritia.view.activities.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.obritia.R;
import com.obritia.config.Constants;
import com.obritia.data.items.User;
import com.obritia.utils.AppForegroundStateManager;
import com.obritia.utils.Utilities;
import com.obritia.utils.ValidateInputs;
import com.obritia.view.activities.Base;
import com.obritia.view.activities.Main;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Objects;

public class MyInformations extends Base {

    Button Edit_profile, mSaveChange;
    ScrollView myScrollView;
    TextInputLayout first_name, last_name, email, phone_number, bank;
    /**
     * Firestore handle set in onCreate and used only by updateUser.
     */
    private FirebaseFirestore db;
    /**
     * Snapshot of the stored profile taken in onCreate; both the save button and onBackPressed
     * compare against it to detect edits.
     */
    User current_user = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinformation);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Edit_profile = findViewById(R.id.edit_profile);
        mSaveChange = findViewById(R.id.mSaveChangeBtn);
        first_name = findViewById(R.id.first_name);
        last_name = findViewById(R.id.last_name);
        email = findViewById(R.id.email);
        bank = findViewById(R.id.bank);
        phone_number = findViewById(R.id.phone_number);

        myScrollView = findViewById(R.id.myScrollView);

        db = FirebaseFirestore.getInstance();

        // The baseline and the field contents read the same keys, so right after creation the form
        // matches current_user.
        current_user.setFirst_name(sessionSharedPreferences.getString("first_name", ""));
        current_user.setLast_name(sessionSharedPreferences.getString("last_name", ""));
        current_user.setEmail(sessionSharedPreferences.getString("email", ""));
        current_user.setBank_name(sessionSharedPreferences.getString("bank", ""));
        current_user.setMobile(sessionSharedPreferences.getString("phone_number", ""));

        Objects.requireNonNull(first_name.getEditText()).setText(sessionSharedPreferences.getString("first_name", ""));
        last_name.getEditText().setText(sessionSharedPreferences.getString("last_name", ""));
        email.getEditText().setText(sessionSharedPreferences.getString("email", ""));
        bank.getEditText().setText(sessionSharedPreferences.getString("bank", ""));
        phone_number.getEditText().setText(sessionSharedPreferences.getString("phone_number", ""));

        // All five fields start locked; the edit button unlocks only first name, last name and
        // phone, so email and bank stay read-only on this screen.
        first_name.setEnabled(false);
        last_name.setEnabled(false);
        email.setEnabled(false);
        bank.setEnabled(false);
        phone_number.setEnabled(false);

        Edit_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First name
                first_name.setEnabled(true);
                // Focus goes to the first name so the keyboard requested below targets that field.
                first_name.requestFocus();
                // Last name
                last_name.setEnabled(true);
                // Email
                Drawable drawableEmail = getResources().getDrawable(R.drawable.ic_e_mail_white);
                // MULTIPLY with grey tints the white icon grey, and the grey background and text
                // that follow mark email as not editable; bank gets the same treatment below.
                drawableEmail.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.grey_400), PorterDuff.Mode.MULTIPLY));
                email.getEditText().setBackgroundColor(getResources().getColor(R.color.grey_200));
                email.getEditText().setTextColor(getResources().getColor(R.color.grey_400));
                email.getEditText().setCompoundDrawablesWithIntrinsicBounds(drawableEmail, null, null, null);

                // Bank
                Drawable drawableBank = getResources().getDrawable(R.drawable.ic_account_balance_white);
                drawableBank.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.grey_400), PorterDuff.Mode.MULTIPLY));
                bank.getEditText().setBackgroundColor(getResources().getColor(R.color.grey_200));
                bank.getEditText().setTextColor(getResources().getColor(R.color.grey_400));
                bank.getEditText().setCompoundDrawablesWithIntrinsicBounds(drawableBank, null, null, null);
                // Phone number
                phone_number.setEnabled(true);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may
                // decline.
                imm.showSoftInput(first_name.getEditText(), InputMethodManager.SHOW_IMPLICIT);

                // With the button gone, edit mode can be entered only once per screen instance.
                Edit_profile.setVisibility(View.GONE);
            }
        });

        mSaveChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilities.isNetworkAvailable(MyInformations.this)) {
                    // The last argument is looked up in Constants.subsidiaries keyed by the bank
                    // text, so the bank name determines it.
                    User user = new User(
                            first_name.getEditText().getText().toString(),
                            last_name.getEditText().getText().toString(),
                            email.getEditText().getText().toString(),
                            phone_number.getEditText().getText().toString(),
                            bank.getEditText().getText().toString(),
                            Constants.subsidiaries.get(bank.getEditText().getText().toString())
                    );

                    // The comparison goes through User.equals; when it reports a match nothing is
                    // written and a toast says there is no change.
                    if (current_user.equals(user)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.text_no_change), Toast.LENGTH_LONG).show();
                    } else {
                        // The Firestore document is keyed by the Firebase Auth uid of the
                        // signed-in account.
                        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        updateUser(uid, user);
                    }
                } else {
                    // An offline save only shows a dismissible error dialog, and the edits stay in
                    // the fields.
                    showErrorDialog(getString(R.string.text_check_connection_for_operation), true, "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        // Customize Actionbar
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorActionBar));

        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.menu_txt_center, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView mTitleTextView = mCustomView.findViewById(R.id.actionbar_textview);
        mTitleTextView.setText(getString(R.string.text_my_information));

        mActionBar.setCustomView(mCustomView, layoutParams);

        mActionBar.setDisplayShowCustomEnabled(true);
        // Hides the standard title so only the centred custom one shows.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Visibility is reported after the base start, and onStop reports the reverse before the
        // base stop, keeping the pair balanced.
        AppForegroundStateManager.getInstance().onActivityVisible(this);
    }

    @Override
    protected void onStop() {
        AppForegroundStateManager.getInstance().onActivityNotVisible(this);
        super.onStop();
    }

    /**
     * Validates the visible fields first and returns with only the field errors shown when they
     * fail, so callers do no checking of their own. The user argument was built by the caller from
     * those same fields.
     */
    private void updateUser(String uid, final User user) {
        if (!validateForm()) {
            return;
        }

        // set replaces the whole document at cr_users/uid with the User object's fields.
        db.collection("cr_users")
                .document(uid)
                .set(user)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // On success the keys that onCreate reads are rewritten, so the next
                            // visit shows the saved values; apply writes them in the background.
                            getSharedPreferences("SessionPrefs", MODE_PRIVATE)
                                    .edit()
                                    .putString("email", user.getEmail())
                                    .putString("first_name", user.getFirst_name())
                                    .putString("last_name", user.getLast_name())
                                    .putString("bank", user.getBank())
                                    .putString("phone_number", user.getMobile())
                                    .apply();
                        } else {
                            showErrorDialog(getString(R.string.text_technical_problem), true, "", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            // Returning here means the success dialog below is reached only after
                            // the preferences have been updated.
                            return;
                        }

                        MyInformations.this.Success(getString(R.string.text_updated_profile), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(MyInformations.this, Main.class);
                                // NEW_TASK with CLEAR_TASK removes this screen and everything
                                // beneath it, leaving Main as the task root, so back cannot return
                                // to the edited form.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                                finish();
                            }
                        });
                    }
                });


    }

    /**
     * Check if there are any changes of user or not.
     * If there are changes, ask the user to confirm before dismiss.
     */
    @Override
    public void onBackPressed() {
        // Built from the fields exactly as the save button builds it, so both paths detect changes
        // the same way.
        final User user = new User(
                first_name.getEditText().getText().toString(),
                last_name.getEditText().getText().toString(),
                email.getEditText().getText().toString(),
                phone_number.getEditText().getText().toString(),
                bank.getEditText().getText().toString(),
                Constants.subsidiaries.get(bank.getEditText().getText().toString())
        );

        if (!current_user.equals(user)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.text_want_save_change));
            builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    // Yes saves through updateUser. If validation fails, the screen stays open
                    // showing the field errors; if the write succeeds, the success dialog leads to
                    // Main.
                    updateUser(uid, user);
                }
            });

            builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The qualified super call reaches Base's back handling from inside the
                    // listener; a plain onBackPressed call here would rerun this override and show
                    // the dialog again.
                    MyInformations.super.onBackPressed();
                }
            });

            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routing the up arrow through onBackPressed gives it the same unsaved-change prompt as
        // the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The transition is applied right after super, the only point where Android honours it.
        Utilities.overridePendingTransitionEnter(this);
    }

    @Override
    public void finish() {
        super.finish();
        Utilities.overridePendingTransitionExit(this);
    }


    /**
     * Checks first name, last name, email, then phone in that order and stops at the first
     * failure, clearing errors on the fields that passed before it. For example, a valid first
     * name with an invalid last name clears the first name's error and sets one on the last name.
     */
    private boolean validateForm() {
        // Validate First Name
        if (!ValidateInputs.isValidName(first_name.getEditText().getText().toString().trim())) {
            first_name.setError(getString(R.string.error_message_invalid_first_name));
            return false;
        }
        // Validate Last Name
        if (!ValidateInputs.isValidName(last_name.getEditText().getText().toString().trim())) {
            first_name.setError(null);
            last_name.setError(getString(R.string.error_message_invalid_last_name));
            return false;
        }
        // Validate email
        if (!ValidateInputs.isValidEmail(email.getEditText().getText().toString().trim())) {
            first_name.setError(null);
            last_name.setError(null);
            email.setError(getString(R.string.error_message_invalid_email));
            return false;
        }
        // Validate phone number
        if (!ValidateInputs.isValidPhoneNo(phone_number.getEditText().getText().toString())) {
            first_name.setError(null);
            last_name.setError(null);
            email.setError(null);
            phone_number.setError(getString(R.string.error_cannot_be_empty));
            return false;
        }
        // Every check passed, so each of the four checked fields has its error removed.
        first_name.setError(null);
        last_name.setError(null);
        email.setError(null);
        phone_number.setError(null);
        return true;
    }
}
