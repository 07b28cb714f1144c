/*
 * Static permission helpers around ActivityCompat. enablePermission and openPhoneSettings cast the
 * given Context to Activity, so they need an Activity. enablePermission returns 1 when a rationale
 * should be shown, in which case nothing is requested, or 2 after starting the system prompt with
 * the given request code. The message strings and request codes are constants for callers.
 */
package com.valvilix.prodialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class PermissionModel {

    public static final int REQUEST_PERMISSION_SETTING = 1;
    public static final int REQUEST_CODE = 12;


    //Location

    public static final int REQUEST_LOCATION = 11;
    public static final String LOCATION_MESSAGE_STRING = "TP Smart requires LOCATION permission to access your location so that you can track your from web.Click allow button.";


    public static final String PHONE_MESSAGE_STRING = "TP Smart requires PHONE permission to access for functioning of this feature.Click allow button.";

    public static final String CAMERA_MESSAGE_STRING = "TP Smart requires CAMERA permission to capture intruder's photo.Click allow button.";

    //SMS
    public static final int REQUEST_SMS = 13;
    public static final String SMS_MESSAGE_STRING = "TP Smart requires read SMS permission to automatically detect OTP and other SMS related features.Click allow button.";


    public static int enablePermission(Context context, String permission, int requestCode) {
        // Both branches overwrite this, so the method returns 1 or 2, never 0.
        int value = 0;

        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
            Log.d("app", "******shouldShowRequestPermissionRationale*******");

            value =1;

        } else {
            Log.d("app", "******shouldShowRequestPermissionRationale 1*******");

            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);

        value = 2;
    }
    return value;
    }


    /**
     * True only for PERMISSION_GRANTED; unlike the other helpers it accepts any Context.
     */
    public static boolean isPermissionEnbled(Context context, String permission){
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

    }


    /**
     * Opens this app's settings page for a result with code REQUEST_PERMISSION_SETTING (1), which
     * the activity receives in onActivityResult.
     */
    public static void openPhoneSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        ((Activity)context).startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }
}
