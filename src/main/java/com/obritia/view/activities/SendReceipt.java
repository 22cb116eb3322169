/*
 * Sends a receipt for one transaction to an email address, a phone number or both, through
 * SendReceiptPresenter. onCreate asks the presenter for an ID token. The presenter's getToken
 * callback stores that token and wires the send button according to the "activity_name" extra. The
 * button either sends a transaction passed in as JSON, or first asks for the last transaction,
 * re-asking until one arrives whose id differs from App.lastTransaction. Edit_Receipt and
 * showError receive the outcome. showProgress and hideProgress swap the form for the progress view
 * while a request is pending.
 */
package com.obritia.view.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.androidnetworking.error.ANError;
import com.obritia.R;
import com.obritia.app.App;
import com.obritia.data.items.Transaction;
import com.obritia.presenter.SendReceiptPresenter;
import com.obritia.utils.ValidateInputs;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SendReceipt extends Connection implements SendReceiptPresenter.View {

    EditText PhoneNumberField;

    CountryCodePicker ccp;

    TextInputLayout email;

    LinearLayout progressBar;

    SendReceiptPresenter mPresenter;

    Button btn_send_receipt;

    /**
     * Stays null until the presenter calls getToken. The send button gets no listener before then,
     * so it cannot send without the token.
     */
    String idToken;

    LinearLayout linear_layout_main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sendreceipt);

        ccp = findViewById(R.id.ccp);

        PhoneNumberField = findViewById(R.id.PhoneNumberField);

        email =  findViewById(R.id.email);

        linear_layout_main = findViewById(R.id.linear_layout_main);

        progressBar = findViewById(R.id.progressBar);

        btn_send_receipt = findViewById(R.id.btn_send_receipt);

        // Binds the picker to the phone field, so getFullNumberWithPlus and isValidFullNumber read
        // the digits typed there.
        ccp.registerCarrierNumberEditText(PhoneNumberField);

        mPresenter = new SendReceiptPresenter(this);

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // The answer comes back through getToken below, which is where the send button gets its
        // click listener.
        mPresenter.getToken(firebaseUser, false);

        ActionBar mActionBar = getSupportActionBar();

        mActionBar.setBackgroundDrawable(this.getResources().getDrawable(R.color.colorActionBar));

        // inflate the custom action bar layout
        LayoutInflater mInflater = getLayoutInflater();

        View mCustomView = mInflater.inflate(R.layout.menu_txt_center, null);

        ActionBar.LayoutParams mLayoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        TextView mTitleTextView =  mCustomView.findViewById(R.id.actionbar_textview);

        mTitleTextView.setText(getString(R.string.title_send_notification));

        mActionBar.setCustomView(mCustomView, mLayoutParams);

        mActionBar.setDisplayShowCustomEnabled(true);

        mActionBar.setDisplayShowTitleEnabled(false);

        mActionBar.setDisplayHomeAsUpEnabled(true);

        mActionBar.setHomeButtonEnabled(true);

        mActionBar.setHomeAsUpIndicator(R.drawable.back);

    }

    /**
     * Builds the request body from the form and the transaction's rrn, merchant id and terminal
     * id. It returns early without showing progress when validateForm fails. It is called directly
     * from the button and also from getLastTransaction once a new transaction is found.
     */
    public void SendReceipt(Transaction transaction, Boolean isDuplicata) {

        String sphone = PhoneNumberField.getText().toString();

        String full_number = ccp.getFullNumberWithPlus();

        if (!validateForm()) {
            return;
        }

        // An empty phone field sends an empty mobile_number rather than whatever value the picker
        // returns.
        if (TextUtils.isEmpty(sphone)) {

            full_number = "";

        }

        JSONObject contactInfos = new JSONObject();

        try {

            contactInfos.put("email", email.getEditText().getText().toString().trim());

            contactInfos.put("mobile_number", full_number);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject params = new JSONObject();

        try {

            params.put("contactInfos", contactInfos);

            params.put("rrn", transaction.getRrn());

            params.put("merchantId", transaction.getMerchant_id());

            params.put("terminalId", transaction.getTerminal_id());

            params.put("isDuplicata", isDuplicata);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The form stays hidden until Edit_Receipt or getLastTransaction calls hideProgress on a
        // non-"000" response.
        showProgress();

        mPresenter.Edit_Receipt(idToken, params);
    }

    @Override
    public void showProgress() {
        linear_layout_main.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        linear_layout_main.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Receives the token and picks the button behaviour. Without extras, or without
     * "activity_name", the button is left with no listener.
     */
    @Override
    public void getToken(String idToken) {
        this.idToken = idToken;

        Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.containsKey("activity_name")) {
            final String activity_name = bundle.getString("activity_name");

            // The "detail_transaction" and "annulation2" branches are the same. Each decodes the
            // MSG_KEY JSON into a Transaction once and sends it with isDuplicata true on every
            // press.
            if (activity_name.equals("detail_transaction")) {

                String content = bundle.getString("MSG_KEY");

                Gson mGson = new Gson();

                final Transaction transaction = mGson.fromJson(content, Transaction.class);

                btn_send_receipt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SendReceipt(transaction, true);
                    }
                });
            } else if (activity_name.equals("annulation2")) {

                String content = bundle.getString("MSG_KEY");

                Gson mGson = new Gson();

                final Transaction transaction = mGson.fromJson(content, Transaction.class);

                btn_send_receipt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SendReceipt(transaction, true);
                    }
                });

            } else {

                // Any other activity_name sends the most recent transaction instead, found through
                // getLastTransaction, with isDuplicata false.
                btn_send_receipt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The form is checked before polling starts, so bad input shows its
                        // message without hiding the form. SendReceipt checks it again when the
                        // transaction arrives.
                        if (!validateForm()) {
                            return;
                        }

                        showProgress();

                        mPresenter.getLastTransaction(idToken);

                    }
                });
            }

        }


    }

    /**
     * Handles one poll for the latest transaction. If the first element has the same id as
     * App.lastTransaction, or the list is empty, it asks again at once. Example: stored id "A" and
     * reply "A" mean another request; reply "B" stores B and sends it. A respCode other than "000"
     * restores the form and shows a toast.
     */
    @Override
    public void getLastTransaction(JSONObject response) {

        try {

            if (response.getString("respCode").equals("000") && response.getJSONArray("message").length() != 0) {

                Gson gson = new Gson();

                Transaction transaction = gson.fromJson(response.getJSONArray("message").get(0).toString(), Transaction.class);

                try {
                    // If App.lastTransaction or either id is null, the call throws. The catch
                    // block then lets the transaction through as new.
                    if (transaction.get_id().equals(App.lastTransaction.get_id())) {
                        mPresenter.getLastTransaction(idToken);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Timber.e("New Last Transaction %s", transaction.toString());

                // Stored before sending, so the next press waits for a transaction later than this
                // one.
                App.lastTransaction = transaction;

                SendReceipt(transaction, false);

            } else if (response.getString("respCode").equals("000") && response.getJSONArray("message").length() == 0) {
                mPresenter.getLastTransaction(idToken);
            } else {
                hideProgress();
                Toast.makeText(getApplicationContext(), getString(R.string.text_technical_problem), Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void Edit_Receipt(JSONObject response) {
        try {
            // Only respCode "000" shows the success message. Its button leaves the screen. Any
            // other code brings the form back with the technical-problem toast.
            if (response.getString("respCode").equals("000")) {

                Success(getString(R.string.text_notification_sent), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

            } else {
                hideProgress();
                Toast.makeText(getApplicationContext(), getString(R.string.text_technical_problem), Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-zero error code means the server answered: the technical-problem dialog is shown and
     * the details are logged. Code 0 shows the check-connection message. Both dialogs only dismiss
     * themselves. The form is not restored here.
     */
    @Override
    public void showError(ANError error) {

        if (error.getErrorCode() != 0) {

            showErrorDialog(getString(R.string.text_technical_problem), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // received error from server
            // error.getErrorCode() - the error code from server
            // error.getErrorBody() - the error body from server
            // error.getErrorDetail() - just an error detail
            Timber.e("onError errorCode : %s", error.getErrorCode());
            Timber.e("onError errorBody : %s", error.getErrorBody());
            Timber.e("onError errorDetail : %s", error.getErrorDetail());

        } else {
            showErrorDialog(getString(R.string.text_check_connection_for_operation), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

    }

    /**
     * Needs at least one of phone or email. Each non-empty field must be valid: the phone through
     * the picker for the selected country, the email after trimming. Example: empty phone with
     * "x@y" checks only the email. A phone failure shows a centered toast. An email failure puts
     * the error on the email layout.
     */
    private boolean validateForm() {

        if (TextUtils.isEmpty(PhoneNumberField.getText().toString()) && TextUtils.isEmpty(email.getEditText().getText().toString())) {

            Toast.makeText(getApplicationContext(), getString(R.string.error_message_invalid_send_receipt_form), Toast.LENGTH_LONG).show();

            return false;
        }

        if(!TextUtils.isEmpty(PhoneNumberField.getText().toString())){

            if (!ccp.isValidFullNumber()) {

                Toast mToast = Toast.makeText(this, "Le numéro de téléphone que vous avez saisi est invalide pour " + ccp.getSelectedCountryName(), Toast.LENGTH_LONG);

                // The message is centered only when the toast's view holds the standard message
                // TextView.
                TextView v = mToast.getView().findViewById(android.R.id.message);
                if (v != null) {
                    v.setGravity(Gravity.CENTER);
                }

                mToast.show();

                return false;
            }

        }

        if(!TextUtils.isEmpty(email.getEditText().getText().toString())){

            if (!ValidateInputs.isValidEmail(email.getEditText().getText().toString().trim())) {
                email.setError(getString(R.string.error_message_invalid_email));
                return false;
            }

        }

		// The email error is cleared only when the whole form passes. An earlier email error stays
		// visible if the phone check fails.
		email.setError(null);

        return true;

    }

}
