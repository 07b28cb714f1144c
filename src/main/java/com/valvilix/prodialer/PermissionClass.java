/*
 * Runs the runtime-permission flow for one permission chosen by a numeric type, from check to
 * prompt to result. checkPermission reports straight to the callbacks when the permission is
 * already granted. Otherwise requestPermission picks a rationale dialog, a dialog pointing to app
 * settings, or the system prompt, and records in private preferences that the prompt was shown.
 * The owning activity has to pass its permission result to onRequestPermissionsResult, which
 * reports allow or deny. A single DialogYesNo field is reused, and each new dialog dismisses the
 * previous one if it is still showing.
 */
package com.valvilix.prodialer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class PermissionClass {
    /**
     * Preference file recording which permissions were already requested; each key below holds one
     * flag.
     */
    private static final String PERMISSION_PREFERENCES = "permission_preferences";
    private static final String PREFERENCES_PERMISSION_PHONE_STATUS = "permission_phone_status";
    private static final String PREFERENCES_PERMISSION_PHONE_CONTACT = "permission_phone_contact";
    private static final String PREFERENCES_PERMISSION_READ_SMS = "permission_phone_read_sms";
    private static final String PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE = "permission_phone_write_external_storage";
    private static final String PREFERENCES_PERMISSION_RECORD_AUDIO = "permission_phone_write_record_audio";
    private static final String PREFERENCES_PERMISSION_CAMERA = "permission_phone_camera";

    Activity activity;
    /**
     * One of the PERMISSIONS_REQUEST_* codes; it is also sent as the request code to
     * requestPermissions.
     */
    private int permissionType;
    private static final String TAG = PermissionClass.class.getName();
    PermissionCallBacks permissionCallBacks;
    /**
     * Set by the constructor from permissionType; it stays null for any code the constructor
     * switch does not handle.
     */
    String permission;
    /**
     * These values serve both as type selectors and as request codes; no value 4 is defined, so
     * none of the switches has a case for it.
     */
    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    public static final int PERMISSIONS_REQUEST_READ_CONTACT = 2;
    public static final int PERMISSIONS_REQUEST_WRITE_CONTACT = 3;

    public static final int PERMISSIONS_REQUEST_READ_SMS = 5;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 6;
    public static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 7;
    public static final int PERMISSIONS_REQUEST_CAMERA = 8;


    /**
     * Holds the last dialog shown, rationale or settings; each show method dismisses it first if
     * still visible, and closDialogIfOpen dismisses it on request.
     */
    DialogYesNo dialog = null;

    /**
     * Only stores its arguments and maps the type to a manifest permission; nothing is checked or
     * requested until checkPermission is called.
     */
    public PermissionClass(Activity activity, int permissionType, PermissionClass.PermissionCallBacks permissionCallBacks) {
        this.activity = activity;
        this.permissionType = permissionType;
        this.permissionCallBacks = permissionCallBacks;

        // For example PERMISSIONS_REQUEST_RECORD_AUDIO (7) selects RECORD_AUDIO, and
        // PERMISSIONS_REQUEST_READ_SMS (5) selects READ_SMS.
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_CONTACT:
                permission = Manifest.permission.READ_CONTACTS;
                break;

            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                permission = Manifest.permission.WRITE_CONTACTS;
                break;

            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                permission = Manifest.permission.READ_PHONE_STATE;
                break;
            case PERMISSIONS_REQUEST_READ_SMS:
                permission = Manifest.permission.READ_SMS;
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                permission = Manifest.permission.RECORD_AUDIO;
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                permission = Manifest.permission.CAMERA;
                break;
        }
    }

    /**
     * When the permission is granted, onPermissionAllowed runs before this returns; otherwise the
     * outcome arrives later, from a dialog button or from onRequestPermissionsResult.
     */
    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            // Callbacks are optional; with none set, an already granted permission has no visible
            // effect.
            if (permissionCallBacks != null)
                permissionCallBacks.onPermissionAllowed();
        }
    }

    // Request permission
    private void requestPermission() {
        // True after an earlier denial while the system still allows asking, so this branch
        // explains before asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            try {
                // Read-contacts from MainActivity while its isLocationAskedFirstTime flag is set
                // goes straight to the system prompt and skips the rationale dialog.
                if (activity instanceof MainActivity && permissionType == PERMISSIONS_REQUEST_READ_CONTACT) {
                    MainActivity mainActivity = (MainActivity) activity;
                    if (mainActivity.isLocationAskedFirstTime) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{permission},
                                permissionType);
                        return;
                    }
                }

            } catch (Exception e) {

            }
            // Reached for every other case in this branch, and also when the check above throws,
            // since that exception is ignored.
            showPermissionReason();
        } else if (isPermissionAsked()) {
            // With no rationale wanted but a saved flag showing an earlier request, the system
            // prompt is taken to be blocked, so the user is sent toward the app settings instead.
            showAppSettingsDialog();
        } else {    // Request
            // To Remember that the permission asked (or to detect when “Never ask again” might appear in the future).
            savePermissionAsked(true);
            // First request, for example READ_SMS: permission_phone_read_sms is stored as true,
            // then the system prompt opens, and its answer returns through
            // onRequestPermissionsResult with request code 5.
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    permissionType);
        }
    }


    //Reason to get a permission
    private void showPermissionReason() {
        // Dismissing a dialog still on screen keeps two dialogs from stacking when the request
        // runs again.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();

        String title = null;
        String msg = null;
        // PERMISSIONS_REQUEST_CAMERA leaves title and msg null, and read and write contacts share
        // the same texts.
        switch (permissionType) {
            case PERMISSIONS_REQUEST_CAMERA:
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission);
                break;

            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission);
                break;

            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                msg = activity.getString(R.string.msg_allow_read_phone_permission);

                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                title = activity.getString(R.string.title_allow_record_audio_permission);
                msg = activity.getString(R.string.msg_allow_record_audio_permission);
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                msg = activity.getString(R.string.msg_allow_write_external_storage_permission);
                break;

            case PERMISSIONS_REQUEST_READ_SMS:
                title = activity.getString(R.string.title_allow_read_sms_permission);
                msg = activity.getString(R.string.msg_allow_read_sms_permission);
                break;

        }
        // Yes dismisses and shows the system prompt with the same request code; No dismisses and
        // reports a denial at once without prompting.
        dialog = new DialogYesNo(activity, title, msg, activity.getString(R.string.allow),
                activity.getString(R.string.deny));
        dialog.setYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionType);
            }
        });
        dialog.setNoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (permissionCallBacks != null) permissionCallBacks.onPermissionDeny();
            }
        });
        dialog.show();
    }

    //Go to app setting permission
    public void showAppSettingsDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();


        String title = null;
        String msg = null;
        // Same texts as the rationale dialog, each followed by a blank line and a settings hint
        // for that permission; camera again leaves both null.
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_CONTACT:

                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_contact);
                break;

            case PERMISSIONS_REQUEST_WRITE_CONTACT:

                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_contact);
                break;


            case PERMISSIONS_REQUEST_READ_PHONE_STATE:

                title = activity.getString(R.string.title_allow_read_phone_permission);
                msg = activity.getString(R.string.msg_allow_read_phone_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_read_phone);
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                break;

            case PERMISSIONS_REQUEST_RECORD_AUDIO:

                title = activity.getString(R.string.title_allow_record_audio_permission);
                msg = activity.getString(R.string.msg_allow_record_audio_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_record_audio);
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:

                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                msg = activity.getString(R.string.msg_allow_write_external_storage_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_write_external_storage);
                break;

            case PERMISSIONS_REQUEST_READ_SMS:

                title = activity.getString(R.string.title_allow_read_sms_permission);
                msg = activity.getString(R.string.msg_allow_read_sms_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_read_sms);
                break;
        }

        // The positive button opens this app's details page in system settings; the negative one,
        // labelled not now, reports a denial.
        dialog = new DialogYesNo(activity, title, msg, activity.getString(R.string.app_settings),
                "not now");
        dialog.setYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The package URI selects this app; NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS
                // open settings in a separate task that stays off the back stack and out of
                // recents.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
                // No callback fires on this path, so the caller learns the outcome only by
                // checking the permission again later.
                dialog.dismiss();
            }
        });
        dialog.setNoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (permissionCallBacks != null) permissionCallBacks.onPermissionDeny();
            }
        });
        dialog.show();
    }

    /**
     * Writes the flag for the current type and commits synchronously, so isPermissionAsked sees it
     * on the very next call; a type without a case writes nothing.
     */
    private void savePermissionAsked(boolean value) {
        SharedPreferences sharedPref = activity.getSharedPreferences(PERMISSION_PREFERENCES,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        switch (permissionType) {
            case PERMISSIONS_REQUEST_CAMERA:
                editor.putBoolean(PREFERENCES_PERMISSION_CAMERA, value);
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                editor.putBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, value);

                break;

            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                // Shares the read-contacts key, so a request for either contacts permission marks
                // both as asked.
                editor.putBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, value);

                break;
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                editor.putBoolean(PREFERENCES_PERMISSION_PHONE_STATUS, value);

                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                editor.putBoolean(PREFERENCES_PERMISSION_RECORD_AUDIO, value);

                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                editor.putBoolean(PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE, value);

                break;

            case PERMISSIONS_REQUEST_READ_SMS:
                editor.putBoolean(PREFERENCES_PERMISSION_READ_SMS, value);

                break;

        }
        editor.commit();
    }

    /**
     * Returns the saved flag for the current type; false when it was never saved or the type has
     * no case.
     */
    private boolean isPermissionAsked() {
        boolean isPermissionAsked = false;
        SharedPreferences sharedPref = activity.getSharedPreferences(PERMISSION_PREFERENCES,
                Context.MODE_PRIVATE);

        switch (permissionType) {

            case PERMISSIONS_REQUEST_CAMERA:
                isPermissionAsked = sharedPref.getBoolean(PREFERENCES_PERMISSION_CAMERA, false);
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                isPermissionAsked = sharedPref.getBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, false);
                break;

            case PERMISSIONS_REQUEST_READ_CONTACT:
                isPermissionAsked = sharedPref.getBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, false);
                break;

            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                isPermissionAsked = sharedPref.getBoolean(PREFERENCES_PERMISSION_PHONE_STATUS, false);
                break;

            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                isPermissionAsked = sharedPref.getBoolean(PREFERENCES_PERMISSION_RECORD_AUDIO, false);
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                isPermissionAsked = sharedPref.getBoolean(PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE, false);
                break;

            case PERMISSIONS_REQUEST_READ_SMS:
                isPermissionAsked = sharedPref.getBoolean(PREFERENCES_PERMISSION_READ_SMS, false);
                break;
        }
        return isPermissionAsked;
    }

    /**
     * Called from the activity's own permission callback; requestCode is not compared, so only
     * results for this instance's request belong here.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked; an empty array, as when the request is interrupted,
        // counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (permissionCallBacks != null) permissionCallBacks.onPermissionAllowed();
        } else {
            if (permissionCallBacks != null) permissionCallBacks.onPermissionDeny();
        }
    }

    /**
     * Does nothing when no dialog was created or it is already hidden.
     */
    public void closDialogIfOpen() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * onPermissionAllowed follows a grant seen in checkPermission or in the result;
     * onPermissionDeny follows a denied result or the negative button on either dialog.
     */
    public interface PermissionCallBacks {
        public void onPermissionAllowed();

        public void onPermissionDeny();
    }

}
