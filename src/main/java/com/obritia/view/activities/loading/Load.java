/*
 * Splash screen that spins a loading icon and counts up a percentage in steps of 27 every 750 ms.
 * When the count reaches 81 it opens Main if a Firebase user is signed in, or Login otherwise, and
 * finishes itself.
 */
package com.obritia.view.activities.loading;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obritia.BuildConfig;
import com.obritia.R;
import com.obritia.utils.Utilities;
import com.obritia.view.activities.Base;
import com.obritia.view.activities.Main;
import com.obritia.view.activities.login.Login;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class Load extends Base {

    TextView loading_percentage;

    TextView tvCopyright;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load);

        loading_percentage = findViewById(R.id.loading_percentage);

        tvCopyright =  findViewById(R.id.tv_copyright);

        tvCopyright.setText(String.format(getString(R.string.text_copyright), BuildConfig.VERSION_NAME));

        startAnimationLoading();

    }

    /**
     * Takes the values 0, 27 and 54, which are displayed, and then 81, which triggers navigation.
     * So the screen leaves after three 750 ms delays.
     */
    int progress = 0;

    /**
     * Each call restarts a 750 ms rotation and, unless it navigates, posts itself again after 750
     * ms. The spin and the counter therefore advance together.
     */
    void startAnimationLoading() {

        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(750);

        rotate.setInterpolator(new LinearInterpolator());

        ImageView image = findViewById(R.id.load);

        image.startAnimation(rotate);

        if (progress == 81) {

            Intent intent;

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null) {
                intent = new Intent(this, Main.class);
            } else {
                intent = new Intent(this, Login.class);
            }

            startActivity(intent);

            Utilities.overridePendingTransitionEnter(this);

            // Finishing removes the splash from the back stack. The return stops any further
            // re-posting.
            this.finish();
            return;

        } else if (progress < 100) {
            loading_percentage.setText(String.format("%s", progress));
        }

        progress = progress + 27;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAnimationLoading();
            }
        }, 750);

    }

}
