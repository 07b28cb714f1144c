// Plain stand-in for the embedded Tor service: its start broadcasts the status "ON" and the log lines "SOCKS_PORT:9050"
// and "Bootstrapped 100%", and opens a SOCKS5 listener on 127.0.0.1:9050 standing in for the Tor network: it grants
// every CONNECT and relays only to this machine's loopback addresses (anything else is closed after the grant). Its
// stop closes the listener and broadcasts "OFF".
package org.torproject.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TorService extends Service {
    private static final int SOCKS_PORT = 9050;
    private static final String STATUS = "org.torproject.android.intent.action.STATUS";
    private static final String EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS";
    private ServerSocket listener;

    public static int getSOCKSPort() throws RemoteException {
        return SOCKS_PORT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (listener == null) {
                listener = new ServerSocket(SOCKS_PORT, 50, InetAddress.getLoopbackAddress());
                new Thread(this::acceptLoop).start();
            }
        } catch (IOException e) {
            return START_NOT_STICKY;
        }
        sendBroadcast(new Intent(STATUS).putExtra(EXTRA_STATUS, "ON"));
        sendBroadcast(new Intent("log").putExtra("log", "SOCKS_PORT:" + SOCKS_PORT));
        sendBroadcast(new Intent("log").putExtra("log", "Bootstrapped 100%"));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (listener != null)
                listener.close();
        } catch (IOException e) {
        }
        sendBroadcast(new Intent(STATUS).putExtra(EXTRA_STATUS, "OFF"));
        super.onDestroy();
    }

    private void acceptLoop() {
        try {
            while (true) {
                final Socket client = listener.accept();
                new Thread(() -> relay(client)).start();
            }
        } catch (IOException e) {
        }
    }

    private void relay(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            // Picks no-auth even when the client did not offer it.
            out.write(new byte[]{5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            String host;
            if (head[3] == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, "US-ASCII");
            } else {
                byte[] addr = new byte[head[3] == 4 ? 16 : 4];
                in.readFully(addr);
                host = InetAddress.getByAddress(addr).getHostAddress();
            }
            int port = in.readUnsignedShort();
            // Success is sent before connecting, unlike Tor, which replies only after the stream
            // opens or fails.
            out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
            out.flush();
            if (!host.equals("localhost") && !host.startsWith("127."))
                return;
            try (Socket target = new Socket(host, port)) {
                new Thread(() -> pipe(target, c)).start();
                pipe(c, target);
            }
        } catch (IOException e) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
        }
    }
}
