/*
 * Read-only screen that shows the merchant and terminal identifiers stored in the session
 * preferences inherited from Base, under a centred custom action-bar title with a back indicator.
 */
package com.obritia.view.activities.profile;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obritia.R;
import com.obritia.view.activities.Base;

public class Eterminal extends Base {

    TextView tvMerchantId, tvTerminalId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eterminal);

        tvMerchantId = findViewById(R.id.merchant_id);
        tvTerminalId = findViewById(R.id.terminal_id);

        // Missing keys fall back to an empty string, so the views show blank text instead of
        // failing.
        tvMerchantId.setText(sessionSharedPreferences.getString("merchantId", ""));
        tvTerminalId.setText(sessionSharedPreferences.getString("terminalId", ""));

        // Customize Actionbar
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorActionBar));

        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.menu_txt_center, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView mTitleTextView = mCustomView.findViewById(R.id.actionbar_textview);
        mTitleTextView.setText(getString(R.string.title_mpos));

        mActionBar.setCustomView(mCustomView, layoutParams);

        mActionBar.setDisplayShowCustomEnabled(true);
        // The standard title is hidden so only the centred custom view shows; home-as-up with the
        // back drawable supplies the up arrow.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.back);
    }

}
