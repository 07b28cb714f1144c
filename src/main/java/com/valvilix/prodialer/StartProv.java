package com.valvilix.prodialer;

import android.content.Context;
import android.content.Intent;

import com.valvilix.provisioning.ConfigurationConstants;
import com.valvilix.provisioning.DetectMobile;
import com.valvilix.provisioning.DetectRoot;
import com.valvilix.provisioning.DnsResolverAPI;
import com.valvilix.provisioning.Information;
import com.valvilix.provisioning.Timer;
import com.valvilix.provisioning.Transport_Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts provisioning, with no account left from an earlier start: the network probes, the 15 s
 * timer and the UDP tier, whose failures open the other tiers.
 */
public class StartProv {
    public static final String SAVED_DNS = "savedDns";
    /**
     * Each URL gets its own DetectMobile thread at start.
     */
    static final String[] DETECT_URLS = {"https://m.facebook.com/", "https://ae.linkedin.com/", "https://www.google.com/",
            "http://m.facebook.com/", "http://ae.linkedin.com/", "http://www.du.ae/"};
    /**
     * Reset at every start so saved addresses are tried again from the first.
     */
    static final AtomicInteger savedDnsIndex = new AtomicInteger();
    static List<String> savedDns = Collections.emptyList();

    public static void start(Context context) {
        // The account is deleted and the tiers reset before any request goes out, so nothing from
        // an earlier run registers or answers first.
        MainActivity.deleteAccount();
        Transport_Type.resetTiers();
        savedDnsIndex.set(0);
        String saved = MainActivity.mPrefs.getString(SAVED_DNS, "");
        // An empty preference gives no addresses; split alone would give one blank entry.
        savedDns = saved.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(saved.split(","));
        new Thread(new DetectRoot()).start();
        context.startService(new Intent(context, NetworkService.class));
        for (String url : DETECT_URLS)
            new Thread(new DetectMobile(url)).start();
        byte[] info = Information.getProvisioningRequest(context);
        // The timer starts before the first request goes out.
        new Thread(new Timer()).start();
        if (Transport_Type.updateDetailsUdp)
            new Transport_Type().sendProvisioningRequestFromDetailsUdp(info);
        else
            new Transport_Type().sendProvisioningRequestUdp(info);
    }

    /**
     * The next address saved from an earlier DNS answer (read at start, before this run's lookup
     * replaces them); when none is left the DNS-server tier takes over.
     */
    public static void sendFromSavedDns(byte[] info, String failedIp) {
        // null once every saved address has been tried; the DNS-server tier then starts.
        String ip = Transport_Type.next(savedDns, savedDnsIndex);
        if (ip == null)
            DnsResolverAPI.sendFromApi(info, null);
        else
            Transport_Type.send(info, ip, Transport_Type.port(), BaseProxy.PROTO_TCP, false, ConfigurationConstants.ExceptionType.SAVED_DNS_EX);
    }
}
