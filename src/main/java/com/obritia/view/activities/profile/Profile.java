/*
 * Shows a profile menu whose three buttons each open another screen: MyInformations,
 * ChangePassword and Eterminal. onCreate inflates the layout, wires the buttons and then swaps the
 * action bar's title for a centred custom view with a back indicator. Every navigation out of
 * here, including the button clicks, goes through the overridden startActivity and finish, so each
 * one gets the enter or exit transition from Utilities. onStart and onStop report this screen's
 * visibility to the AppForegroundStateManager singleton.
 */
package com.obritia.view.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obritia.R;
import com.obritia.utils.AppForegroundStateManager;
import com.obritia.utils.Utilities;
import com.obritia.view.activities.Base;

/**
 * Profile menu opened from Main's drawer. It leads to MyInformations, ChangePassword and
 * Eterminal.
 */
public class Profile extends Base {

    /**
     * Package-private and assigned only in onCreate, after setContentView; before that they are
     * null.
     */
    Button btn_my_informations, btn_change_password, btn_eterminal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_profile);

        btn_my_informations = findViewById(R.id.btn_my_informations);
        btn_change_password = findViewById(R.id.btn_change_password);
        btn_eterminal = findViewById(R.id.btn_eterminal);

        btn_my_informations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This call resolves to this class's startActivity override, so the enter
                // transition is applied.
                startActivity(new Intent(Profile.this, MyInformations.class));
            }
        });

        btn_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Profile.this, ChangePassword.class));
            }
        });

        btn_eterminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Profile.this, Eterminal.class));
            }
        });

        // Customize Actionbar
        ActionBar mActionBar = getSupportActionBar();
        // The support action bar is used without a null check, so the activity's theme must supply
        // one.
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorActionBar));

        LayoutInflater mInflater = getLayoutInflater();
        // The view is inflated with no parent, so its sizing and centring come from the
        // layoutParams passed to setCustomView.
        View mCustomView = mInflater.inflate(R.layout.menu_txt_center, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView mTitleTextView = mCustomView.findViewById(R.id.actionbar_textview);
        mTitleTextView.setText(getString(R.string.title_profile));

        mActionBar.setCustomView(mCustomView, layoutParams);

        mActionBar.setDisplayShowCustomEnabled(true);
        // The default title is hidden so that only the centred custom title shows.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs after super.onStart, and the matching call in onStop runs before super.onStop,
        // so each visible report is paired with a not-visible one.
        AppForegroundStateManager.getInstance().onActivityVisible(this);
    }

    @Override
    protected void onStop() {
        AppForegroundStateManager.getInstance().onActivityNotVisible(this);
        super.onStop();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The transition is overridden after super.startActivity so that it applies to the start
        // that was just requested.
        Utilities.overridePendingTransitionEnter(this);
    }

    @Override
    public void finish() {
        super.finish();
        // As with startActivity, the exit transition is set only after super.finish.
        Utilities.overridePendingTransitionExit(this);
    }
}
