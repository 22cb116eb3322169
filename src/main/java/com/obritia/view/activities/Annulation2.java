/*
 * Runs the second step of voiding a transaction. It parses the transaction JSON received as
 * MSG_KEY and shows its amount, reference, date, service and currency. When the companion terminal
 * is connected, it sends a void operation through the inherited doTransactionEx on a background
 * AsyncTask. onResume, onPclServiceConnected and onStateChanged switch the view between a
 * connected label and a disconnected label with a button that opens Connection. A C3 error of
 * "0000" leads to a success dialog and then SendReceipt with the same message. Any other code
 * opens a failure dialog offering retry or quit. Back and the cancel button both ask for
 * confirmation first.
 */
package com.obritia.view.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.obritia.R;
import com.obritia.config.Constants;
import com.obritia.data.items.Transaction;
import com.obritia.utils.Utilities;
import com.google.gson.Gson;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import java.nio.charset.Charset;
import java.util.Locale;

import timber.log.Timber;

public class Annulation2 extends Connection {


    /**
     * mtvState is shown when disconnected and mtvState_c when connected; mPosConnected and
     * mPosDisConnected switch them.
     */
    TextView mtvState, mtvState_c, amount, transref, date, service, currency;
    Button btn_cancel, btn_valid;
    ProgressDialog mProgress;
    /**
     * Parsed copy of message; run_annulation reads its rrn for the terminal segment.
     */
    Transaction transaction;
    /**
     * Raw JSON kept unchanged so it can be forwarded to SendReceipt after a successful void.
     */
    String message;
    Button _mposbutton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annulation2);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProgress = new ProgressDialog(this);
        // Not cancelable, so it stays up while the background task runs; only onPostExecute
        // dismisses it.
        mProgress.setCancelable(false);

        mtvState = findViewById(R.id.tvState);
        mtvState_c = findViewById(R.id.tvState_c);

        amount = findViewById(R.id.amount);
        transref = findViewById(R.id.transref);
        date = findViewById(R.id.date);
        service = findViewById(R.id.service);
        currency = findViewById(R.id.currency);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_valid = findViewById(R.id.btn_valid);
        _mposbutton = findViewById(R.id.btn_MPOS);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("MSG_KEY")) {
                message = extras.getString("MSG_KEY");
                transaction = new Gson().fromJson(message, Transaction.class);
                // The currency map turns the transaction's currency code into a label. The same
                // label goes into the currency view and is mapped back through currency2code in
                // run_annulation.
                amount.setText(Utilities.FormatAmount(transaction.getBasic_amount(),Constants.currency.get(transaction.getCurrency())));
                transref.setText("N°" + " " + transaction.getRrn());
                date.setText(Utilities.getDate("dd/MM/yyyy - HH:mm:ss", transaction.getDate()));
                // A French default locale picks servicefr; any other language falls back to
                // serviceen.
                if (Locale.getDefault().getLanguage().equals("fr")) {
                    service.setText(Constants.servicefr.get(transaction.getService_id()));
                } else {
                    service.setText(Constants.serviceen.get(transaction.getService_id()));
                }
                currency.setText(Constants.currency.get(transaction.getCurrency()));
            }
        }


        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Annulation2.this);
                alertDialogBuilder.setMessage(getString(R.string.text_quit) + " ?");
                alertDialogBuilder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Calling Annulation2.super skips this class's onBackPressed override,
                        // which would otherwise open the same confirmation dialog again.
                        Annulation2.super.onBackPressed();
                    }
                });

                alertDialogBuilder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialogBuilder.show();
            }
        });


        btn_valid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                run_annulation();
            }
        });

        _mposbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Annulation2.this, Connection.class);
                // Tells Connection which screen launched it.
                intent.putExtra("previous_activity", "annulation2");
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });


        if (!Utilities.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.text_check_connection_for_operation), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorActionBar));
        View mCustomView = getLayoutInflater().inflate(R.layout.menu_txt_center, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        ((TextView)mCustomView.findViewById(R.id.actionbar_textview)).setText(getString(R.string.text_void_transaction));
        actionBar.setCustomView(mCustomView,layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the connection views on each return to the foreground, for example after
        // coming back from Connection.
        if (isCompanionConnected()) {
            mPosConnected();
        } else {
            mPosDisConnected();
        }
    }

    @Override
    void onPclServiceConnected() {
        Timber.d("onPclServiceConnected");
        mPclService.addDynamicBridgeLocal(6000, 0);
        // The null checks on mtvState skip the view update while the views are still unbound.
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
    public void onStateChanged(String s) {
        // Any state other than the exact string "CONNECTED" is treated as disconnected.
        if (s.equals("CONNECTED")) {
            mPosConnected();
        } else {
            mPosDisConnected();
        }
    }

    @Override
    public void mPosConnected() {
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


    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Annulation2.this);
        alertDialogBuilder.setMessage(getString(R.string.text_quit) + " ?");
        alertDialogBuilder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Annulation2.super.onBackPressed();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.show();

    }

    /**
     * Works only while the companion is connected; otherwise it only shows a toast. The amount and
     * currency are read back from the displayed text, not from the transaction object.
     */
    public void run_annulation() {
        if (isCompanionConnected()) {
            View v = getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }


            mProgress.setMessage(getString(R.string.text_void_message));
            mProgress.show();


            TransactionIn transIn = new TransactionIn();
            TransactionOut transOut = new TransactionOut();
            // Commas are stripped, then FormatAmount uses the exponent for the nat_devise string,
            // not the transaction currency. Example: with "1,500" and an exponent of 2, "1500"
            // becomes "000000150000".
            transIn.setAmount(FormatAmount(amount.getText().toString().replace(",", ""), getString(R.string.nat_devise)));
            String currencyNumber = Constants.currency2code.get(currency.getText().toString());
            transIn.setCurrencyCode(currencyNumber);
            transIn.setOperation("J");
            transIn.setTermNum("58");
            long inBufferSize;
            long[] outBufferSize = new long[42];
            byte[] inBuffer;
            byte[] outBuffer = new byte[12];

            // Empty strings stand in for any missing preference. The segment is encoded in the
            // platform default charset, and inBufferSize is that byte count.
            String segment = Utilities.FormatMerIdTermIdRnn(sessionSharedPreferences.getString("merchantId", ""),
                    sessionSharedPreferences.getString("terminalId", ""),
                    transaction.getRrn(),
                    sessionSharedPreferences.getString("terminalLocalConfigVersion", ""));

            inBuffer = segment.getBytes(Charset.defaultCharset());
            inBufferSize = inBuffer.length;

            // THREAD_POOL_EXECUTOR runs the task in parallel rather than queuing it on AsyncTask's
            // default serial executor.
            new DoTransactionTask(transIn, transOut, 123, inBuffer, inBufferSize, outBuffer, outBufferSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.str_not_connected), Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Holds the request arguments. doInBackground makes the blocking doTransactionEx call off the
     * main thread, and onPostExecute handles the result on the main thread.
     */
    class DoTransactionTask extends AsyncTask<Void, Void, Boolean> {
        private TransactionIn transIn;
        private TransactionOut transOut;
        int appNumber;
        byte[] inBuffer;
        long inBufferSize;
        byte[] outBuffer;
        long[] outBufferSize;

        public DoTransactionTask(TransactionIn transIn, TransactionOut transOut, int appNumber, byte[] inBuffer,
                                 long inBufferSize, byte[] outBuffer, long[] outBufferSize) {
            Timber.d("DoTransactionTask CONSTRUCT");
            this.transIn = transIn;
            this.transOut = transOut;
            this.appNumber = appNumber;
            this.inBuffer = inBuffer;
            this.inBufferSize = inBufferSize;
            this.outBuffer = outBuffer;
            this.outBufferSize = outBufferSize;
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            return doTransactionEx(transIn, transOut, appNumber, inBuffer, inBufferSize, outBuffer, outBufferSize);

        }

        @Override
        protected void onPostExecute(Boolean success) {
            mProgress.dismiss();
            // The outcome comes from transOut's C3 error code, not from the returned Boolean.
            // "0000" counts as success, and any other value opens the failure dialog.
            if (transOut.getC3Error().equals("0000")) {
                Success(getString(R.string.text_successful_void), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Annulation2.this, SendReceipt.class);
                        intent.putExtra("activity_name", "annulation2");
                        // The original JSON is forwarded unchanged, with activity_name telling
                        // SendReceipt which screen it came from.
                        intent.putExtra("MSG_KEY", message);
                        startActivity(intent);
                        finish();
                    }
                });
            }else{
                ShowFailedDialog();
            }
        }

    }

    /**
     * Retry cancels the dialog and reruns run_annulation: the keyboard is hidden again, progress
     * is shown and a new task starts. Quit leaves without the confirmation dialog.
     */
    public void ShowFailedDialog() {
        final Dialog MyDialog = new Dialog(Annulation2.this);
        MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        MyDialog.setContentView(R.layout.dialog_failed);
        MyDialog.setTitle("My Custom Dialog");
        Button btn_retry = MyDialog.findViewById(R.id.btn_retry);
        Button btn_quit = MyDialog.findViewById(R.id.btn_quit);
        TextView result_title = MyDialog.findViewById(R.id.tv_success);
        result_title.setText(getString(R.string.text_void_failed));

        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyDialog.cancel();
                run_annulation();
            }
        });

        btn_quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Annulation2.super.onBackPressed();
                MyDialog.cancel();
            }
        });

        MyDialog.show();

        // Resized after show(). The current attributes are copied first so only the width changes:
        // a 1080-pixel-wide screen gives a 1052-pixel dialog.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(MyDialog.getWindow().getAttributes());
        lp.width = screenWidth - 28;
        MyDialog.getWindow().setAttributes(lp);
    }

    /**
     * Appends the currency's decimal zeros to the amount and left-pads it with zeros to 12 digits.
     */
    public String FormatAmount(String montant, String devise) {
        // Builds a string of exponent NUL chars and replaces them with '0'; an exponent of 2 gives
        // "00".
        String zeros = new String(new char[Constants.currency2exponent.get(devise)]).replace('\0', '0');
        montant += zeros;

        // For example, "150000" needs six pad zeros, so substring(0, 6) gives "000000" and the
        // result is "000000150000". A value longer than 12 digits after the zeros are appended
        // makes substring throw StringIndexOutOfBoundsException.
        return "000000000000".substring(0, 12 - montant.length()) + montant;
    }

}
