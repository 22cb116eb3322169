/*
 * Checks one runtime permission and, if it is missing on API 23 or later, asks the user for it
 * through the hosting activity. The request is tagged with one of the nested request codes so that
 * the activity's permission-result callback can tell which request was answered.
 */
package com.obritia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

/*
 * Permission class defines permission related request codes and inner classes used by activities/fragments
 * to identify the granted permission. call its "askPermission()" to validate the request.
 */

public class Permission
{
    /**
     * Request codes passed to requestPermissions and echoed back in the result callback; each
     * value is distinct so callers can tell results apart.
     */
    public static class MarshmallowIntentId
    {
        public static final int REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
        public static final int REQUEST_ID_READ_EXTERNAL_STORAGE_PERMISSION = 2;
        public static final int REQUEST_ID_READ_SMS_INTENT = 3;
        public static final int REQUEST_ID_ACCESS_FINE_LOCATION_INTENT = 4;
        public static final int REQUEST_ID_ACCESS_CONTACTS_INTENT = 5;
    }

    /**
     * Returns true when the permission is already held or the device is below API 23. Otherwise it
     * starts the system dialog and returns false, and the answer arrives later in the result
     * callback. The context must be an Activity because of the cast.
     */
    public static boolean askPermission(Context context, int requestCode, String permission)
    {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            int hasPermission = ActivityCompat.checkSelfPermission(context, permission);
            if (hasPermission != PackageManager.PERMISSION_GRANTED)
            {
                granted = false;
                ActivityCompat.requestPermissions((Activity)context, new String[]{permission}, requestCode );
            }
        }

        return granted;
    }

}
