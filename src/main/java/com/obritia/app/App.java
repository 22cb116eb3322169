package com.obritia.app;

import android.app.Application;

import com.androidnetworking.AndroidNetworking;
import com.obritia.data.items.Transaction;

import timber.log.Timber;

/**
 * Application class named in the manifest. It sets up the networking library and logging at start.
 */
public class App extends Application {

    /**
     * Newest transaction seen: set by Main and ListTransaction from the first entry of a list, and
     * by SendReceipt once it has sent a receipt for a new one. Null until then.
     */
    public static Transaction lastTransaction;

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidNetworking.initialize(getApplicationContext());
        Timber.plant(new Timber.DebugTree());
    }
}
