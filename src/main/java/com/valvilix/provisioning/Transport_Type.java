package com.valvilix.provisioning;

import android.text.TextUtils;
import android.util.Log;

import com.valvilix.prodialer.BaseProxy;
import com.valvilix.prodialer.MainActivity;
import com.valvilix.prodialer.StartProv;

import org.apache.commons.codec.binary.Base64;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The provisioning tiers. Each tier walks its own list, one untried address per call, and sends
 * nothing once the list is used up, so the fallbacks end.
 */
public class Transport_Type {
    public static final int PROV_PORT = 47501;
    public static final String PROV_DOMAIN = "prov.example.com";

    public static volatile IncomingInformation provInfo;
    public static volatile boolean showInit = false;
    public static volatile boolean networkOff = false;
    public static String networReasonSet;
    public static volatile int balanceThreadRunning = 0;
    public static volatile int balanceSlotRestart = 0;
    public static volatile boolean elseModeOn = false;
    public static volatile boolean updateDetails = false;
    public static volatile boolean updateDetailsUdp = false;

    /**
     * Each tier has its own cursor, so using up one list leaves the others where they were.
     */
    static final AtomicInteger udpIndex = new AtomicInteger();
    static final AtomicInteger tcpIndex = new AtomicInteger();
    static final AtomicInteger torIndex = new AtomicInteger();
    static final AtomicInteger dnsIndex = new AtomicInteger();
    static final AtomicInteger detailsUdpIndex = new AtomicInteger();
    static final AtomicInteger detailsElseIndex = new AtomicInteger();
    static List<String> dnsAddresses;

    /**
     * Every tier starts again from its first address; the update flags follow the saved
     * alternate-proxy records.
     */
    public static void resetTiers() {
        // DnsResolverAPI's cursors are reset too, so a new round retries those lists as well.
        for (AtomicInteger index : Arrays.asList(udpIndex, tcpIndex, torIndex, dnsIndex, detailsUdpIndex, detailsElseIndex,
                DnsResolverAPI.apiIndex, DnsResolverAPI.newDomainIndex))
            index.set(0);
        // Null lists are filled again on their next use, so a new round resolves the names afresh.
        dnsAddresses = null;
        DnsResolverAPI.apiAddresses = null;
        DnsResolverAPI.newDomainAddresses = null;
        IncomingInformation.ignoreMoreReq = false;
        IncomingInformation.stopBalanceRequest = false;
        provInfo = null;
        elseModeOn = false;
        // The update flags are true only when saved records of that kind exist.
        updateDetails = !savedRecords(false).isEmpty();
        updateDetailsUdp = !savedRecords(true).isEmpty();
    }

    public void sendProvisioningRequestUdp(byte[] info) {
        String ip = next(servers(), udpIndex);
        if (ip != null)
            send(info, ip, port(), BaseProxy.PROTO_UDP, false, ConfigurationConstants.ExceptionType.HARD_CODED_EX);
    }

    public void sendProvisioningRequest(byte[] info) {
        // elseModeOn is set even when the list is used up and nothing is sent.
        elseModeOn = true;
        String ip = next(servers(), tcpIndex);
        if (ip != null)
            send(info, ip, port(), BaseProxy.PROTO_TCP, false, ConfigurationConstants.ExceptionType.HARD_CODED_EX);
    }

    public void sendProvisioningRequestFromDetailsUdp(byte[] info) {
        runRecord(info, next(savedRecords(true), detailsUdpIndex));
    }

    public void sendProvisioningRequestFromDetailsElse(byte[] info) {
        elseModeOn = true;
        runRecord(info, next(savedRecords(false), detailsElseIndex));
    }

    public void sendDnsRequest(byte[] info) {
        // Only one thread resolves and fills the list; the others wait here and then share it.
        synchronized (Transport_Type.class) {
            if (dnsAddresses == null) {
                dnsAddresses = new ArrayList<String>();
                try {
                    for (InetAddress address : InetAddress.getAllByName(MainActivity.mPrefs.getString("provDomain", PROV_DOMAIN)))
                        dnsAddresses.add(address.getHostAddress());
                } catch (Exception e) {
                    Log.e("ng", "DNS lookup failed " + e);
                }
                // Only a non-empty result is saved, so a failed lookup keeps the last saved list.
                if (!dnsAddresses.isEmpty())
                    MainActivity.mPrefs.edit().putString(StartProv.SAVED_DNS, TextUtils.join(",", dnsAddresses)).commit();
            }
        }
        String ip = next(dnsAddresses, dnsIndex);
        // Once the resolved addresses are used up, or none were found, the saved DNS addresses
        // take over.
        if (ip == null)
            StartProv.sendFromSavedDns(info, null);
        else
            send(info, ip, port(), BaseProxy.PROTO_TCP, false, ConfigurationConstants.ExceptionType.DNS_EX);
    }

    public void sendProvisioningRequestTor(byte[] info) {
        String ip = next(servers(), torIndex);
        if (ip != null)
            new Thread(new Send_Tor(info, ip, port(), false, false)).start();
    }

    /**
     * A poll already running restarts its slots instead of starting a second one.
     */
    public static void sendBalanceRequest(int protocol, byte[] info, String ip, int port) {
        // The new request is dropped. The running poll is only flagged to restart its slots.
        if (balanceThreadRunning == 1) {
            balanceSlotRestart = 1;
            return;
        }
        if (IncomingInformation.balCarrierType == 1) {
            // HTTP64 is treated as HTTP, with encoding value 1 instead of 0.
            Send_Tor tor = new Send_Tor(info, ip, port, true, protocol == BaseProxy.PROTO_HTTP || protocol == BaseProxy.PROTO_HTTP64);
            tor.setEncodingVal(protocol == BaseProxy.PROTO_HTTP64 ? 1 : 0);
            new Thread(tor).start();
            return;
        }
        send(info, ip, port, protocol, true, ConfigurationConstants.ExceptionType.NONE);
    }

    public static List<String> servers() {
        // A comma-separated preference; without it, the built-in ConfigurationConstants.IP list is
        // joined and split again.
        return Arrays.asList(MainActivity.mPrefs.getString("provServers", TextUtils.join(",", ConfigurationConstants.IP)).split(","));
    }

    public static int port() {
        return MainActivity.mPrefs.getInt("provPort", PROV_PORT);
    }

    public static <T> T next(List<T> list, AtomicInteger index) {
        // getAndIncrement gives every caller its own index, even across threads. The index keeps
        // growing past the end, so a used-up list stays used up until it is reset.
        int i = index.getAndIncrement();
        return i < list.size() ? list.get(i) : null;
    }

    /**
     * BaseProxy picks the transport class; the 8 zero bytes give it ACTION_NONE. Synchronized
     * with runRecord, as BaseProxy's action is shared by every instance.
     */
    public static synchronized void send(byte[] info, String ip, int port, int protocol, boolean isBalance, ConfigurationConstants.ExceptionType exp) {
        BaseProxy proxy = new BaseProxy(new byte[8], ip, port, protocol, exp);
        proxy.setData(info);
        proxy.sendPacket(isBalance, false);
    }

    /**
     * Saved records of one kind (UDP or the other protocols), lowest priority value first.
     */
    static List<byte[]> savedRecords(boolean udp) {
        // A missing preference decodes to no bytes, which gives an empty list. Layout used here:
        // bytes 0 to 3 are the IPv4 address, 4 and 5 the port, 6 the protocol, 8 the priority. A
        // trailing partial record is ignored.
        byte[] all = Base64.decodeBase64(MainActivity.mPrefs.getString(IncomingInformation.ALT_PROXY_RECORDS, ""));
        List<SortDetails> order = new ArrayList<SortDetails>();
        for (int i = 0; i + IncomingInformation.ALT_PROXY_RECORD_LEN <= all.length; i += IncomingInformation.ALT_PROXY_RECORD_LEN)
            if ((all[i + 6] == BaseProxy.PROTO_UDP) == udp)
                order.add(new SortDetails(all[i + 8] & 0xff, i));
        SortDetails.sortArray(order);
        List<byte[]> records = new ArrayList<byte[]>();
        for (SortDetails s : order)
            records.add(Arrays.copyOfRange(all, s.index, s.index + IncomingInformation.ALT_PROXY_RECORD_LEN));
        return records;
    }

    /**
     * Runs one record as a BaseProxy: its action decides what is sent, with the request as data.
     */
    private static synchronized void runRecord(byte[] info, byte[] record) {
        // Null once this tier's list is used up.
        if (record == null)
            return;
        // The masks stop bytes above 127 from printing as negative numbers, e.g. 0xC8 prints as
        // 200, not -56.
        String ip = (record[0] & 0xff) + "." + (record[1] & 0xff) + "." + (record[2] & 0xff) + "." + (record[3] & 0xff);
        // Big-endian port, e.g. 0xB9 0x8D gives 47501.
        int port = ((record[4] & 0xff) << 8) | (record[5] & 0xff);
        BaseProxy proxy = new BaseProxy(record, ip, port, record[6], ConfigurationConstants.ExceptionType.PROV_PROXY_EX);
        proxy.setData(info);
        // run() is called directly, so the send happens on the caller's thread while this class
        // lock is held.
        proxy.run();
    }
}
