package com.obritia;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host's part: Robolectric's toast, with the view the platform gives a text toast of an app that
 * targets API 29 or lower (a TextView with id android.R.id.message holding the text), which the
 * screens style through Toast.getView(). Registered for every test and the start in
 * robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowToastView extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
            TextView view = new TextView(context);
            view.setId(android.R.id.message);
            view.setText(text);
            toast.setView(view);
        }
        toast.setText(text);
        return toast;
    }
}
