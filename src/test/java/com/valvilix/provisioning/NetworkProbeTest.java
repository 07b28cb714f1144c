package com.valvilix.provisioning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.valvilix.prodialer.AppHarness;
import com.valvilix.prodialer.MainActivity;
import com.valvilix.prodialer.NetworkService;

import org.junit.Test;
import org.robolectric.Robolectric;


public class NetworkProbeTest extends AppHarness {

    @Test
    public void startRunsTheProbesAndTheStoredNetworkIsSent() throws Exception {
        // Resets the probe statics; 3 is a marker the root probe must overwrite before this wait
        // can end.
        DetectMobile.counter = 0;
        DetectMobile.continueProcess = false;
        DetectRoot.isRooted = 3;
        MainActivity main = startRegistered();
        waitFor(() -> DetectRoot.isRooted != 3 && DetectMobile.continueProcess);

        // Keeps the last NetworkService start; other started services are drained and dropped.
        Intent probe = null;
        for (Intent i; (i = shadowOf(main).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(NetworkService.class.getName()))
                probe = i;
        assertNotNull(probe);
        // Robolectric only queues started services, so the probe service is run by hand here.
        Robolectric.buildIntentService(NetworkService.class, probe).create().startCommand(0, 1);
        waitFor(() -> "FREE".equals(main.getSharedPreferences(NetworkService.PREFS_NAME_SHARED, Context.MODE_PRIVATE)
                .getString(NetworkService.storeCurrentNetwork, "")));

        Information.getProvisioningRequest(main);
        byte[] internet = new PacketStructure().getAttribute(Information.infoWithoutChange, ConfigurationConstants.DIALER_INTERNET);
        assertEquals("FREE", new String(internet));
    }
}
