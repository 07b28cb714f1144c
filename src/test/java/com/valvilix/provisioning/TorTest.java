package com.valvilix.provisioning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valvilix.prodialer.AppHarness;
import com.valvilix.prodialer.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.torproject.android.service.TorService;

public class TorTest extends AppHarness {

    /**
     * Drains the started-service queue up to the first match; entries before it are lost.
     */
    private Intent nextStarted(MainActivity main, Class<?> service) {
        for (Intent i; (i = shadowOf(main).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName()))
                return i;
        return null;
    }

    /**
     * Runs queued main-looper work, such as handling the broadcasts TorService sends.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void torStatusIsTrackedAndItsSocksPortChecked() throws Exception {
        MainActivity main = startRegistered();
        // Nothing listens on port 9, so message 998 finds Tor unreachable, clears torConnected and
        // starts TorService.
        MainActivity.torSocksPort = 9;
        MainActivity.torConnected = true;
        MainActivity.handler_.sendEmptyMessage(998);
        waitFor(() -> !MainActivity.torConnected);
        assertTrue(MainActivity.torSeviceRunning);
        Intent start = nextStarted(main, TorService.class);
        // The first start asks for no bridges.
        assertFalse(start.hasExtra("use_bridges"));

        ServiceController<TorService> tor = Robolectric.buildService(TorService.class, start).create().startCommand(0, 1);
        idle();
        idle();
        // The port is read from TorService's SOCKS_PORT:9050 log line and stored for later runs.
        assertEquals(9050, MainActivity.torSocksPort);
        assertEquals("9050", MainActivity.mPrefs.getString("storeTorPort", ""));
        assertFalse(MainActivity.mPrefs.getBoolean("connect_first_time", true));
        assertTrue(MainActivity.torConnected);

        MainActivity.torConnected = false;
        MainActivity.handler_.sendEmptyMessage(998);
        waitFor(() -> MainActivity.torConnected);

        // Message 999 stops TorService and clears both flags.
        MainActivity.handler_.sendEmptyMessage(999);
        idle();
        assertFalse(MainActivity.torSeviceRunning);
        assertFalse(MainActivity.torConnected);
        assertEquals(TorService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        tor.destroy();
    }

    @Test
    public void provisioningAndBalanceTravelThroughTor() throws Exception {
        prefs.edit().putString("provServers", "127.0.0.2").putString("provDomain", "prov.invalid").commit();
        startMain("1007", "alice", "secret");
        waitFor(() -> Transport_Type.elseModeOn);
        Thread.sleep(500);
        prefs.edit().putString("provServers", "127.0.0.1").commit();
        ServiceController<TorService> tor = Robolectric.buildService(TorService.class).create().startCommand(0, 1);
        MainActivity.handler_.sendEmptyMessage(13);
        waitFor(() -> "12.50 USD".equals(MainActivity.sharedpreferences.getString(MainActivity.storeBalance, "")));
        assertTrue(server.requests.contains("TCP config 1007"));
        assertEquals(1, IncomingInformation.balCarrierType);
        assertTrue(server.requests.contains("TCP balance alice"));
        tor.destroy();
    }

    @Test
    public void balanceOfATorCarrierStartsTorAndWaitsForIt() throws Exception {
        MainActivity main = startMain("1007", "alice", "secret");
        // A Tor carrier's balance request starts TorService and waits for it before sending.
        waitFor(() -> MainActivity.torSeviceRunning);
        ServiceController<TorService> tor = Robolectric.buildService(TorService.class, nextStarted(main, TorService.class))
                .create().startCommand(0, 1);
        waitFor(() -> "12.50 USD".equals(MainActivity.sharedpreferences.getString(MainActivity.storeBalance, "")));
        assertTrue(server.requests.contains("UDP config 1007"));
        assertTrue(server.requests.contains("TCP balance alice"));
        tor.destroy();
    }

    @Test
    public void aFailedTorBalanceConnectEndsAndFallsBackToTcp() throws Exception {
        MainActivity main = startRegistered();
        stopBackgroundWork();
        IncomingInformation.stopBalanceRequest = false;
        server.requests.clear();
        Send_Tor.torCounter = 0;
        MainActivity.torSocksPort = 9;
        MainActivity.torSeviceRunning = true;
        IncomingInformation.balCarrierType = 1;
        // With the SOCKS port at 9, where nothing listens, the Tor connect fails. The thread must
        // end within 1.5 s and drop the carrier type to 0 so TCP takes over.
        Thread tor = new Thread(new Send_Tor(Information.getBalanceRequest(main), "127.0.0.1", 47501, true, false));
        tor.start();
        tor.join(1500);
        assertFalse(tor.isAlive());
        assertEquals(0, IncomingInformation.balCarrierType);
        waitFor(() -> server.requests.contains("TCP balance alice"));
    }

    @Test
    public void failedTorConnectionsMoveOnAndTheFifthRestartsTorWithBridges() throws Exception {
        MainActivity main = startRegistered();
        stopBackgroundWork();
        // With SOCKS on port 9, every server fails; the fifth failure stops TorService and
        // restarts it with use_bridges.
        prefs.edit().putString("provServers", "127.0.0.2,127.0.0.3,127.0.0.4,127.0.0.5,127.0.0.6").commit();
        Transport_Type.resetTiers();
        Send_Tor.torCounter = 0;
        Send_Tor.bridgeEnableFlag = false;
        MainActivity.torSocksPort = 9;
        MainActivity.torSeviceRunning = true;
        MainActivity.torConnected = true;
        new Transport_Type().sendProvisioningRequestTor(Information.encrypted(Information.infoWithoutChange));
        waitFor(() -> Send_Tor.bridgeEnableFlag);
        idle();
        assertEquals(TorService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals(5, Send_Tor.torCounter);
        assertTrue(nextStarted(main, TorService.class).getBooleanExtra("use_bridges", false));
        assertTrue(MainActivity.torSeviceRunning);
    }
}
