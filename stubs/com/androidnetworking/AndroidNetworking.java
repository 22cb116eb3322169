/*
 * Stand-in for the Fast Android Networking library (com.androidnetworking.AndroidNetworking), which is
 * not served here. Only what the app calls: initialize at start and post(url). Requests go out as real
 * HTTP through the JDK's HttpURLConnection on background threads.
 */
package com.androidnetworking;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidNetworking {

    /** Worker threads the requests run on (daemons, so they never keep the process alive). */
    static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "android-networking");
        t.setDaemon(true);
        return t;
    });

    /**
     * Kept for the app's start-up call. The JDK's HTTP client needs no set-up, so there is nothing to do.
     */
    public static void initialize(Context context) {
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
