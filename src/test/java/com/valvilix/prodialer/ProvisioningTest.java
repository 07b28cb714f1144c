package com.valvilix.prodialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.valvilix.provisioning.ConfigurationConstants;
import com.valvilix.provisioning.IncomingInformation;
import com.valvilix.provisioning.Information;
import com.valvilix.provisioning.Transport_Type;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.pjsip.pjsua2.SettingsTunnel;
import org.torproject.android.service.TorService;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ProvisioningTest extends AppHarness {

    @Test
    public void startProvisionsOverUdpAndRegisters() throws Exception {
        // Provisioning is expected to set the caller id to "alice", so it is cleared first;
        // otherwise a value left by an earlier test would pass the check below.
        SettingsTunnel.setCallerId("");
        // A stored mic level of 7 is expected to come out as a loudness of 2.0, and debug on as
        // jitter analysis 1.
        prefs.edit().putInt("pref_key_mic_level", 7).putBoolean("pref_key_debug", true).commit();
        MainActivity main = startRegistered();
        assertTrue(server.requests.contains("UDP config 1001"));
        IncomingInformation info = Transport_Type.provInfo;
        assertEquals("127.0.0.1", info.switchIp);
        assertEquals(5060, info.switchPort);
        assertEquals(BaseProxy.PROTO_UDP, info.balanceProtocol);
        assertTrue(IncomingInformation.isBsEnabled);
        assertFalse(IncomingInformation.BalProxyFlag);
        assertEquals(0, IncomingInformation.balCarrierType);
        assertTrue(IncomingInformation.ignoreMoreReq);
        assertEquals("127.0.0.1:5060", SettingsTunnel.getSwitch());
        assertEquals("alice", SettingsTunnel.getCallerId());
        assertEquals(2.0, SettingsTunnel.getMicLoudness(), 0);
        assertEquals(1, SettingsTunnel.getJitterAnalysis());
        // Each saved proxy record is 9 bytes (see record()), so 18 bytes means exactly two records
        // were saved.
        assertEquals(18, Base64.decodeBase64(prefs.getString(IncomingInformation.ALT_PROXY_RECORDS, "")).length);
        assertEquals("Registered", ((TextView) main.findViewById(R.id.registration_status)).getText().toString());
    }

    @Test
    public void invalidOpcodeAndExpiredBrandShowAndNothingRegisters() throws Exception {
        startRegistered();
        // Each pair is an opcode and the status text it must show; neither opcode may leave an
        // account behind.
        for (String[] c : new String[][]{{"4040", "Invalid opcode"}, {"1009", "Brand expired"}}) {
            MainActivity main = startMain(c[0], "alice", "secret");
            TextView status = main.findViewById(R.id.registration_status);
            waitFor(() -> c[1].equals(status.getText().toString()));
            assertNull(MainActivity.account);
        }
    }

    /** Answers A queries on loopback from a table; names it does not hold get an empty answer. */
    private static DatagramSocket dnsServer(final String... table) throws Exception {
        // Port 0 lets the system pick a free port; the caller reads it with getLocalPort().
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                // 512 bytes is the classic limit for a DNS message over UDP.
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                while (true) {
                    socket.receive(packet);
                    // Only the received length is parsed; the rest of the buffer may hold bytes
                    // from an earlier, longer query.
                    Message query = new Message(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
                    // The answer reuses the query ID, or the resolver would not match it to its
                    // question.
                    Message answer = new Message(query.getHeader().getID());
                    answer.getHeader().setFlag(Flags.QR);
                    Record question = query.getQuestion();
                    answer.addRecord(question, Section.QUESTION);
                    // The table holds name/address pairs. Names must be absolute, with the
                    // trailing dot, because that is how the question name prints.
                    for (int i = 0; i < table.length; i += 2)
                        if (question.getName().toString().equals(table[i]))
                            answer.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName(table[i + 1])), Section.ANSWER);
                    byte[] wire = answer.toWire();
                    socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                    // receive() shrinks the packet length to the last datagram, so it is reset
                    // before the next query.
                    packet.setLength(512);
                }
            } catch (Exception e) {
            }
        });
        // Daemon, so the endless loop never keeps the test JVM alive. It ends when the socket is
        // closed and receive() throws.
        t.setDaemon(true);
        t.start();
        return socket;
    }

    @Test
    public void fallbackTiersAreTriedInTurn() throws Exception {
        DatagramSocket dns = dnsServer("prov.invalid.", "127.0.0.4", "prov2.invalid.", "127.0.0.1");
        prefs.edit().putString("provServers", "127.0.0.2").putString("provDomain", "prov.invalid")
                .putString("provNewDomain", "prov2.invalid").putString(StartProv.SAVED_DNS, "127.0.0.3")
                .putString("dnsServer", "127.0.0.1:" + dns.getLocalPort()).commit();
        startMain("1004", "alice", "secret");
        waitFor(() -> "Registered".equals(MainActivity.lastRegStatus));
        // The fallback tier must fetch the config over TCP, never over UDP.
        assertTrue(server.requests.contains("TCP config 1004"));
        assertFalse(server.requests.contains("UDP config 1004"));
        assertEquals("127.0.0.1", Transport_Type.provInfo.switchIp);
        dns.close();

        server.requests.clear();
        // Saved proxy records from the first round are dropped so they cannot carry this round;
        // "localhost" must resolve and be saved as the DNS entry.
        prefs.edit().putString("provDomain", "localhost").remove(IncomingInformation.ALT_PROXY_RECORDS).commit();
        startMain("1001", "alice", "secret");
        waitFor(() -> "Registered".equals(MainActivity.lastRegStatus));
        assertTrue(server.requests.contains("TCP config 1001"));
        assertTrue(prefs.getString(StartProv.SAVED_DNS, "").contains("127.0.0.1"));

        // A domain given as an IP literal is expected to be saved verbatim.
        prefs.edit().putString("provDomain", "127.0.0.5").remove(IncomingInformation.ALT_PROXY_RECORDS).commit();
        startMain("1002", "alice", "secret");
        waitFor(() -> "Registered".equals(MainActivity.lastRegStatus));
        assertTrue(server.requests.contains("TCP config 1002"));
        assertEquals("127.0.0.5", prefs.getString(StartProv.SAVED_DNS, ""));
    }

    @Test
    public void serverThatNeverAnswersLeadsToTheTorTierAfter15Seconds() throws Exception {
        prefs.edit().putString("provServers", "127.0.0.2").putString("provDomain", "prov.invalid").commit();
        MainActivity main = startMain("1001", "alice", "secret");
        // 14 s plus up to 3 s of waiting brackets the 15 s timeout: Tor must not be running before
        // it, only after.
        Thread.sleep(14000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(MainActivity.torSeviceRunning);
        waitFor(() -> MainActivity.torSeviceRunning, 3000);
        List<String> started = new ArrayList<String>();
        // Drains every started service, since Tor need not be the only one.
        for (android.content.Intent i; (i = shadowOf(main).getNextStartedService()) != null; )
            started.add(i.getComponent().getClassName());
        assertTrue(started.contains(TorService.class.getName()));
        MainActivity.torConnected = true;
    }

    @Test
    public void balanceIsPolledThreeTimesAndShown() throws Exception {
        MainActivity main = startRegistered();
        TextView balance = main.findViewById(R.id.balance);
        waitFor(() -> "12.50 USD".equals(balance.getText().toString()));
        // Exactly three polls; a fourth would fail the count.
        waitFor(() -> Collections.frequency(server.requests, "UDP balance alice") == 3);
        assertEquals("12.50 USD", MainActivity.sharedpreferences.getString(MainActivity.storeBalance, ""));
    }

    @Test
    public void balanceTravelsOverTheProvisionedProtocol() throws Exception {
        // Element 0 is the opcode, and every later element must appear as a request. 1005 and 1006
        // first need a proxy request.
        String[][] cases = {{"1002", "TCP balance bob"}, {"1003", "SSL balance bob"}, {"1004", "HTTP balance bob"},
                {"1005", "HTTP64 proxy", "HTTP64 balance bob"}, {"1006", "UDP proxy", "UDP balance bob"}};
        for (String[] c : cases) {
            server.requests.clear();
            startMain(c[0], "bob", "secret");
            waitFor(() -> "3.75 USD".equals(MainActivity.sharedpreferences.getString(MainActivity.storeBalance, "")));
            for (int i = 1; i < c.length; i++)
                assertTrue(c[0] + " " + server.requests, server.requests.contains(c[i]));
            // Background work is stopped and the stored balance removed, so the next case cannot
            // pass on the previous case's balance.
            stopBackgroundWork();
            MainActivity.sharedpreferences.edit().remove(MainActivity.storeBalance).commit();
        }
    }

    private static byte[] record(int lastByte, int protocol, int action, int priority) {
        // Layout: 4 address bytes, 2-byte big-endian port (47501 = 185 * 256 + 141), then
        // protocol, action and priority, one byte each.
        return new byte[]{127, 0, 0, (byte) lastByte, (byte) (47501 >> 8), (byte) 47501, (byte) protocol, (byte) action, (byte) priority};
    }

    /**
     * Records are joined with no separator, so every record must keep the 9-byte length.
     */
    private void saveRecords(byte[]... records) {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (byte[] r : records)
            all.write(r, 0, r.length);
        prefs.edit().putString(IncomingInformation.ALT_PROXY_RECORDS, Base64.encodeBase64String(all.toByteArray())).commit();
    }

    @Test
    public void savedProxiesAreTriedByPriorityAndAFailedOneMovesToTheNext() throws Exception {
        // Three priority-1 records and one priority-2 record. The run must end registered over TCP
        // with no UDP config request.
        saveRecords(record(1, BaseProxy.PROTO_TCP, 5, 2), record(2, BaseProxy.PROTO_UDP, 5, 1), record(5, BaseProxy.PROTO_TCP, 5, 1),
                record(6, BaseProxy.PROTO_TCP, 5, 1));
        prefs.edit().putString("provServers", "127.0.0.2").putString("provDomain", "prov.invalid").commit();
        // A proxy that closes each connection before it answers
        ServerSocket closing = new ServerSocket(47501, 5, InetAddress.getByName("127.0.0.6"));
        AtomicInteger closed = new AtomicInteger();
        new Thread(() -> {
            try {
                while (true) {
                    closing.accept().close();
                    closed.incrementAndGet();
                }
            } catch (IOException ended) {
            }
        }).start();
        startMain("1002", "alice", "secret");
        waitFor(() -> "Registered".equals(MainActivity.lastRegStatus), 8000);
        closing.close();
        // One connection only: after failing, that proxy is not tried again.
        assertEquals(1, closed.get());
        assertTrue(server.requests.contains("TCP config 1002"));
        assertFalse(server.requests.contains("UDP config 1002"));
    }

    @Test
    public void balanceProxyActionSendsABalanceRequest() throws Exception {
        MainActivity main = startRegistered();
        stopBackgroundWork();
        IncomingInformation.stopBalanceRequest = false;
        server.requests.clear();
        // Both records point at the same TCP proxy; the priority-1 one drops and the priority-2
        // one carries the balance.
        saveRecords(record(1, BaseProxy.PROTO_TCP, ConfigurationConstants.ACTION_DROP, 1),
                record(1, BaseProxy.PROTO_TCP, ConfigurationConstants.ACTION_BALANCE_PROXY, 2));
        Transport_Type.resetTiers();
        byte[] request = Information.getBalanceRequest(main);
        new Transport_Type().sendProvisioningRequestFromDetailsElse(request);
        // The first send hits the dropping record, so no balance request may arrive within this
        // pause.
        Thread.sleep(2500);
        assertFalse(server.requests.contains("TCP balance alice"));
        new Transport_Type().sendProvisioningRequestFromDetailsElse(request);
        waitFor(() -> server.requests.contains("TCP balance alice"));
    }
}
