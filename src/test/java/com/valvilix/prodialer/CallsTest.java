package com.valvilix.prodialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvilix.provisioning.IncomingInformation;
import com.valvilix.provisioning.Transport_Type;

import org.junit.Test;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class CallsTest extends AppHarness {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CallActivity openCall(String number) {
        MainActivity main = mainController.get();
        main.onCallRequest(number);
        // Robolectric records the started intent instead of launching it, so the call screen is
        // built from it by hand.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(number, started.getStringExtra("number"));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, started).setup().get();
        idle();
        return call;
    }

    private CallActivity ring(String number) {
        OnIncomingCallParam prm = new OnIncomingCallParam();
        prm.setCallId(3);
        MainActivity.account.onIncomingCall(prm);
        // Set after onIncomingCall has created currentCall and before CallActivity reads the
        // number.
        MainActivity.currentCall.getInfo().setRemoteUri("sip:" + number + "@127.0.0.1");
        // The incoming call starts its screen from the application context, so the intent is taken
        // from the application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CallActivity call = Robolectric.buildActivity(CallActivity.class, started).setup().get();
        idle();
        return call;
    }

    private static void remote(pjsip_inv_state state) {
        // The state goes into the call info first, because onCallState reads it from there.
        MainActivity.currentCall.getInfo().setState(state);
        MainActivity.currentCall.onCallState(new OnCallStateParam());
        idle();
    }

    private static String lastLog() {
        Cursor c = new DialerDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT number, call_type, duration FROM call_logs ORDER BY _id DESC LIMIT 1", null);
        c.moveToFirst();
        String row = c.getString(0) + " " + c.getInt(1) + " " + c.getString(2);
        c.close();
        return row;
    }

    @Test
    public void registrationShowsRefusalUntilSettingsGiveThePassword() throws Exception {
        // An empty password makes the server refuse with Unauthorized.
        MainActivity main = startMain("1001", "alice", "");
        TextView status = main.findViewById(R.id.registration_status);
        waitFor(() -> "Registration failed: Unauthorized".equals(status.getText().toString()));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ((EditTextPreference) settings.get().findPreference("pref_key_password")).setText("secret");
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        waitFor(() -> "Registered".equals(status.getText().toString()));
    }

    @Test
    public void outgoingCallsRingBackAndAreLoggedByOutcome() throws Exception {
        MainActivity main = startRegistered();
        TextView balance = main.findViewById(R.id.balance);
        waitFor(() -> "12.50 USD".equals(balance.getText().toString()));
        // Ends the running poll. The flag is then cleared again, so the balance request after the
        // call can still go out.
        stopBackgroundWork();
        IncomingInformation.stopBalanceRequest = false;
        // Baseline taken after the poll stopped, so only requests caused by the call are counted
        // later.
        int polled = Collections.frequency(server.requests, "UDP balance alice");
        server.data.setProperty("balance.alice", "11.90 USD");
        CallActivity call = openCall("5550100");
        assertEquals("Calling", ((TextView) call.findViewById(R.id.call_state)).getText().toString());
        assertEquals(View.GONE, call.findViewById(R.id.answer_button).getVisibility());
        assertEquals("sip:5550100@127.0.0.1:5060", MainActivity.currentCall.getInfo().getRemoteUri());
        assertTrue(MainActivity.stopMusic);
        assertTrue(CallActivity.callLimitFlag);
        call.findViewById(R.id.hangup_button).performClick();
        idle();
        assertTrue(call.isFinishing());
        assertFalse(MainActivity.stopMusic);
        // Hung up while still calling: type 3 and no duration.
        assertEquals("5550100 3 0:00", lastLog());
        waitFor(() -> "11.90 USD".equals(balance.getText().toString()));
        // Puts the harness value back for the calls that follow.
        server.data.setProperty("balance.alice", "12.50 USD");
        // Ending the call sent exactly one balance request.
        assertEquals(polled + 1, Collections.frequency(server.requests, "UDP balance alice"));

        call = openCall("5550101");
        remote(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        assertFalse(MainActivity.stopMusic);
        assertEquals("Connected", ((TextView) call.findViewById(R.id.call_state)).getText().toString());
        // Just over a second, so the logged duration reads 0:01.
        Thread.sleep(1100);
        remote(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        assertTrue(call.isFinishing());
        assertEquals("5550101 0 0:01", lastLog());

        // Pause and resume reload the call log.
        mainController.pause().resume();
        ListView list = main.findViewById(R.id.call_log_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    @Test
    public void incomingCallsShowAnswerAndAreLoggedAnsweredOrMissed() throws Exception {
        startRegistered();
        CallActivity call = ring("5550199");
        assertEquals("5550199", ((TextView) call.findViewById(R.id.call_number)).getText().toString());
        assertEquals(View.VISIBLE, call.findViewById(R.id.answer_button).getVisibility());
        assertFalse(MainActivity.stopMusic);
        call.findViewById(R.id.answer_button).performClick();
        idle();
        assertEquals(View.GONE, call.findViewById(R.id.answer_button).getVisibility());
        call.findViewById(R.id.hangup_button).performClick();
        idle();
        assertEquals("5550199 1 0:00", lastLog());

        ring("5550198");
        remote(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        assertEquals("5550198 2 0:00", lastLog());
    }

    @Test
    public void nativeLogLinesTriggerTheirReactions() throws Exception {
        startRegistered();
        CallActivity call = openCall("5550100");
        MainActivity.ep.utilLogWrite(3, "tunnel", "STATUS_CALL_LIMIT_REACHED");
        // A repeated limit line must not open a second dialog.
        MainActivity.ep.utilLogWrite(3, "tunnel", "STATUS_CALL_LIMIT_REACHED");
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Call limit reached", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(call.isFinishing());
        assertEquals("5550100 3 0:00", lastLog());

        openCall("5550102");
        MainActivity.stopMusic = true;
        // While isBsEnabled is set, an audio channel update leaves stopMusic as it is; once it is
        // cleared, the update clears stopMusic.
        IncomingInformation.isBsEnabled = true;
        MainActivity.ep.utilLogWrite(3, "media", "Audio channel update");
        assertTrue(MainActivity.stopMusic);
        IncomingInformation.isBsEnabled = false;
        MainActivity.ep.utilLogWrite(3, "media", "Audio channel update");
        assertFalse(MainActivity.stopMusic);
        // After this line, a call that connects and then ends is logged as missed, type 2.
        MainActivity.ep.utilLogWrite(3, "tunnel", "Adding Missed Call Number");
        remote(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        remote(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        assertEquals("5550102 2 0:00", lastLog());

        MainActivity.lastRegStatus = "";
        prefs.edit().putString("pref_key_callerid", "5550100").commit();
        SettingsTunnel.setCallerId("");
        // With provisioning info present, this line registers again and takes the caller id from
        // the settings.
        MainActivity.ep.utilLogWrite(3, "tunnel", "Signal not created");
        assertEquals("Registered", MainActivity.lastRegStatus);
        assertEquals("5550100", SettingsTunnel.getCallerId());
        // Without provisioning info, the same line does nothing.
        Transport_Type.provInfo = null;
        MainActivity.lastRegStatus = "";
        MainActivity.ep.utilLogWrite(3, "tunnel", "Signal not created");
        assertEquals("", MainActivity.lastRegStatus);
    }
}
