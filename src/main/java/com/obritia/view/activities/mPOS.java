/*
 * Menu screen with three buttons: one opens Purchase, one Annulation1, and one a new Connection
 * screen. It also sets up a custom action bar with a centered title and a custom back indicator.
 * The startActivity override adds the Utilities enter transition to every launch made through it,
 * which includes all three buttons.
 */
package com.obritia.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obritia.R;
import com.obritia.utils.Utilities;

public class mPOS extends Connection {

    /**
     * Kept as a field, unlike the other two buttons, which are local to onCreate.
     */
    Button btn_mpos_choice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mpos);

        Button btn_purchase = findViewById(R.id.btn1);

        Button btn_void = findViewById(R.id.btn2);

        btn_mpos_choice = findViewById(R.id.btn_mpos_choice);

        btn_purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mPOS.this, Purchase.class);

                startActivity(intent);

            }
        });

        btn_void.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mPOS.this, Annulation1.class);

                startActivity(intent);

            }
        });

        btn_mpos_choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The mPOS.this receiver routes the call through the override below, so the
                // Utilities transition is requested first.
                Intent intent = new Intent(mPOS.this, Connection.class);

                startActivity(intent);

                // Called after startActivity returns, so this fade is the later transition request
                // for this launch.
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);

            }
        });

        ActionBar mActionBar = getSupportActionBar();

        mActionBar.setBackgroundDrawable(this.getResources().getDrawable(R.color.colorActionBar));

        // inflate the custom action bar layout
        LayoutInflater mInflater = getLayoutInflater();

        View mCustomView = mInflater.inflate(R.layout.menu_txt_center, null);

        ActionBar.LayoutParams mLayoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        TextView mTitleTextView = mCustomView.findViewById(R.id.actionbar_textview);

        mTitleTextView.setText(getString(R.string.title_mpos));

        mActionBar.setCustomView(mCustomView, mLayoutParams);

        mActionBar.setDisplayShowCustomEnabled(true);

        mActionBar.setDisplayShowTitleEnabled(false);

        mActionBar.setDisplayHomeAsUpEnabled(true);

        mActionBar.setHomeButtonEnabled(true);

        mActionBar.setHomeAsUpIndicator(R.drawable.back);

    }

    /**
     * Covers every startActivity(Intent) call made on this activity. Callers do not need to
     * request the enter transition themselves.
     */
    @Override
    public void startActivity(Intent intent) {

        super.startActivity(intent);

        Utilities.overridePendingTransitionEnter(this);

    }

}
