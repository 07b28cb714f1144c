package com.valvilix.prodialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ScreensAndReceiversTest extends AppHarness {

    @Test
    public void rtpSettingsShowSavedValuesAndSaveFileAndPrefs() throws Exception {
        // With storage mounted, saving writes config_rtp.cfg.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Stored before the screen opens, so the field must show it.
        RuntimeEnvironment.getApplication().getSharedPreferences(RTPSettingsActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("jumbleType", "2").commit();
        MainActivity main = startRegistered();
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_rtp_settings));
        RTPSettingsActivity rtp = Robolectric.buildActivity(RTPSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout list = rtp.findViewById(R.id.rtp_settings_list);
        // Nine setting rows plus one more child; each row holds a label at index 0 and an EditText
        // at index 1.
        assertEquals(10, list.getChildCount());
        EditText[] values = new EditText[9];
        for (int i = 0; i < 9; i++)
            values[i] = (EditText) ((LinearLayout) list.getChildAt(i)).getChildAt(1);
        assertEquals("jumbleType", ((TextView) ((LinearLayout) list.getChildAt(2)).getChildAt(0)).getText().toString());
        assertEquals("2", values[2].getText().toString());
        // A setting never saved shows "0".
        assertEquals("0", values[0].getText().toString());

        values[1].setText("3");
        // An emptied field is saved as "0", as the file check below shows.
        values[2].setText("");
        rtp.findViewById(R.id.save_button).performClick();
        String file = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "config_rtp.cfg").toPath()));
        // All nine keys, in fixed order, each line ending in CRLF.
        assertEquals("isRandomPayloadOn=0\r\npayloadFrameCount=3\r\njumbleType=0\r\nseqPosType=0\r\nseqIncType=0\r\n"
                + "payloadEncryptType=0\r\nrtpHeaderType=0\r\nrtpFooterType=0\r\npktEncryptType=0\r\n", file);
        SharedPreferences saved = rtp.getSharedPreferences(RTPSettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals("3", saved.getString("payloadFrameCount", null));
        assertEquals("0", saved.getString("jumbleType", null));
        assertEquals("File Updated", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, saving must not change the prefs either.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        values[1].setText("5");
        rtp.findViewById(R.id.save_button).performClick();
        assertEquals("3", saved.getString("payloadFrameCount", null));
    }

    @Test
    public void bootStartsTheAppOnlyWithAutostart() {
        Application app = RuntimeEnvironment.getApplication();
        StartAppAtBootReceiver receiver = new StartAppAtBootReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs.edit().putBoolean("pref_key_autostart", true).commit();
        // Even with autostart on, any action other than boot is ignored.
        receiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
        assertNull(shadowOf(app).getNextStartedActivity());
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A receiver context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start one.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Keeps only the latest callback, so each check sees the most recent outcome.
     */
    private static class Outcome implements PermissionClass.PermissionCallBacks {
        String result;

        public void onPermissionAllowed() {
            result = "allowed";
        }

        public void onPermissionDeny() {
            result = "denied";
        }
    }

    @Test
    public void permissionRequestsExplainAndSendToAppSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Outcome outcome = new Outcome();
        PermissionClass permission = new PermissionClass(activity, PermissionClass.PERMISSIONS_REQUEST_RECORD_AUDIO, outcome);

        permission.checkPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PERMISSION_DENIED; code 7 matches the request code checked below.
        permission.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals("denied", outcome.result);

        // With a rationale due, a dialog explains first. Yes re-requests the permission, No
        // reports denied.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        permission.checkPermission();
        DialogYesNo reason = (DialogYesNo) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_allow_record_audio_permission),
                ((TextView) reason.findViewById(R.id.dialog_message)).getText().toString());
        reason.findViewById(R.id.dialog_yes).performClick();
        assertFalse(reason.isShowing());
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        permission.checkPermission();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_no).performClick();
        assertEquals("denied", outcome.result);

        // With no rationale due after a denial, the dialog offers the app's settings page instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        permission.checkPermission();
        DialogYesNo settings = (DialogYesNo) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_settings), ((TextView) settings.findViewById(R.id.dialog_yes)).getText().toString());
        settings.findViewById(R.id.dialog_yes).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.getAction());
        assertEquals("package:" + activity.getPackageName(), open.getDataString());

        // Once granted, the check reports allowed without any dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        permission.checkPermission();
        assertEquals("allowed", outcome.result);
    }
}
