package com.obritia.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Tracks the screen in front and whether the app is in the foreground. Screens report themselves
 * visible in onStart and not visible in onStop.
 */
public class AppForegroundStateManager {

    private static AppForegroundStateManager sInstance;

    /**
     * Weak, so a finished screen is not kept alive by this singleton.
     */
    private WeakReference<Activity> mForegroundActivity;

    private boolean mAppInForeground;

    public static synchronized AppForegroundStateManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppForegroundStateManager();
        }
        return sInstance;
    }

    public void onActivityVisible(Activity activity) {
        mForegroundActivity = new WeakReference<>(activity);
        setAppInForeground(true);
    }

    /**
     * A screen being opened starts before the one that opened it stops, so only the screen still
     * recorded as in front clears the record.
     */
    public void onActivityNotVisible(Activity activity) {
        if (mForegroundActivity != null && mForegroundActivity.get() == activity) {
            mForegroundActivity = null;
            setAppInForeground(false);
        }
    }

    private void setAppInForeground(boolean inForeground) {
        if (mAppInForeground != inForeground) {
            mAppInForeground = inForeground;
            Timber.d("App in foreground: %s", inForeground);
        }
    }
}
