/*
 * Shows the about screen: a custom centred action-bar title with a back arrow, plus a version
 * label. onStart and onStop report this activity's visibility to the shared
 * AppForegroundStateManager instance. Every startActivity and finish is followed by the Utilities
 * enter or exit transition, so moves into and out of this screen are animated.
 */
package com.obritia.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obritia.BuildConfig;
import com.obritia.R;
import com.obritia.utils.AppForegroundStateManager;
import com.obritia.utils.Utilities;

public class AboutApp extends Base {


    TextView tvAppVersion;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutapp);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorActionBar));
        // Inflated with a null parent, so the LayoutParams passed to setCustomView alone decide
        // its size: wrap-content width, full bar height, centred.
        View mCustomView = getLayoutInflater().inflate(R.layout.menu_txt_center, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ((TextView)mCustomView.findViewById(R.id.actionbar_textview)).setText(getString(R.string.text_about_app));
        actionBar.setCustomView(mCustomView,layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        // Hiding the default title leaves only the custom centred text; otherwise both titles
        // would show.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.back);

        tvAppVersion = findViewById(R.id.tv_app_version);
        // The label is "CR-V", the version name, "-" and BuildConfig's fixed timestamp formatted as
        // yyyyMMdd. The date part therefore never follows the current time.
        tvAppVersion.setText(String.format("CR-V%s-%s", BuildConfig.VERSION_NAME, Utilities.getDate("yyyyMMdd", BuildConfig.TIMESTAMP)));

    }


    @Override
    protected void onStart() {
        super.onStart();
        AppForegroundStateManager.getInstance().onActivityVisible(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onActivityVisible in onStart, so the manager gets one not-visible call for
        // each visible call.
        AppForegroundStateManager.getInstance().onActivityNotVisible(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition only applies when it comes right after startActivity or
        // finish, so super is called first.
        Utilities.overridePendingTransitionEnter(this);
    }

    @Override
    public void finish() {
        super.finish();
        Utilities.overridePendingTransitionExit(this);
    }

}
