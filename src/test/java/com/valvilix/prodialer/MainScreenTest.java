package com.valvilix.prodialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvilix.provisioning.IncomingInformation;
import com.valvilix.provisioning.Transport_Type;

import org.junit.Test;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.torproject.android.service.TorService;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MainScreenTest extends AppHarness {

    private ActivityController<SettingsActivity> openSettings(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup();
    }

    @Test
    public void settingsShowSummariesAndRegisterChangedCredentialsOnClose() throws Exception {
        startRegistered();
        Account old = MainActivity.account;
        ActivityController<SettingsActivity> controller = openSettings(mainController.get());
        SettingsActivity settings = controller.get();
        // There is no framework action bar; the Toolbar sits three parents above the preference
        // list.
        assertNull(settings.getActionBar());
        assertEquals("alice", settings.findPreference("pref_key_username").getSummary());
        assertEquals("******", settings.findPreference("pref_key_password").getSummary());
        View list = settings.findViewById(android.R.id.list);
        assertTrue(((ViewGroup) list.getParent().getParent().getParent()).getChildAt(0) instanceof Toolbar);

        ((EditTextPreference) settings.findPreference("pref_key_callerid")).setText("");
        assertEquals("alice", SettingsTunnel.getCallerId());
        ((EditTextPreference) settings.findPreference("pref_key_callerid")).setText("5550100");
        assertEquals("5550100", SettingsTunnel.getCallerId());
        ((EditTextPreference) settings.findPreference("pref_key_username")).setText("bob");
        assertEquals("bob", settings.findPreference("pref_key_username").getSummary());
        // Written straight to the preferences, to show that they are read when settings close:
        // debug gives jitter analysis 1, and mic level 7 gives loudness 2.0.
        prefs.edit().putBoolean("pref_key_debug", true).putInt("pref_key_mic_level", 7).commit();

        // Cleared, so "Registered" afterwards proves that closing the settings registered again.
        MainActivity.lastRegStatus = "";
        settings.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals("Registered", MainActivity.lastRegStatus);
        // Closing settings replaces the account; the old one is no longer valid.
        assertFalse(old.isValid());
        assertTrue(MainActivity.account.isValid());
        assertEquals("bob", SettingsTunnel.getUserName());
        assertEquals(1, SettingsTunnel.getJitterAnalysis());
        assertEquals(2.0, SettingsTunnel.getMicLoudness(), 0);
    }

    @Test
    public void settingsRefuseToCloseWithBadCredentials() throws Exception {
        startRegistered();
        SettingsActivity settings = openSettings(mainController.get()).get();
        // Each case makes one check fail, and the toast shows its message.
        String[][] cases = {{"", "pw", "Username can't be empty"}, {"al ice", "pw", "Space not allowed in Username"},
                {"alice", "", "Password can't be empty"}, {"alice", "p w", "Space not allowed in Password"}};
        for (String[] c : cases) {
            prefs.edit().putString("pref_key_username", c[0]).putString("pref_key_password", c[1]).commit();
            settings.onBackPressed();
            // The settings stay open while a check fails.
            assertFalse(settings.isFinishing());
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        prefs.edit().putString("pref_key_username", "alice").putString("pref_key_password", "pw").commit();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void newOpcodeAsksToExitAndYesExits() throws Exception {
        // One log row is inserted before start; it is expected again after the second start below.
        insertCall(new DialerDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase(), "1004", 0, 0);
        MainActivity main = startRegistered();
        Account account = MainActivity.account;
        // Marked as running, so the exit is expected to stop TorService.
        MainActivity.torSeviceRunning = true;
        SettingsActivity settings = openSettings(main).get();
        ((EditTextPreference) settings.findPreference("pref_key_opcode")).setText("1002");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Opcode has changed. Please click YES to exit the app ", shadowOf(alert).getMessage().toString());
        // Set before YES; the exit shows this reason as a toast.
        Transport_Type.networReasonSet = "Check your Settings";
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        assertTrue(settings.isFinishing());
        assertTrue(IncomingInformation.stopBalanceRequest);
        assertEquals("Check your Settings", ShadowToast.getTextOfLatestToast());
        // MyService is stopped before TorService.
        assertEquals(MyService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals(TorService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertFalse(MainActivity.torSeviceRunning);
        assertFalse(account.isValid());
        assertNull(MainActivity.account);

        // The server replacement answers opcode 1009 with "Brand expired".
        main = startMain("1009", "alice", "secret");
        waitFor(() -> "Brand expired".equals(MainActivity.lastRegStatus));
        ListView list = main.findViewById(R.id.call_log_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // While the brand is expired, a click on a log row starts no call and repeats the status
        // as a toast.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Brand expired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsOneScreenAndOneProvisioning() throws Exception {
        MainActivity main = startRegistered();
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        mainController.configurationChange(landscape);
        // Gives a second provisioning request time to arrive before the count.
        Thread.sleep(300);
        // The same instance is kept, so the activity handles the rotation itself instead of being
        // recreated.
        assertSame(main, mainController.get());
        assertEquals(1, main.getFragmentManager().getFragments().size());
        assertNotNull(MainActivity.account);
        assertEquals(1, Collections.frequency(server.requests, "UDP config 1001"));
    }

    /**
     * The intent extra that Android's permission request carries the permission names in.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** The system's answer to the permission request the activity made last. */
    private static void answerPermission(Activity activity, String permission, int result) {
        // Robolectric records the permission request as a started activity, and the result goes
        // back through that intent.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[]{permission}, request.getStringArrayExtra(NAMES));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void permissionsAreAskedInTurn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerPermission(main, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        // A denial does not stop the next permission from being asked.
        answerPermission(main, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getNextStartedActivity().getStringArrayExtra(NAMES));
    }

    @Test
    public void numberFromAColdStartIsCalledOnceRegistered() throws Exception {
        // The number comes with the cold-start intent and is dialled only after registration.
        MainActivity main = startMain("1001", "alice", "secret", new Intent().putExtra("number_to_dial", "5550123"));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("Registered", MainActivity.lastRegStatus);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("5550123", call.getStringExtra("number"));
        // Waits again to show that the number is dialled only once.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static void insertCall(SQLiteDatabase db, String number, long daysAgo, int type) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
        values.put("duration", "1:05");
        values.put("call_type", type);
        db.insert("call_logs", null, values);
    }

    @Test
    public void callLogListsHeadersAndIconsAndDeletesSelectedRows() throws Exception {
        SQLiteDatabase db = new DialerDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Rows 10, 3, 1 and 0 days old with types 3 to 0. The list shows the newest first, so row
        // i is "100" + (4 - i), under Today, Yesterday, Last Week and Last Month.
        insertCall(db, "1001", 10, 3);
        insertCall(db, "1002", 3, 2);
        insertCall(db, "1003", 1, 1);
        insertCall(db, "1004", 0, 0);
        ContentValues named = new ContentValues();
        named.put("name", "Bob");
        // A stored name is shown instead of the number.
        db.update("call_logs", named, "number = ?", new String[]{"1001"});
        MainActivity main = startRegistered();
        ListView list = main.findViewById(R.id.call_log_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        CallLogsFragment fragment = main.callLogsFragment;
        Cursor first = fragment.getCallLogsCursor();
        SQLiteDatabase firstDb = fragment.db;
        // Pause and resume close the first cursor but keep the same database.
        mainController.pause().resume();
        waitFor(first::isClosed);
        assertSame(firstDb, fragment.db);
        String[] headers = {"Today", "Yesterday", "Last Week", "Last Month"};
        int[] icons = {R.drawable.ic_call_outgoing_holo_dark, R.drawable.ic_call_incoming_holo_dark,
                R.drawable.ic_call_missed_holo_dark, R.drawable.ic_call_holo_disconnected_dark};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(headers[i], ((TextView) row.findViewById(R.id.call_log_header)).getText().toString());
            assertEquals(i == 3 ? "Bob" : "100" + (4 - i), ((TextView) row.findViewById(R.id.call_log_name)).getText().toString());
            ImageView type = row.findViewById(R.id.call_log_call_type);
            assertEquals(icons[i], shadowOf(((BitmapDrawable) type.getDrawable()).getBitmap()).getCreatedFromResId());
        }

        // A recycled view from a row without a name must show the number again for a named row.
        View reused = list.getAdapter().getView(3, list.getAdapter().getView(2, null, list), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.call_log_number).getVisibility());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("1004", call.getStringExtra("number"));
        // A plain click starts a call and leaves the row unchecked.
        assertFalse(list.isItemChecked(0));

        // A long click starts the selection mode and checks the row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getAdapter().getItemId(1));
        assertNotNull(fragment.mMode);
        assertTrue(list.isItemChecked(1));
        fragment.mMode.frameworkMode.getMenu().performIdentifierAction(R.id.cab_action_select_all, 0);
        assertEquals(4, list.getCheckedItemCount());
        fragment.mMode.frameworkMode.getMenu().performIdentifierAction(R.id.cab_action_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 4 records?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals("4 records deleted", ShadowToast.getTextOfLatestToast());
        assertNull(fragment.mMode);

        // A query is started just before the activity is destroyed.
        fragment.queryDB();
        Thread.sleep(300);
        mainController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String placeNativeCall(String number) {
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        final String[] result = new String[1];
        // An ordered broadcast with the number as initial data. The final receiver reads the
        // result data, and null means the app cancelled the system call.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(outgoing, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void nativeDialerCallIsOfferedToTheApp() throws Exception {
        MainActivity main = startRegistered();
        // With the native dialer option off, the number passes through unchanged.
        assertEquals("5550123", placeNativeCall("5550123"));
        prefs.edit().putBoolean("pref_key_native_dialer", true).commit();
        // With it on, the call is held back and the app asks the user instead.
        assertNull(placeNativeCall("5550123"));
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NativeDialerDialog.class.getName(), ask.getComponent().getClassName());

        NativeDialerDialog dialog = Robolectric.buildActivity(NativeDialerDialog.class, ask).setup().get();
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        Intent toApp = shadowOf(dialog).getNextStartedActivity();
        assertEquals("5550123", toApp.getStringExtra("number_to_dial"));
        mainController.newIntent(toApp);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("5550123", call.getStringExtra("number"));

        // A second dialog from the same intent, this time answered with NEGATIVE.
        NativeDialerDialog second = Robolectric.buildActivity(NativeDialerDialog.class, ask).setup().get();
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        Intent system = shadowOf(second).getNextStartedActivity();
        // NEGATIVE places the call through the system instead.
        assertEquals(Intent.ACTION_CALL, system.getAction());
        assertEquals("tel:5550123", system.getDataString());
        // The call placed by the dialog passes through once; the next one is held back again.
        assertEquals("5550123", placeNativeCall("5550123"));
        assertNull(placeNativeCall("5550123"));
    }

    @Test
    public void removedTaskRestoresRingerBlanksBalanceAndExits() throws Exception {
        MainActivity main = startRegistered();
        waitFor(() -> !MainActivity.sharedpreferences.getString(MainActivity.storeBalance, "").isEmpty());
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The ringer is now normal, while the saved initial mode is silent; removing the task must
        // put the saved mode back.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        main.getSharedPreferences("ringertoneChanged", Context.MODE_PRIVATE).edit().putBoolean("ringertoneChanged", true)
                .putInt("initialRingerMode", AudioManager.RINGER_MODE_SILENT).commit();
        MyService service = Robolectric.buildService(MyService.class).create().get();
        service.onTaskRemoved(null);
        waitFor(main::isFinishing);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // The stored balance is blanked to an empty string rather than removed.
        assertEquals("", MainActivity.sharedpreferences.getString(MainActivity.storeBalance, null));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
