/*
 * Purchase takes an amount, turns it into a 12-digit minor-unit string and runs a purchase on the
 * connected terminal through the inherited doTransactionEx. run_purchase checks the link and the
 * amount, then builds the TransactionIn. It also builds a buffer from the merchant, terminal and
 * config-version keys in the session preferences. Everything is handed to DoTransactionTask, which
 * runs off the UI thread. The result leads either to a success dialog and SendReceipt, or to a
 * failure dialog whose retry repeats run_purchase. Connection callbacks and onResume keep the
 * terminal button and the status labels in step with the link.
 */
package com.obritia.view.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.obritia.R;
import com.obritia.config.Constants;
import com.obritia.utils.Utilities;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import java.nio.charset.Charset;

public class Purchase extends Connection {

    TextView tvMsg;
    EditText tvAmount;
    Button btn_purchase, _mposbutton;
    /**
     * A single non-cancelable dialog is reused for every attempt. run_purchase shows it and
     * onPostExecute dismisses it.
     */
    ProgressDialog mProgress;
    /**
     * mtvState is shown while disconnected and mtvState_c while connected, as set by mPosConnected
     * and mPosDisConnected.
     */
    TextView mtvState, mtvState_c;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // The screen stays on while this activity is in front, so the device does not sleep while
        // waiting on the terminal.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(false);
        mtvState = findViewById(R.id.tvState);
        mtvState_c = findViewById(R.id.tvState_c);
        tvAmount = findViewById(R.id.tvamount);
        btn_purchase = findViewById(R.id.btn_purchase);
        _mposbutton = findViewById(R.id.btn_MPOS);
        tvMsg = findViewById(R.id.tvMsg);

        _mposbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the connection screen with "purchase" as the origin. onResume refreshes
                // the labels when the user comes back.
                Intent intent = new Intent(Purchase.this, Connection.class);
                intent.putExtra("previous_activity", "purchase");
                startActivity(intent);
                overridePendingTransition(R.anim.fadein,R.anim.fadeout);
            }
        });


        tvAmount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Only a field that is exactly "0" is cleared, so an amount cannot start with
                // zero, while "10" stays. The setText call fires the watcher again with an empty
                // string, which passes.
                if (s.toString().equals("0")) {
                    tvAmount.setText("");
                    Toast.makeText(Purchase.this, getString(R.string.text_invalid_entry), Toast.LENGTH_SHORT).show();
                }

            }

            public void afterTextChanged(Editable s) {
            }
        });

        if (!Utilities.isNetworkAvailable(this)) {
            // The dialog only warns; the form stays usable.
            showErrorDialog(getString(R.string.text_check_connection_for_operation), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        btn_purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                run_purchase();
            }
        });

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorActionBar));
        LayoutInflater inflator = this.getLayoutInflater();
        View v = inflator.inflate(R.layout.menu_txt_center, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView title = v.findViewById(R.id.actionbar_textview);
        title.setText(getString(R.string.title_payment));
        actionBar.setCustomView(v, layout);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.back);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The link can change while another screen is in front, so the views are refreshed on
        // every resume.
        if (isCompanionConnected()) {
            mPosConnected();
        } else {
            mPosDisConnected();
        }
    }

    @Override
    void onPclServiceConnected() {
        // Runs once the service is bound, and then sets the views from the current link state.
        mPclService.addDynamicBridgeLocal(6000, 0);
        if (isCompanionConnected()) {
            if (mtvState != null) {
                mPosConnected();
            }
        } else {
            if (mtvState != null) {
                mPosDisConnected();
            }
        }
    }


    @Override
    public void onStateChanged(String state) {
        // Any state string other than exactly "CONNECTED" is treated as disconnected.
        if (state.equals("CONNECTED")) {
            mPosConnected();
        } else {
            mPosDisConnected();
        }
    }

    /**
     * Runs a purchase transaction on the connected terminal.
     */
    public void run_purchase() {

        // Both checks return before the progress dialog opens, so a refused attempt leaves no
        // dialog to dismiss.
        if (!isCompanionConnected()) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_not_connected), Toast.LENGTH_LONG).show();
            return;
        }

        // Only an empty field is refused here; the "0" watcher already keeps a lone zero out.
        if (tvAmount.getText().toString().equals("")) {
            tvAmount.requestFocus();
            tvAmount.setError(getString(R.string.text_enter_amount));
            return;
        }


        // check if a view has focus and hide the keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        TransactionIn transactionIn = new TransactionIn();
        TransactionOut transactionOut = new TransactionOut();
        mProgress.setMessage(getString(R.string.text_payment_in_progress));
        mProgress.show();

        // The currency code and the exponent used by FormatAmount both come from maps keyed by
        // R.string.nat_devise. For example, an entry of "25" with an exponent of 2 is sent as
        // "000000002500".
        transactionIn.setAmount(FormatAmount(tvAmount.getText().toString(), getString(R.string.nat_devise)));
        transactionIn.setCurrencyCode(Constants.currency2code.get(getString(R.string.nat_devise)));
        transactionIn.setOperation("C");
        transactionIn.setTermNum("58");

        // inBuffer: merId + termId + rnn
        byte[] outBuffer = new byte[50];
        long[] outBufferSize = new long[50];

        // Missing session keys become empty strings, and the rnn slot is passed as null.
        String segment = Utilities.FormatMerIdTermIdRnn(sessionSharedPreferences.getString("merchantId", ""),
                        sessionSharedPreferences.getString("terminalId", ""),
                        null,
                sessionSharedPreferences.getString("terminalLocalConfigVersion", ""));
        // The segment is encoded with the platform default charset. The size sent is its byte
        // count, not its character count.
        byte[] inBuffer = segment.getBytes(Charset.defaultCharset());
        long inBufferSize = inBuffer.length;


        int appNumber = 123;

        // THREAD_POOL_EXECUTOR runs the task in parallel, rather than queuing it behind other
        // AsyncTasks on the default serial executor.
        new DoTransactionTask(transactionIn, transactionOut, appNumber,
                inBuffer, inBufferSize, outBuffer, outBufferSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds the arguments so the call can run in doInBackground. transOut is the same object that
     * run_purchase created, and onPostExecute reads the outcome from it.
     */
    class DoTransactionTask extends AsyncTask<Void, Void, Boolean> {
        private TransactionIn transIn;
        private TransactionOut transOut;
        int appNumber;
        byte[] inBuffer;
        long inBufferSize;
        byte[] outBuffer;
        long[] outBufferSize;


        public DoTransactionTask(TransactionIn trIn, TransactionOut trOut, int appcNumber,
                                 byte[] inBuf, long inBufSize,
                                 byte[] outBuf, long[] outBufSize) {
            super();

            transIn = trIn;
            transOut = trOut;
            appNumber = appcNumber;
            inBuffer = inBuf;
            inBufferSize = inBufSize;
            outBuffer = outBuf;
            outBufferSize = outBufSize;
        }


        @Override
        protected Boolean doInBackground(Void... v) {

            // Runs on a background thread, so the terminal exchange does not block the UI.
            return doTransactionEx(transIn, transOut, appNumber, inBuffer, inBufferSize, outBuffer, outBufferSize);

        }

        @Override
        protected void onPostExecute(Boolean result) {
            mProgress.dismiss();
            // Only transOut's C3 error code decides the outcome. "0000" is success; anything else
            // shows the failure dialog.
            if (transOut.getC3Error().equals("0000")) {
                Success(getString(R.string.text_successful_payment), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On success, SendReceipt opens and Purchase closes, so pressing back from
                        // the receipt skips this screen.
                        Intent intent = new Intent(Purchase.this, SendReceipt.class);
                        intent.putExtra("activity_name", "purchase");
                        startActivity(intent);
                        finish();

                    }
                });

            } else {
                ShowFailedDialog();
            }
        }
    }


    /**
     * Appends the currency's minor-unit zeros and left-pads the amount to 12 digits.
     **/
    public String FormatAmount(String principlenumber, String ex_currency) {

        // new char[n] is filled with '\0', which replace turns into n zeros. For example, "123"
        // with an exponent of 3 becomes "123000", then "000000123000". The padded string must be
        // at most 12 characters, because the substring length is 12 minus its length.
        String minorUnits = principlenumber + new String(new char[Constants.currency2exponent.get(ex_currency)]).replace('\0', '0');
        return "000000000000".substring(0, 12 - minorUnits.length()) + minorUnits;
    }

    public void ShowFailedDialog() {
        final Dialog MyDialog = new Dialog(Purchase.this);
        MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        MyDialog.setContentView(R.layout.dialog_failed);
        MyDialog.setTitle("My Custom Dialog");

        Button btnRetry = MyDialog.findViewById(R.id.btn_retry);
        Button btnQuit = MyDialog.findViewById(R.id.btn_quit);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry closes the dialog and repeats run_purchase with the current field, so the
                // link and the amount are checked again.
                MyDialog.cancel();
                run_purchase();
            }
        });
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyDialog.cancel();
            }
        });

        MyDialog.show();

        // After show, the dialog window is widened to the screen width minus 28 pixels.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(MyDialog.getWindow().getAttributes());
        layoutParams.width = width - 28;

        MyDialog.getWindow().setAttributes(layoutParams);

    }

    @Override
    public void startActivity(Intent intent) {
        // Every screen opened from here gets the enter transition from Utilities.
        super.startActivity(intent);
        Utilities.overridePendingTransitionEnter(this);
    }


    @Override
    public void mPosConnected() {
        // While connected, the button that opens the connection screen is hidden.
        _mposbutton.setVisibility(View.GONE);
        mtvState.setVisibility(View.GONE);
        mtvState_c.setVisibility(View.VISIBLE);


    }

    @Override
    public void mPosDisConnected() {
        _mposbutton.setVisibility(View.VISIBLE);
        mtvState.setVisibility(View.VISIBLE);
        mtvState_c.setVisibility(View.GONE);
    }

}
