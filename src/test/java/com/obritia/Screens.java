package com.obritia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.MerchantApiServer;

/**
 * Test support: starts the merchant API stand-in and points the app at it, follows the screens the
 * app starts, and idles the main looper while background work (HTTP, sign-in tasks) runs.
 */
public final class Screens {

    private Screens() {}

    /** Starts the merchant API stand-in once and points ApiEndPoint at it (before its class loads). */
    public static MerchantApiServer api() {
        try {
            MerchantApiServer server = MerchantApiServer.start();
            System.setProperty("merchant.api.url", server.baseUrl());
            return server;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, its clock going on 20 ms a turn as real time
     * goes by, so delayed posts run too; fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the screen has set its field (e.g. a token it fetches at start). */
    public static void waitForField(Object screen, String name) throws ReflectiveOperationException {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        waitFor(() -> {
            try {
                return field.get(screen) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The intent of the next screen the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the app starts a screen of this class, then opens it as the system would. */
    public static <T extends Activity> T opened(Class<T> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i = nextStarted(); i != null; i = nextStarted()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(screen, found[0]).setup().get();
    }

    /** Opens a screen directly, as its launcher would. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Signs in through the sign-in stand-in and waits for it. */
    public static void signIn(String email, String password) {
        api();
        boolean[] done = new boolean[1];
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> done[0] = true);
        waitFor(() -> done[0]);
    }
}
