/*
 * Shows one transaction that arrives as JSON under "MSG_KEY" in the launching intent: Gson parses
 * it into a Transaction whose fields fill the text views. The receipt button re-serializes the
 * parsed object for SendReceipt. The void button forwards the original JSON string to Annulation2
 * and closes this screen, unless the session flag "is_sup" is set. The action bar gets a centered
 * custom title and a back indicator.
 */
package com.obritia.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obritia.R;
import com.obritia.config.Constants;
import com.obritia.data.items.Transaction;
import com.obritia.utils.Utilities;
import com.google.gson.Gson;

import java.util.Locale;

public class DetailTransaction extends Base {

    TextView  tvAmount, tvCurrency, tvRrn, tvDate, tvTrans_id, tvService, tvServiceMeanName, tvSourceCard;
    Button btn_send_receipt, btn_void_trans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_transaction);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tvAmount = findViewById(R.id.amount);
        tvCurrency = findViewById(R.id.currency);
        tvRrn = findViewById(R.id.rrn);
        tvDate = findViewById(R.id.date);
        tvTrans_id = findViewById(R.id.trans_id);
        tvService = findViewById(R.id.service);
        tvServiceMeanName = findViewById(R.id.service_mean);
        tvSourceCard = findViewById(R.id.source_card);
        btn_send_receipt = findViewById(R.id.btn_send_receipt);
        btn_void_trans = findViewById(R.id.btn_void_trans);
        Bundle extras = getIntent().getExtras();
        // Without extras or without MSG_KEY, the views keep their layout text and neither button
        // gets a listener, so taps do nothing.
        if (extras != null) {
            if (extras.containsKey("MSG_KEY")) {
                String message = extras
                        .getString("MSG_KEY");
                Gson gson = new Gson();
                final Transaction transaction = gson.fromJson(message, Transaction.class);

                tvRrn.setText(String.format("N° %s", transaction.getRrn()));
                // The transaction's currency code is looked up in Constants.currency, and that
                // value is passed with the basic amount to the formatter.
                tvAmount.setText(Utilities.FormatAmount(transaction.getBasic_amount(),
                        Constants.currency.get(transaction.getCurrency())));
                // The currency label always comes from a string resource, whatever currency the
                // transaction carries.
                tvCurrency.setText(getString(R.string.nat_devise));
                tvTrans_id.setText(transaction.getTransaction_id());
                tvDate.setText(transaction.getDate1());
                // The service label comes from the French map when the device language is "fr" and
                // from the English map otherwise, keyed by the service id.
                if (Locale.getDefault().getLanguage().equals("fr")){
                    tvService.setText(Constants.servicefr.get(transaction.getService_id()));
                }else {
                    tvService.setText(Constants.serviceen.get(transaction.getService_id()));
                }
                tvSourceCard.setText(transaction.getMasked_pan());

                btn_send_receipt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DetailTransaction.this, SendReceipt.class);
                        // Tells SendReceipt that it was opened from this screen.
                        intent.putExtra("activity_name", "detail_transaction");
                        // Built from the parsed object, so SendReceipt gets only the fields that
                        // Transaction maps, unlike the void path, which passes the raw message.
                        intent.putExtra("MSG_KEY", new Gson().toJson(transaction));
                        startActivity(intent);
                    }
                });

                btn_void_trans.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Supervisor sessions may not void transactions
                        if(sessionSharedPreferences.getBoolean("is_sup", false))
                        {
                            AlertNotAuthorized();
                        }else{
                            Intent intent = new Intent(DetailTransaction.this, Annulation2.class);
                            // The JSON string is passed on exactly as it was received.
                            intent.putExtra("MSG_KEY", message);

                            startActivity(intent);
                            // Closing this screen means that going back from the void screen does
                            // not return to these details.
                            finish();
                        }

                    }
                });
            }
        }


        // Runs whether or not a transaction was bound.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorActionBar));
        View viewActionBar = getLayoutInflater().inflate(R.layout.menu_txt_center, null);
        // The title view wraps its width, fills the bar's height and is centered.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView title = viewActionBar.findViewById(R.id.actionbar_textview);
        title.setText(getString(R.string.text_transaction));

        actionBar.setCustomView(viewActionBar, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setHomeButtonEnabled(true);
        // Replaces the default up arrow with the app's back drawable.
        actionBar.setHomeAsUpIndicator(R.drawable.back);
    }

}
