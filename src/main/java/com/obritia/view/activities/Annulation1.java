/*
 * Runs the first step of voiding a transaction. The user enters a transaction reference, the form
 * is validated, and the presenter is asked to search by that reference with a Firebase ID token
 * fetched asynchronously in onCreate. The presenter answers through showSearchByTransId or
 * showError. On a match, the first result's JSON is passed to Annulation2 as MSG_KEY and this
 * screen finishes. showProgress and hideProgress swap the form for the progress view, and each
 * failing branch calls hideProgress so the form comes back. The other view callbacks are empty
 * because only the search is used here.
 */
package com.obritia.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.androidnetworking.error.ANError;
import com.obritia.R;
import com.obritia.presenter.ListTransactionPresenter;
import com.obritia.utils.Utilities;
import com.obritia.utils.ValidateInputs;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Annulation1 extends Connection implements ListTransactionPresenter.View {

    /**
     * Input field for the reference; validateForm checks its text and run_next sends it.
     */
    TextInputLayout trans_ref;
    /**
     * Written only by the getIdToken callback, and only when that task succeeds; run_next sends
     * whatever value it holds at click time.
     */
    String idToken;
    LinearLayout linear_layout_main, progressBar;
    ListTransactionPresenter mPresenter;

    String TAG = Annulation1.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annulation1);

        trans_ref = findViewById(R.id.trans_ref);

        linear_layout_main = findViewById(R.id.linear_layout_main);
        progressBar = findViewById(R.id.progressBar);

        // The presenter gets this activity as its View, so its results come back through the
        // callback methods below.
        mPresenter = new ListTransactionPresenter(this);



        // The offline check only warns: onCreate carries on, and the dialog button just dismisses
        // it.
        if (!Utilities.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.text_check_connection_for_operation), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mUser = mAuth.getCurrentUser();
        // false asks Firebase for the cached token unless it has expired, rather than forcing a
        // refresh.
        mUser.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    idToken = task.getResult().getToken();
                }
            }
        });

        Button btn_List = findViewById(R.id.btn_List);
        btn_List.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toList = new Intent(Annulation1.this, ListTransaction.class);
                startActivity(toList);
            }
        });

        ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorActionBar));
        View mCustomView = getLayoutInflater().inflate(R.layout.menu_txt_center, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        ((TextView)mCustomView.findViewById(R.id.actionbar_textview)).setText(getString(R.string.title_void_transaction));
        actionBar.setCustomView(mCustomView,layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.back);

    }

    @Override
    public void finish() {
        super.finish();
        Utilities.overridePendingTransitionExit(this);
    }


    /**
     * Takes a View so it can act as a click handler. When validation fails it sends no request and
     * leaves the field's error message showing.
     */
    public void run_next(View v){
        if (!validateForm()) {
            return;
        }else {
            showProgress();
            // The form is hidden before the request. It comes back through hideProgress in the
            // not-found, error-code, malformed-JSON and showError paths.
            mPresenter.showSearchByTransId(idToken, trans_ref.getEditText().getText().toString());
        }
    }

    @Override
    public void getToken(String token) {

    }

    @Override
    public void showProgress() {
        this.linear_layout_main.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        this.linear_layout_main.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showFirstData(JSONObject response) {

    }

    @Override
    public void showLoadMoreData(JSONObject response) {

    }

    @Override
    public void showLoadFirstDataBetweenDate(JSONObject response) {

    }

    @Override
    public void showLoadMoreDataBetweenDate(JSONObject response) {

    }

    @Override
    public void showSearchByTransId(JSONObject response) {
        try {
            // Only respCode "000" is acted on; any other code gets the technical-problem toast. An
            // empty message array means no match was found.
            if(response.getString("respCode").equals("000")) {
                if (response.getJSONArray("message").length() == 0) {
                    hideProgress();
                    Toast.makeText(getApplicationContext(), getString(R.string.text_transaction_not_found), Toast.LENGTH_LONG).show();
                } else {
                    Intent toNext = new Intent(this, Annulation2.class);
                    // Only the first match is forwarded, as its JSON string; Annulation2 parses it
                    // into a Transaction.
                    toNext.putExtra("MSG_KEY", response.getJSONArray("message").get(0).toString());
                    startActivity(toNext);
                    // Finishing removes this screen from the back stack, and this class's finish
                    // also plays the exit transition.
                    finish();
                }
            } else {
                hideProgress();
                Toast.makeText(getApplicationContext(), getString(R.string.text_technical_problem), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            hideProgress();
            e.printStackTrace();
        }
    }

    @Override
    public void showSendStatementResp(JSONObject response) {

    }

    @Override
    public void showTotalTransactionsResp(JSONObject response) {

    }

    @Override
    public void showLoadMoreProgress() {

    }

    @Override
    public void hideLoadMoreProgress() {

    }

    @Override
    public void showErrorMessage() {

    }

    @Override
    public void hideErrorMessage() {

    }

    @Override
    public void showProgressDialog(String message) {

    }

    @Override
    public void hideProgressDialog() {

    }

    @Override
    public void showError(ANError anError) {
        hideProgress();
        String error;
        // A nonzero code is the HTTP status of an error reply. Its dialog leaves the screen
        // through onBackPressed, and the code, body and detail are logged. A zero code shows the
        // connection message with a button that only dismisses.
        if (anError.getErrorCode() != 0) {
            error = getString(R.string.text_technical_problem);
            showErrorDialog(error, true, "", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            Timber.e("onError errorCode : %s", anError.getErrorCode());
            Timber.e("onError errorBody : %s", anError.getErrorBody());
            Timber.e("onError errorDetail : %s", anError.getErrorDetail());
        } else {
            showErrorDialog(getString(R.string.text_check_connection_for_operation), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }


    //Methods to check data
    private boolean validateForm() {
        // The check runs on the trimmed text. setError(null) on success clears a message left by
        // an earlier failed attempt.
        if (!ValidateInputs.isValidInput(trans_ref.getEditText().getText().toString().trim())) {
            trans_ref.setError(getString(R.string.error_message_invalid_rrn));
            return false;
        } else {
            trans_ref.setError(null);
            return true;
        }
    }

}
