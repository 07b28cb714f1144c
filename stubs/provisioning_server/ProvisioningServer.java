// Replacement for the provisioning server, which cannot be had: a small program that answers the dialer's
// provisioning and balance requests from provisioning-data.properties beside it, on 127.0.0.1 only. UDP and TCP
// (2-byte length prefix) share one port, HTTP and TLS (key in server.p12, password "prodialer") have their own.
// Each request is decrypted with the project's cipher, parsed and answered encrypted; balance-proxy packets are
// unwrapped and their answer wrapped. It runs inside the host that runs the app (see README).
package provisioning_server;

import com.valvilix.provisioning.ConfigurationConstants;
import com.valvilix.provisioning.ContinuousEncryption;
import com.valvilix.provisioning.HttpWrapUnwrap;
import com.valvilix.provisioning.Information;
import com.valvilix.provisioning.PacketStructure;

import org.apache.commons.codec.binary.Base64;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProvisioningServer {
    public static final String DIR = "stubs/provisioning_server/";
    private static final int PROXY_REQUEST = 2, PROXY_RESPONSE = 5, TRANSACTION = 531, DATA = 533;
    private static final char[] KEY_PASSWORD = "prodialer".toCharArray();
    private static ProvisioningServer running;

    /** What arrived, one line a request: transport, then "config OPCODE", "balance USER" or "proxy". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final Properties data = new Properties();
    private final PacketStructure pack = new PacketStructure();

    public static synchronized ProvisioningServer start() throws Exception {
        if (running == null)
            running = new ProvisioningServer();
        return running;
    }

    private ProvisioningServer() throws Exception {
        try (InputStream in = new FileInputStream(DIR + "provisioning-data.properties")) {
            data.load(in);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        final DatagramSocket udp = new DatagramSocket(port("port"), loopback);
        thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            while (true) {
                udp.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()), "UDP");
                if (reply != null)
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                packet.setLength(4096);
            }
        });
        serve(new ServerSocket(port("port"), 50, loopback), "TCP", false);
        serve(new ServerSocket(port("httpPort"), 50, loopback), "HTTP", true);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12")) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        serve(tls.getServerSocketFactory().createServerSocket(port("tlsPort"), 50, loopback), "SSL", false);
    }

    private int port(String key) {
        return Integer.parseInt(data.getProperty(key));
    }

    private void serve(final ServerSocket server, final String transport, final boolean http) {
        thread(() -> {
            while (true) {
                final Socket client = server.accept();
                thread(() -> {
                    try (Socket c = client) {
                        if (http)
                            answerHttp(c.getInputStream(), c.getOutputStream());
                        else
                            answerFramed(c.getInputStream(), c.getOutputStream(), transport);
                    }
                });
            }
        });
    }

    /** 2-byte length-prefixed requests on one connection until it ends or a request goes unanswered. */
    private void answerFramed(InputStream in, OutputStream out, String transport) throws IOException {
        DataInputStream input = new DataInputStream(in);
        while (true) {
            byte[] request = new byte[input.readUnsignedShort()];
            input.readFully(request);
            byte[] reply = answer(request, transport);
            if (reply == null)
                return;
            out.write(new byte[]{(byte) (reply.length >> 8), (byte) reply.length});
            out.write(reply);
            out.flush();
        }
    }

    /** One HTTP request; a Base64 body is answered in Base64. The connection closes after the answer. */
    private void answerHttp(InputStream in, OutputStream out) throws IOException {
        HttpWrapUnwrap http = new HttpWrapUnwrap();
        byte[] body = http.httpUnwrapClientSide(http.receiveHttpMsg(in, 1, 0));
        boolean base64 = body.length % 4 == 0 && new String(body, "ISO-8859-1").matches("[A-Za-z0-9+/=]+");
        byte[] reply = answer(base64 ? Base64.decodeBase64(body) : body, base64 ? "HTTP64" : "HTTP");
        if (reply == null)
            return;
        if (base64)
            reply = Base64.encodeBase64(reply);
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes());
        out.write(reply);
        out.flush();
    }

    /** The encrypted answer to an encrypted request, or null when there is none. */
    byte[] answer(byte[] request, String transport) {
        byte[] buf = Arrays.copyOf(request, 4096);
        if (ContinuousEncryption.decrypt(buf, request.length) <= 0)
            return null;
        int type = pack.twoByteToInt(buf, 0);
        if (type == PROXY_REQUEST) {
            requests.add(transport + " proxy");
            byte[] inner = answer(attribute(buf, DATA), transport);
            if (inner == null)
                return null;
            byte[] msg = message(PROXY_RESPONSE);
            pack.addAttribute(TRANSACTION, attribute(buf, TRANSACTION), msg);
            pack.addAttribute(DATA, inner, msg);
            return Information.encrypted(msg);
        }
        if (type == ConfigurationConstants.BALANCE) {
            String user = new String(attribute(buf, ConfigurationConstants.BALANCE));
            requests.add(transport + " balance " + user);
            String balance = data.getProperty("balance." + user);
            if (balance == null)
                return null;
            byte[] msg = message(ConfigurationConstants.BALANCE);
            pack.addAttribute(ConfigurationConstants.CONFIGURATION_BALANCE, balance.getBytes(), msg);
            return Information.encrypted(msg);
        }
        if (type != ConfigurationConstants.CONFIGURATION_REQUEST_ID)
            return null;
        String opcode = new String(attribute(buf, ConfigurationConstants.DIALER_OPCODE));
        requests.add(transport + " config " + opcode);
        if (data.getProperty(opcode + ".expired") != null)
            return Information.encrypted(message(ConfigurationConstants.CONFIG_RESPONSE_BRAND_EXPIRED));
        if (data.getProperty(opcode + ".switch") == null)
            return Information.encrypted(message(ConfigurationConstants.ERROR_INVAILD_OPCODE));
        byte[] msg = message(ConfigurationConstants.CONFIGURATION_RESPONSE_ID);
        String[] sw = data.getProperty(opcode + ".switch").split(":");
        pack.addAttribute(ConfigurationConstants.SWITCH_IP, sw[0].getBytes(), msg);
        pack.addAttribute(ConfigurationConstants.SWITCH_PORT, twoBytes(sw[1]), msg);
        String[] balance = data.getProperty(opcode + ".balance").split(":");
        pack.addAttribute(ConfigurationConstants.BYTESAVER_BALANCE_SERVER_IP, balance[0].getBytes(), msg);
        pack.addAttribute(ConfigurationConstants.BYTESAVER_BALANCE_SERVER_PORT, twoBytes(balance[1]), msg);
        pack.addAttribute(ConfigurationConstants.BALANCE_PROTOCOL, oneByte(opcode, "balanceProtocol"), msg);
        pack.addAttribute(ConfigurationConstants.BYTESAVER_SIGNALLING_ENABLED, oneByte(opcode, "bsEnabled"), msg);
        pack.addAttribute(ConfigurationConstants.ATTR_TYPE_BALANCE_PROXY_FLAG, oneByte(opcode, "balanceProxy"), msg);
        String[] footer = data.getProperty(opcode + ".footer", "0,0,0").split(",");
        pack.addAttribute(ConfigurationConstants.ATTR_TYPE_FOOTER_TYPE, new byte[]{Byte.parseByte(footer[0])}, msg);
        pack.addAttribute(ConfigurationConstants.ATTR_TYPE_FOOTER_MIN_LEN, twoBytes(footer[1]), msg);
        pack.addAttribute(ConfigurationConstants.ATTR_TYPE_FOOTER_MAX_LEN, twoBytes(footer[2]), msg);
        pack.addAttribute(ConfigurationConstants.ATTR_TYPE_SIGNAL_CARRIER_TYPE, oneByte(opcode, "carrier"), msg);
        for (String proxy : data.getProperty(opcode + ".proxies", "").split(";")) {
            if (proxy.isEmpty())
                continue;
            String[] p = proxy.split(":");
            byte[] record = new byte[9];
            String[] ip = p[0].split("\\.");
            for (int i = 0; i < 4; i++)
                record[i] = (byte) Integer.parseInt(ip[i]);
            System.arraycopy(twoBytes(p[1]), 0, record, 4, 2);
            for (int i = 2; i < 5; i++)
                record[i + 4] = Byte.parseByte(p[i]);
            pack.addAttribute(ConfigurationConstants.ATTR_TYPE_HIT_ON_ALTERNATE_PROV_PROXY, record, msg);
        }
        return Information.encrypted(msg);
    }

    private byte[] message(int type) {
        byte[] msg = new byte[2048];
        pack.prepareMessage(msg, type);
        return msg;
    }

    private byte[] attribute(byte[] buf, int id) {
        byte[] value = pack.getAttribute(buf, id);
        return value == null ? new byte[0] : value;
    }

    private byte[] oneByte(String opcode, String key) {
        return new byte[]{Byte.parseByte(data.getProperty(opcode + "." + key, "0"))};
    }

    private static byte[] twoBytes(String value) {
        byte[] b = new byte[2];
        PacketStructure.intToTwoByte(Integer.parseInt(value), b, 0);
        return b;
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void thread(final Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
