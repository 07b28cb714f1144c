package com.valvilix.prodialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valvilix.provisioning.IncomingInformation;
import com.valvilix.provisioning.Send_Tor;
import com.valvilix.provisioning.Timer;
import com.valvilix.provisioning.Transport_Type;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.Callable;

import provisioning_server.ProvisioningServer;

/**
 * Shared by the app's tests: the provisioning server replacement on loopback, the settings
 * pointed at it, the static state of an earlier test cleared, and a wait that runs the main
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected ProvisioningServer server;
    protected SharedPreferences prefs;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void pointAtServer() throws Exception {
        // The request log is cleared, so counts in a test see only that test's traffic.
        server = ProvisioningServer.start();
        server.requests.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Every provisioning path is pointed at loopback, so a test reaches only the server
        // started above.
        prefs.edit().putString("provServers", "127.0.0.1").putString("provDomain", "localhost")
                .putString("provNewDomain", "localhost").putString("dnsServer", "127.0.0.1:1").commit();
        // These statics outlive a test in the same JVM, so each is reset to its start value.
        MainActivity.account = null;
        MainActivity.currentCall = null;
        MainActivity.torConnected = false;
        MainActivity.torSeviceRunning = false;
        CallActivity.current = null;
        Transport_Type.balanceThreadRunning = 0;
        Transport_Type.networReasonSet = null;
        IncomingInformation.BalProxyFlag = false;
        IncomingInformation.balCarrierType = 0;
        Send_Tor.bridgeEnableFlag = false;
    }

    /**
     * Ends this test's provisioning timers and balance polls at once and without effect, so that
     * none reaches into a later test.
     */
    @After
    public void stopBackgroundWork() throws Exception {
        // These flags make pending timers and polls end without sending.
        IncomingInformation.ignoreMoreReq = true;
        IncomingInformation.stopBalanceRequest = true;
        MainActivity.torConnected = true;
        long end = System.currentTimeMillis() + 8000;
        do {
            // Any thread currently inside a Send_ class or Timer is interrupted. The scan repeats
            // every 20 ms because new ones can start while the earlier ones end.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getClassName().startsWith("com.valvilix.provisioning.Send_")
                            || frame.getClassName().equals(Timer.class.getName()))
                        thread.getKey().interrupt();
            Thread.sleep(20);
        } while (Transport_Type.balanceThreadRunning != 0 && System.currentTimeMillis() < end);
    }

    protected MainActivity startMain(String opcode, String user, String password) {
        return startMain(opcode, user, password, null);
    }

    protected MainActivity startMain(String opcode, String user, String password, Intent intent) {
        prefs.edit().putString("pref_key_opcode", opcode).putString("pref_key_username", user)
                .putString("pref_key_password", password).commit();
        // Granted beforehand, so MainActivity starts without stopping at permission requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so that a later wait for "Registered" sees this start, not an earlier one.
        MainActivity.lastRegStatus = "";
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return mainController.get();
    }

    protected MainActivity startRegistered() throws Exception {
        MainActivity main = startMain("1001", "alice", "secret");
        waitFor(() -> "Registered".equals(MainActivity.lastRegStatus));
        return main;
    }

    protected static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20000);
    }

    protected static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Robolectric's main looper runs only when idled, so results posted to it show up only
        // inside this loop.
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle before the check. The assertion fails once the time is up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.call());
    }
}
