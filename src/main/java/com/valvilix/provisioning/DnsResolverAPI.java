package com.valvilix.provisioning;

import android.util.Log;

import com.valvilix.prodialer.BaseProxy;
import com.valvilix.prodialer.MainActivity;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The DNS-server tiers: provDomain, then provNewDomain, resolved at the dnsServer setting
 * ("host" or "host:port") rather than the system resolver, each address tried over TCP.
 */
public class DnsResolverAPI {
    public static final String DNS_SERVER = "8.8.8.8";
    public static final String PROV_NEW_DOMAIN = "prov.example.net";

    /**
     * Resolved once per list and kept. null means not yet resolved; a failed lookup leaves an
     * empty list, which is never retried.
     */
    static List<String> apiAddresses, newDomainAddresses;
    static final AtomicInteger apiIndex = new AtomicInteger();
    static final AtomicInteger newDomainIndex = new AtomicInteger();

    public static void sendFromApi(byte[] info, String failedIp) {
        // The lock makes sure that when two failures arrive at once, the domain is resolved only
        // once.
        synchronized (DnsResolverAPI.class) {
            if (apiAddresses == null)
                apiAddresses = resolve(MainActivity.mPrefs.getString("provDomain", Transport_Type.PROV_DOMAIN));
        }
        String ip = Transport_Type.next(apiAddresses, apiIndex);
        // When provDomain's addresses run out, the new-domain tier starts.
        if (ip == null)
            sendFromNewDomain(info, null);
        else
            Transport_Type.send(info, ip, Transport_Type.port(), BaseProxy.PROTO_TCP, false, ConfigurationConstants.ExceptionType.GOOGLE_DNS_EX);
    }

    public static void sendFromNewDomain(byte[] info, String failedIp) {
        synchronized (DnsResolverAPI.class) {
            if (newDomainAddresses == null)
                newDomainAddresses = resolve(MainActivity.mPrefs.getString("provNewDomain", PROV_NEW_DOMAIN));
        }
        String ip = Transport_Type.next(newDomainAddresses, newDomainIndex);
        // This is the last DNS tier: once its addresses run out, nothing more is sent from here.
        if (ip != null)
            Transport_Type.send(info, ip, Transport_Type.port(), BaseProxy.PROTO_TCP, false, ConfigurationConstants.ExceptionType.NEW_DOMAIN_EX);
    }

    static List<String> resolve(String domain) {
        List<String> addresses = new ArrayList<String>();
        try {
            // "host:5353" uses port 5353; a bare "host" keeps the resolver's default port.
            String[] server = MainActivity.mPrefs.getString("dnsServer", DNS_SERVER).split(":");
            SimpleResolver resolver = new SimpleResolver(server[0]);
            if (server.length > 1)
                resolver.setPort(Integer.parseInt(server[1]));
            // Only A records are kept, so only IPv4 addresses are collected; CNAME and other
            // records are skipped.
            Message answer = resolver.send(Message.newQuery(Record.newRecord(Name.fromString(domain, Name.root), Type.A, DClass.IN)));
            for (Record record : answer.getSection(Section.ANSWER))
                if (record instanceof ARecord)
                    addresses.add(((ARecord) record).getAddress().getHostAddress());
        } catch (Exception e) {
            Log.e("ng", "DNS server lookup failed " + e);
        }
        return addresses;
    }
}
