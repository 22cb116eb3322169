package com.obritia.view.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obritia.R;
import com.obritia.config.Constants;

/**
 * Base of every screen. It opens the session and remember-me preferences and shows the shared
 * error and success dialogs.
 */
public class Base extends AppCompatActivity {

    /**
     * "SessionPrefs": profile, e-terminal ids and the is_sup flag of the signed-in account.
     */
    public SharedPreferences sessionSharedPreferences;

    /**
     * "RememberMePrefs": the e-mail of the last sign in.
     */
    public SharedPreferences rememberMeSharedPreferences;

    /**
     * The dialog last shown by showErrorDialog or Success. Callers dismiss it from their button
     * listeners.
     */
    public Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ready before the subclasses' onCreate bodies read them.
        sessionSharedPreferences = getSharedPreferences(Constants.SessionPREFERENCES, MODE_PRIVATE);
        rememberMeSharedPreferences = getSharedPreferences(Constants.RememberMePREFERENCES, MODE_PRIVATE);
    }

    /**
     * An empty buttonText keeps the layout's default label. The button only runs listener, so the
     * listener must dismiss the dialog itself.
     */
    public void showErrorDialog(String message, boolean cancelable, String buttonText, View.OnClickListener listener) {
        Button button = showDialog(R.layout.dialog_error, R.id.error_message, message, cancelable, R.id.btn_error, listener);
        if (!buttonText.equals("")) {
            button.setText(buttonText);
        }
    }

    /**
     * Not cancelable, so the flow goes on only through the button and its listener.
     */
    public void Success(String message, View.OnClickListener listener) {
        showDialog(R.layout.dialog_success, R.id.success_message, message, false, R.id.btn_success, listener);
    }

    /**
     * Shows the layout as this screen's dialog with the message, its button running listener.
     */
    private Button showDialog(int layout, int messageId, String message, boolean cancelable, int buttonId, View.OnClickListener listener) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        ((TextView) dialog.findViewById(messageId)).setText(message);
        Button button = dialog.findViewById(buttonId);
        button.setOnClickListener(listener);
        dialog.show();
        return button;
    }

    /**
     * Shown to supervisor accounts, which may not run terminal operations.
     */
    public void AlertNotAuthorized() {
        showErrorDialog(getString(R.string.text_operation_not_authorized), true, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The screens show a back arrow as their home button: it goes back as the back key does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the soft keyboard of the focused view, if any view has focus.
     */
    public void closeKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
