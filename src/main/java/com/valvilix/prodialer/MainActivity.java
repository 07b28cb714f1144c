package com.valvilix.prodialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valvilix.provisioning.IncomingInformation;
import com.valvilix.provisioning.Information;
import com.valvilix.provisioning.Send_Tor;
import com.valvilix.provisioning.Transport_Type;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.torproject.android.service.TorService;

/**
 * Main screen: registration status, balance and the call logs. Owns handler_, through which the
 * other parts ask for exit (0), the Tor tier (13), the next alternate proxy (14), the call-limit
 * notice (17) and Tor start (998) or stop (999).
 */
public class MainActivity extends ActionBarActivity implements OnCallRequestListener, MyAppObserver {
    public static final String storeBalance = "storeBalance";
    public static final String sigAttempt = "sigAttempt";
    public static final String PREFS_NAME = "MyPrefs";

    public static Context conProv;
    public static SharedPreferences mPrefs;
    public static SharedPreferences sharedpreferences;
    /**
     * Volatile: pjsua callbacks and provisioning threads write it, and the UI thread reads it.
     */
    public static volatile String lastRegStatus = "Provisioning...";
    public static volatile boolean stopMusic = false;
    public static volatile int torSocksPort;
    public static volatile boolean torConnected = false;
    public static volatile boolean torSeviceRunning = false;
    public static volatile boolean isDU = false;
    public boolean isLocationAskedFirstTime;
    /**
     * Bound to the main looper, so messages sent from any thread run handle() on the UI thread.
     */
    public static Handler handler_;

    /**
     * Static and created only while null, so a recreated activity reuses the running library
     * instead of calling libCreate again.
     */
    static Endpoint ep;
    static MyAppObserver observer;
    static Account account;
    static MyCall currentCall;
    private static TextView statusView;
    private static TextView balanceView;

    /**
     * Asked for in turn, each after the previous one's answer.
     */
    static final int[] PERMISSIONS = {PermissionClass.PERMISSIONS_REQUEST_RECORD_AUDIO,
            PermissionClass.PERMISSIONS_REQUEST_READ_PHONE_STATE, PermissionClass.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE};

    CallLogsFragment callLogsFragment;
    TorReceiver torReceiver;
    PermissionClass permissionClass;
    String pendingNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        conProv = getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedpreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The port is stored as a string; a non-numeric value makes parseInt throw here.
        torSocksPort = Integer.parseInt(mPrefs.getString("storeTorPort", "9050"));
        // Static; the latest MainActivity instance receives every account, call and buddy
        // callback.
        observer = this;
        statusView = (TextView) findViewById(R.id.registration_status);
        balanceView = (TextView) findViewById(R.id.balance);
        handler_ = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handle(msg.what);
            }
        };
        callLogsFragment = CallLogsFragment.newInstance();
        getFragmentManager().beginTransaction().add(R.id.call_logs_container, callLogsFragment).commit();

        // Starts the chain at index 0; a denial moves on to the next permission just as a grant
        // does.
        askPermission(0);
        startService(new Intent(this, MyService.class));

        torReceiver = new TorReceiver();
        IntentFilter torFilter = new IntentFilter("org.torproject.android.intent.action.STATUS");
        torFilter.addAction("log");
        torFilter.addAction("bandwidth");
        // Unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(torReceiver, torFilter);

        if (ep == null) {
            ep = new Endpoint();
            ep.libCreate();
            EpConfig config = new EpConfig();
            config.getLogConfig().setWriter(new MyLogWriter());
            ep.libInit(config);
            ep.libStart();
        }
        updateRegistrationStatus();
        // StartProv deletes any account, so dialFromIntent below always sees none and keeps the
        // number pending.
        StartProv.start(this);
        dialFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dialFromIntent(intent);
    }

    /**
     * A number that comes before the account exists is called once it registers.
     */
    private void dialFromIntent(Intent intent) {
        String number = intent.getStringExtra("number_to_dial");
        // Kept until registration; a second number arriving before then replaces the first.
        if (number != null && account == null)
            pendingNumber = number;
        else if (number != null)
            onCallRequest(number);
    }

    private void askPermission(final int index) {
        if (index == PERMISSIONS.length)
            return;
        permissionClass = new PermissionClass(this, PERMISSIONS[index], new PermissionClass.PermissionCallBacks() {
            @Override
            public void onPermissionAllowed() {
                askPermission(index + 1);
            }

            @Override
            public void onPermissionDeny() {
                askPermission(index + 1);
            }
        });
        permissionClass.checkPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callLogsFragment.queryDB();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(torReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_rtp_settings) {
            startActivity(new Intent(this, RTPSettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the PermissionClass for the current index is kept, so results go to it.
        permissionClass.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void handle(int what) {
        switch (what) {
            // Exit order: the balance poll stop flag is set before the service stops, Tor is
            // stopped through 999 only if running, and the account is deleted before finish.
            case 0:
                if (Transport_Type.networReasonSet != null)
                    Toast.makeText(this, Transport_Type.networReasonSet, Toast.LENGTH_LONG).show();
                IncomingInformation.stopBalanceRequest = true;
                stopService(new Intent(this, MyService.class));
                if (torSeviceRunning)
                    handle(999);
                deleteAccount();
                finish();
                break;
            case 13:
                startTor();
                new Transport_Type().sendProvisioningRequestTor(Information.encrypted(Information.infoWithoutChange));
                break;
            case 14:
                new Transport_Type().sendProvisioningRequestFromDetailsElse(Information.encrypted(Information.infoWithoutChange));
                break;
            // The notice shows first, then any current call is hung up.
            case 17:
                new AlertDialog.Builder(this).setMessage("Call limit reached").setPositiveButton("OK", null).show();
                if (currentCall != null)
                    currentCall.hangup(new CallOpParam(true));
                break;
            case 998:
                startTor();
                break;
            // Clears both flags, so a later startTor begins from a stopped state.
            case 999:
                stopService(new Intent(this, TorService.class));
                torSeviceRunning = false;
                torConnected = false;
                break;
        }
    }

    private void startTor() {
        Intent tor = new Intent(this, TorService.class);
        if (Send_Tor.bridgeEnableFlag)
            tor.putExtra("use_bridges", true);
        startService(tor);
        // Set as soon as the start is requested, before Tor reports anything; torConnected is left
        // unchanged.
        torSeviceRunning = true;
        torReceiver.sendDummyProxyPacket();
    }

    /**
     * The account stops registering and nothing can call through it.
     */
    static void deleteAccount() {
        if (account != null)
            account.delete();
        // Null even when there was no account; onCallRequest then refuses every call.
        account = null;
    }

    /**
     * Registers the saved user at the provisioned switch, in place of any earlier account;
     * nothing happens before provisioning.
     */
    public static void getRegistered() {
        IncomingInformation info = Transport_Type.provInfo;
        // Nothing happens until a configuration response has set provInfo with a switch address.
        if (info == null || info.switchIp == null)
            return;
        String user = mPrefs.getString("pref_key_username", "");
        String password = mPrefs.getString("pref_key_password", "");
        SettingsTunnel.setUserName(user);
        AccountConfig config = new AccountConfig();
        // Gives "sip:<user>@<switchIp>:<switchPort>"; the registrar below is the same switch
        // without the user.
        config.setIdUri("sip:" + user + "@" + info.switchIp + ":" + info.switchPort);
        config.getRegConfig().setRegistrarUri("sip:" + info.switchIp + ":" + info.switchPort);
        // Realm "*" matches any realm; data type 0 means the password is plain text.
        config.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", user, 0, password));
        // The old account is removed before the new one is created, so only one registers.
        deleteAccount();
        account = new Account() {
            @Override
            public void onRegState(OnRegStateParam prm) {
                observer.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
            }

            @Override
            public void onIncomingCall(OnIncomingCallParam prm) {
                // One MyCall per incoming pjsua call id; notifyIncomingCall makes it currentCall.
                observer.notifyIncomingCall(new MyCall(this, prm.getCallId()));
            }
        };
        account.create(config);
    }

    public static void setRegistrationStatusVisible() {
        statusView.setVisibility(View.VISIBLE);
        updateRegistrationStatus();
    }

    /**
     * Shows lastRegStatus and the stored balance; safe to call from any thread.
     */
    public static void updateRegistrationStatus() {
        // Preferences are read when the post runs, so the latest stored balance is the one shown.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                statusView.setText(lastRegStatus);
                balanceView.setText(sharedpreferences.getString(storeBalance, ""));
            }
        });
    }

    @Override
    public void onCallRequest(String number) {
        // Refused while unregistered or while another call exists; the toast then shows the reason
        // in lastRegStatus.
        if (account == null || currentCall != null) {
            Toast.makeText(this, lastRegStatus, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, CallActivity.class).putExtra("number", number));
    }

    /**
     * Asks the provisioned balance server for the balance; a running poll restarts its slots.
     */
    static void requestBalance() {
        // Needs provInfo. It is only called after registration or a finished call, and both need
        // provisioning first.
        IncomingInformation info = Transport_Type.provInfo;
        Transport_Type.sendBalanceRequest(info.balanceProtocol, Information.getBalanceRequest(conProv),
                info.balanceIp, info.balancePort);
    }

    /**
     * Registered: the balance poll starts, from the UI thread so that a Tor start asked for
     * before it is handled first, and a number kept from before registration is called.
     */
    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        // Any code other than 200 OK counts as failure and shows pjsua's reason.
        lastRegStatus = code == pjsip_status_code.PJSIP_SC_OK ? "Registered" : "Registration failed: " + reason;
        updateRegistrationStatus();
        if (code == pjsip_status_code.PJSIP_SC_OK) {
            handler_.post(new Runnable() {
                @Override
                public void run() {
                    requestBalance();
                    if (pendingNumber != null)
                        onCallRequest(pendingNumber);
                    // Cleared after use so a later re-registration does not dial it again.
                    pendingNumber = null;
                }
            });
        }
    }

    @Override
    public void notifyIncomingCall(MyCall call) {
        currentCall = call;
        // FLAG_ACTIVITY_NEW_TASK is needed because the start uses the application context from a
        // pjsua thread.
        startActivity(new Intent(conProv, CallActivity.class).putExtra("incoming", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void notifyCallState(MyCall call) {
        // The state is read on the pjsua thread before posting, since the call may change before
        // the UI runs.
        final pjsip_inv_state state = call.getInfo().getState();
        handler_.post(new Runnable() {
            @Override
            public void run() {
                CallActivity.showState(state);
            }
        });
    }

    /**
     * Buddy states are not shown.
     */
    @Override
    public void notifyBuddyState(MyBuddy buddy) {
    }
}
