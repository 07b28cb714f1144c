package com.valvilix.prodialer;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.pjsip_inv_state;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The call screen. An outgoing call plays the ringback until it is answered or ends; the end
 * writes one call_logs row: 0 outgoing, 1 incoming, 2 missed, 3 not connected, and asks for the
 * balance again.
 */
public class CallActivity extends Activity implements View.OnClickListener {
    /**
     * Set on every call screen start; nothing in this class clears it.
     */
    public static boolean callLimitFlag = false;
    /**
     * The screen that receives call states. It is cleared on disconnect, so states that arrive
     * after finish() reach no screen.
     */
    static CallActivity current;
    /**
     * Volatile because updateMissedCall sets it from another thread. It is reset in onCreate so
     * that a busy flag from an earlier call cannot mark this one.
     */
    static volatile boolean missedFlag;

    MyCall call;
    boolean incoming;
    boolean connected;
    long connectedAt;
    String number;
    String startedAt;
    TextView stateView;
    Button answerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        current = this;
        incoming = getIntent().getBooleanExtra("incoming", false);
        // Uses the US locale so the digits stay ASCII whatever the device locale. This is the time
        // the screen opened, not the time the call connected.
        startedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        stateView = (TextView) findViewById(R.id.call_state);
        answerButton = (Button) findViewById(R.id.answer_button);
        answerButton.setOnClickListener(this);
        findViewById(R.id.hangup_button).setOnClickListener(this);
        callLimitFlag = true;
        missedFlag = false;
        if (incoming) {
            call = MainActivity.currentCall;
            String uri = call.getInfo().getRemoteUri();
            // "sip:1234@host" becomes "1234"; a URI not starting with "sip:" is shown whole.
            number = uri.startsWith("sip:") ? uri.substring(4).split("@")[0] : uri;
            stateView.setText("Incoming call");
        } else {
            number = getIntent().getStringExtra("number");
            answerButton.setVisibility(View.GONE);
            // Set before the ringback thread starts; onState sets it false on connect or end.
            MainActivity.stopMusic = true;
            new Thread(new Music()).start();
            // Stored before makeCall so the call-limit notice (message 17) can hang it up as soon
            // as it exists.
            MainActivity.currentCall = call = new MyCall(MainActivity.account, -1);
            call.makeCall("sip:" + number + "@" + SettingsTunnel.getSwitch(), new CallOpParam(true));
        }
        ((TextView) findViewById(R.id.call_number)).setText(number);
    }

    @Override
    public void onClick(View view) {
        if (view == answerButton)
            call.answer(new CallOpParam(true));
        else
            call.hangup(new CallOpParam(true));
    }

    static void showState(pjsip_inv_state state) {
        if (current != null)
            current.onState(state);
    }

    void onState(pjsip_inv_state state) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            connected = true;
            connectedAt = System.currentTimeMillis();
            MainActivity.stopMusic = false;
            answerButton.setVisibility(View.GONE);
            stateView.setText("Connected");
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            // Order matters: the log row is written and the balance asked for before currentCall
            // is cleared and the screen closes.
            MainActivity.stopMusic = false;
            writeCallLog();
            MainActivity.requestBalance();
            MainActivity.currentCall = null;
            current = null;
            finish();
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
            stateView.setText("Calling");
        }
    }

    private void writeCallLog() {
        // A busy flag wins. Otherwise a connected call is 1 (incoming) or 0 (outgoing), and an
        // unconnected call is 2 (incoming) or 3 (outgoing).
        int type = missedFlag ? 2 : connected ? (incoming ? 1 : 0) : (incoming ? 2 : 3);
        // Counted from CONFIRMED, not from startedAt; 0 when the call never connected.
        long seconds = connected ? (System.currentTimeMillis() - connectedAt) / 1000 : 0;
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date_time", startedAt);
        // 125 s gives "2:05". Minutes are not capped, so 3725 s gives "62:05".
        values.put("duration", String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        values.put("call_type", type);
        new DialerDbHelper(this).getWritableDatabase().insert("call_logs", null, values);
    }

    /**
     * The callee was busy: the current call is logged as missed when it ends.
     */
    public static void updateMissedCall(String userPin) {
        Log.d("ng", "Missed call for " + userPin);
        missedFlag = true;
    }
}
