package com.valvilix.prodialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import org.torproject.android.service.TorService;

public class TorReceiver extends BroadcastReceiver {

    public final String TAG = this.getClass().getName();
    private final static int STATUS_UPDATE = 1;
    private final static int MESSAGE_TRAFFIC_COUNT = 2;

    /**
     * Starts a background thread that tries to reach a public HTTPS host through the local Tor
     * SOCKS port and records the outcome in MainActivity.torConnected.
     */
    public void sendDummyProxyPacket() {
        Thread torCheckThread = new Thread() {
            @Override
            public void run() {

                String host = "127.0.0.1";
                // The port comes from MainActivity.torSocksPort, which updateStatus overwrites
                // when a SOCKS_PORT message arrives, so this check uses the most recent reported
                // port.
                int port = MainActivity.torSocksPort;

                Log.d("ng", "[CARRIER] : Checking connection " + host + " : " + port);
                SocketAddress proxyAddr = new InetSocketAddress(host, port);
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddr);
                Socket socket = new Socket(proxy);
                try {
                    socket.setSoTimeout(5000);
                } catch (SocketException e) {
                    Log.d("ng", "[CARRIER] : " + Log.getStackTraceString(e));
                }
                // The destination name is passed unresolved into the SOCKS proxy, so Tor rather
                // than the device resolves it.
                InetSocketAddress dest = new InetSocketAddress("www.google.com", 443);
                try {
                    Socket sock = new Socket(proxy);
                    // Any failure within 3000 ms, including a refused proxy port or a timeout,
                    // marks Tor as not connected and ends the check.
                    sock.connect(dest, 3000);
                } catch (Exception e) {
                    Log.d("ng", "[CARRIER] Connect Failure");
                    MainActivity.torConnected = false;
                    return;
                }

                MainActivity.torConnected = true;

            }
        };
        torCheckThread.start();
    }

    /**
     * Runs on the thread whose Looper the Handler was created with, so status changes from
     * onReceive are applied one message at a time.
     */
    private Handler mStatusUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {


            String newTorStatus = msg.getData().getString("status");
            String log = (String) msg.obj;

            Log.d(TAG, "Tor Status: " + torStatus);
            Log.d(TAG, "New Tor Status: " + newTorStatus);
            Log.d(TAG, "Log: " + log);

            // The first non-null status is always adopted; after that, updateStatus runs only on a
            // changed status or when a log line is attached.
            if (torStatus == null && newTorStatus != null) {
                torStatus = newTorStatus;
                updateStatus(log);
            } else if (newTorStatus != null && !torStatus.equals(newTorStatus)) {
                torStatus = newTorStatus;
                updateStatus(log);
            } else if (log != null)
                updateStatus(log);

            // Traffic totals are only read out here and not stored; any other message type goes to
            // the default Handler processing.
            switch (msg.what) {
                case MESSAGE_TRAFFIC_COUNT:
                    Bundle bundle = msg.getData();
                    long read = bundle.getLong("readTotal");
                    long written = bundle.getLong("writeTotal");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    };

    private String torStatus = null;
    private boolean autoStartFromIntent = false;

    /**
     * Does nothing until some status has been received. The connected flag and the stored SOCKS
     * port depend on text found in the log message, not on the status value.
     */
    private void updateStatus(String torServiceMsg) {

        if (torStatus != null) {
            if (torServiceMsg != null && torServiceMsg.length() > 0) {
                Log.d(TAG,torServiceMsg);
                // Any one of these phrases counts as proof that Tor is running, whether it
                // bootstrapped now or was already running.
                if (torServiceMsg.contains("Bootstrapped 100%") || torServiceMsg.contains("found existing Tor process") ||
                        torServiceMsg.contains("Tor (1)") || torServiceMsg.contains("Ignoring start request, already started")) {
                    try {
                        MainActivity.torConnected = true;
                        Log.d(TAG, "" + TorService.getSOCKSPort());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (torServiceMsg.contains("SOCKS_PORT")) {
                        // Expects text like "SOCKS_PORT:9050" and takes the part after the first
                        // colon. A missing or non-numeric part throws, is caught below, and leaves
                        // both the field and the preference unchanged.
                        String torSocksPort = torServiceMsg.split(":")[1];
                        MainActivity.torSocksPort = Integer.parseInt(torSocksPort);

                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("storeTorPort", torSocksPort);
                        // commit writes synchronously, so the port is on disk before this message
                        // is done.
                        editor.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if ("ON".equals(torStatus)) {

                if (torServiceMsg != null) {
                    if (torServiceMsg.contains("NOTICE")) {

                        Log.d(TAG, "Message is NULL.");

                        if (torServiceMsg.contains("Bootstrapped 100%")) {

                            Log.d(TAG, "Finally BootStrap Done.");
                        }
                    }
                } else {
                    Log.d(TAG, "status_activated");
                }

                // The first-run flag is cleared on the first ON status and stays false afterwards.
                boolean showFirstTime = MainActivity.mPrefs.getBoolean("connect_first_time", true);
                if (showFirstTime) {
                    SharedPreferences.Editor pEdit = MainActivity.mPrefs.edit();
                    pEdit.putBoolean("connect_first_time", false);
                    pEdit.commit();
                    Log.d(TAG, "Connect First Time.");
                }

                // Sets the current status on the last status intent received; the intent is only
                // changed here, not sent again.
                if (autoStartFromIntent) {
                    autoStartFromIntent = false;
                    Intent resultIntent = lastStatusIntent;
                    resultIntent.putExtra("org.torproject.android.intent.extra.STATUS", torStatus);
                    Log.d(TAG, "autoStartFromIntent finish");
                }


            } else if ("STARTING".equals(torStatus)) {
                if (torServiceMsg != null) {
                    if (torServiceMsg.contains("Bootstrapped")) {
                        Log.d(TAG, torServiceMsg);
                    }
                } else {
                    Log.d(TAG, "Orbot Starting");
                }

            } else if ("STOPPING".equals(torStatus)) {
                if (torServiceMsg != null) {
                    if (torServiceMsg.contains("NOTICE")) {
                        Log.d(TAG, torServiceMsg);
                    }
                }
            } else if ("OFF".equals(torStatus)) {
                if (torServiceMsg != null) {
                    Log.d(TAG, torServiceMsg);
                } else {
                    Log.d(TAG, "Orbot Starting");
                }
            }
        }
    }

    private Intent lastStatusIntent;

    /**
     * Turns each broadcast into a Handler message, so state is changed on the Handler thread
     * rather than in this callback.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        Log.d(TAG, "Intent Action: " + action);

        if (action != null) {

            if (action.equals("org.torproject.android.intent.action.STATUS")) {

                // Kept so the autoStartFromIntent branch in updateStatus can write the status back
                // into it.
                lastStatusIntent = intent;
                Message msg = mStatusUpdateHandler.obtainMessage(STATUS_UPDATE);
                msg.getData().putString("status", intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));

                mStatusUpdateHandler.sendMessage(msg);

            } else if (action.equals("log")) {

                Message msg = mStatusUpdateHandler.obtainMessage(STATUS_UPDATE);
                msg.obj = intent.getStringExtra("log");
                msg.getData().putString("status", intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));
                mStatusUpdateHandler.sendMessage(msg);

            } else if (action.equals("bandwidth")) {

                long upload = intent.getLongExtra("up", 0);
                long download = intent.getLongExtra("down", 0);
                long write = intent.getLongExtra("written", 0);
                long read = intent.getLongExtra("read", 0);

                // The Handler reads readTotal and writeTotal; download and upload are carried
                // along but never read there.
                Message msg = mStatusUpdateHandler.obtainMessage(MESSAGE_TRAFFIC_COUNT);

                msg.getData().putLong("download", download);
                msg.getData().putLong("upload", upload);
                msg.getData().putLong("readTotal", read);
                msg.getData().putLong("writeTotal", write);
                msg.getData().putString("status", intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));
                mStatusUpdateHandler.sendMessage(msg);
            }
        }
    }
}
