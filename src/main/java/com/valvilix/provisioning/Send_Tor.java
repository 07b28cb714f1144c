/*
 * Sends one request packet to ip:port through the local Tor SOCKS proxy and passes each reply to
 * an IncomingInformation instance; nothing happens unless MainActivity reports the Tor service as
 * running. run first waits for Tor to report connected, and switches to bridges and restarts Tor
 * through handler messages when bootstrapping takes too long or connects keep failing; any other
 * failed connect hands the request to a Transport_Type fallback. Once connected, a provisioning
 * request gets up to three send-and-read attempts and stops at the first success. A balance
 * request is polled in up to three rounds spaced 2, 3 and 5 seconds apart. Balance rounds use
 * either a two-byte length prefix or HTTP wrapping through HttpWrapUnwrap, chosen by isHttp.
 */
package com.valvilix.provisioning;

import android.os.Message;
import android.util.Log;

import com.valvilix.prodialer.BaseProxy;
import com.valvilix.prodialer.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashSet;

import org.apache.commons.codec.binary.Base64;

public class Send_Tor implements Runnable {
    private final String TAG = this.getClass().getName();
    /**
     * message_received starts at 4096 bytes and is replaced by a larger array when a raw reply
     * announces more; in HTTP rounds it is replaced by the unwrapped reply.
     */
    byte[] info, message_received;
    String ip;
    int port;
    boolean isBalance;
    boolean isHttp;
    IncomingInformation incInfo;
    HttpWrapUnwrap httpWrapUnwrap;
    InputStream input = null;
    /**
     * Static and shared by every Send_Tor; run empties it before sending and nothing in this class
     * adds to it.
     */
    static HashSet<String> hash = new HashSet<String>();
    /**
     * Static count of failed connects after bootstrap, shared by all instances and only ever
     * incremented here; because the check is for exactly 5, only the fifth failure triggers the
     * bridge restart and later failures take the normal fallback.
     */
    static int torCounter = 0;
    public static boolean bridgeEnableFlag = false;    // Set when requests should go through bridges
    /**
     * A value of 1 makes balance-proxy HTTP rounds Base64-encode the request before wrapping and
     * decode the unwrapped reply; the value is also passed to HttpWrapUnwrap on every wrap and
     * receive.
     */
    private int encodingVal;

    public int getEncodingVal() {
        return encodingVal;
    }

    public void setEncodingVal(int encodingVal) {
        this.encodingVal = encodingVal;
    }

    /**
     * Only stores its arguments; info is kept by reference, so the caller's array is what gets
     * sent. isBalance picks the polling path over the one-shot provisioning path, and isHttp
     * matters only for balance rounds, since provisioning always uses the length prefix.
     */
    public Send_Tor(byte[] info, String ip, int port, boolean isBalance, boolean isHttp) {
        this.info = info;
        this.ip = ip;
        this.port = port;
        this.message_received = new byte[4096];
        this.incInfo = new IncomingInformation();
        this.isBalance = isBalance;
        this.isHttp = isHttp;
        httpWrapUnwrap = new HttpWrapUnwrap();
    }

    /**
     * Wall-clock bounds of the last balance round, from just before the write to just after the
     * reply is processed.
     */
    long timeBalanceStart, timeBalanceEnd;

    public void run() {
        int timeOutTor = 0;
        // Without a running Tor service run returns at once, with no send and no fallback.
        if (MainActivity.torSeviceRunning) {

            //Wait Untill Tor is in running state and Bootstrapped
            while (!MainActivity.torConnected) {

                Log.d(TAG, "Still not bootstrapped");
                try {

                    //if TOR is in running state and did not bootstrap even after stipulated time than try to use bridges for connection .
                     /*bootstrapping timed out . So using Bridges*/
                    if (timeOutTor > 180) {
                        Log.d("ng", "[TOR] Switching from directory servers to bridge");
                        // Clearing torSeviceRunning first means a Send_Tor started while Tor
                        // restarts returns at once instead of waiting; this run also returns
                        // without sending its request.
                        MainActivity.torSeviceRunning = false;
                        bridgeEnableFlag = true;
                        // 999: stop Tor, 998: start Tor
                        Message mStopTor = Message.obtain(MainActivity.handler_, 999);
                        mStopTor.sendToTarget();
                        Message mStartTor = Message.obtain(MainActivity.handler_, 998);
                        mStartTor.sendToTarget();
                        return;
                    }

                    // Each wait is 500 ms and the counter rises only after an uninterrupted sleep,
                    // so the bridge switch comes once 181 waits have passed, about 90 seconds.
                    Thread.sleep(500L);

                    timeOutTor++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }


            /*TOR PROXY SOCKS CONFIGURATION */

            String socksIp = "127.0.0.1";
            int socksPort = MainActivity.torSocksPort;

            Log.d("ab", "Socks IP:Port " + socksIp + " : " + socksPort);

            //Making a socket through Socks proxy of TOR Field
            SocketAddress proxyAddr
                    = new InetSocketAddress(socksIp, socksPort);

            Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddr);
            Socket client = new Socket(proxy);

                        /*TIMEOUT */
            try {
                client.setSoTimeout(1000);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            /*TOR PROXY SOCKS CONFIGURATION ends*/


            new InetSocketAddress(ip, port);
            System.out.println("Going to Connect to Proxy");
            Proxy proxy1 = null;
            SocketAddress proxyAddr1
                    = new InetSocketAddress(socksIp, socksPort);
            proxy1 = new Proxy(Proxy.Type.SOCKS, proxyAddr1);
            try {
                client = new Socket(proxy1);
                InetSocketAddress in = new InetSocketAddress(ip, port);
                // The connect to the destination, made through the proxy, is limited to 3 s; any
                // failure, a timeout included, lands in the fallback below.
                client.connect(in, 3000);
            } catch (Exception e) {

                torCounter++;                            // Increases when Tor Successfuly Bootstrap but cannot open connection
                Log.d("ng", "Cannot Connect to Tor.");


                            /*Flag and Connection Close*/
                try {
                    client.close();

                    /*After 5 failed connections switch to bridges.*/
                    if (torCounter == 5) {

                        //Flag that Balance or Provisioning requests should use Bridges for communication.
                        bridgeEnableFlag = true;
                        /*Restarting the current TOR service */
                        MainActivity.torSeviceRunning = false;
                        // Stops and starts Tor as in the bootstrap timeout, and also sends message
                        // 14 to the handler.
                        Message.obtain(MainActivity.handler_, 999).sendToTarget();
                        Message.obtain(MainActivity.handler_, 998).sendToTarget();
                        Message.obtain(MainActivity.handler_, 14).sendToTarget();
                        return;

                    } else if (!isBalance) {
                        // Provisioning is handed to Transport_Type's sendProvisioningRequestTor
                        // with the same packet.
                        new Transport_Type().sendProvisioningRequestTor(info);

                    } else {
                        // The balance carrier type is reset before the fallback. HTTP framing
                        // goes on over HTTP and raw framing over TCP, both to the same ip and
                        // port.
                        IncomingInformation.balCarrierType = 0;
                        if (isHttp) {
                            Transport_Type.sendBalanceRequest(BaseProxy.PROTO_HTTP, info, ip, port);
                        } else {
                            Transport_Type.sendBalanceRequest(BaseProxy.PROTO_TCP, info, ip, port);
                        }
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                e.printStackTrace();
                // The fallback (or the bridge restart) carries the request on; nothing is sent
                // over the closed socket.
                return;
            }

            System.out.println(" Connected to Proxy");

            int i = 0;

            try {
                // After connecting, each read waits up to 15 s, so a silent server costs one
                // attempt that long before the catch moves on.
                client.setSoTimeout(15000);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            long balnaceSleepTime = 0;
            long diffTime = 0L;


            // When ignoreMoreReq is set, a provisioning request returns here before anything is
            // sent.
            if (!isBalance) {
                if (incInfo.ignoreMoreReq)
                    return;
            }


            // showInit is raised only while no provisioning result is stored; the provisioning
            // success path lowers it again.
            if (Transport_Type.provInfo == null) {
                Transport_Type.showInit = true;
            }

            try {
                if (!hash.isEmpty()) {
                    hash.removeAll(hash);
                }
            }catch(Exception e){}

            // i lives outside the loop so the balance path can reset it to -1; the loop runs at
            // most three rounds unless a slot restart rewinds it.
            for (; i < 3; i++) {
                if (isBalance) {

                    Transport_Type.balanceThreadRunning = 1;

                    if (i == 0) {
                        balnaceSleepTime = 2;
                    } else if (i == 1) {
                        balnaceSleepTime = 3;
                    } else {
                        balnaceSleepTime = 5;
                    }
                    try {
                        // The wait for round i is 2, 3 or 5 s minus the time the previous round
                        // took. Example: a 400 ms first round makes the second wait 3000 - 400 =
                        // 2600 ms; a 3500 ms round before a 3 s slot gives abs(-500) = 500 ms. A
                        // round that threw leaves the older diffTime in place.
                        Thread.sleep(Math.abs((balnaceSleepTime * 1 * 1000) - diffTime));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Checked after the wait, so a stop still costs the pending sleep but prevents
                    // the send.
                    if(incInfo.stopBalanceRequest){
                        break;
                    }

                    try {

                        timeBalanceStart=System.currentTimeMillis();

                        OutputStream outToServer = client.getOutputStream();
                        input = client.getInputStream();
                        byte[] temp = new byte[8192];

                        if(!isHttp){

                            // Raw frame: two-byte big-endian length, then the payload; a 300-byte
                            // info gives 0x01 0x2C. The 8192-byte buffer holds payloads up to 8190
                            // bytes; a longer one makes arraycopy throw and the round ends in the
                            // catch below.
                            temp[0] = (byte) ((info.length >> 8) & 0xFF);
                            temp[1] = (byte) (info.length & 0xFF);

                            System.arraycopy(info, 0, temp, 2, info.length);

                            outToServer.write(temp, 0, (info.length + 2));
                            outToServer.flush();

                        }
                        else{
                            byte[] temp1;
                            if(incInfo.BalProxyFlag){
                                // Base64 encoding applies only on the balance-proxy path with
                                // encodingVal 1; every other case wraps the raw bytes.
                                if(encodingVal==1){
                                    Base64 encode=new Base64();
                                    byte[] infoEncoded=encode.encode(info);

                                    Log.d("ng","Encoded Http Packet Length: "+infoEncoded.length);

                                    temp1 = httpWrapUnwrap.httpWrapClientSide(infoEncoded, infoEncoded.length,getEncodingVal(),false);
                                }else {
                                    temp1 = httpWrapUnwrap.httpWrapClientSide(info, info.length, getEncodingVal(),false);
                                }
                            }else {
                                temp1 = httpWrapUnwrap.httpWrapClientSide(info, info.length,getEncodingVal(),false);
                            }
                            outToServer.write(temp1, 0, temp1.length);
                            outToServer.flush();
                        }


                        int length;
                        int lengthRead;


                        if(!isHttp){

                            // The reply uses the same framing: two reads give the big-endian
                            // length, so 0x00 then 0x80 give 128.
                            length = input.read();
                            length &= 0xFF;
                            length = (length << 8) | (input.read() & 0xFF);
                            if (length > message_received.length) {
                                message_received = new byte[length];
                            }
                            int len1 = 0;
                            // read may return fewer bytes than asked, so the loop keeps filling
                            // from offset len1 until length bytes arrive or the stream ends; at
                            // end of stream only the len1 bytes actually received are processed.
                            do {
                                lengthRead = input.read(message_received, len1, (length - len1));
                                if (lengthRead < 0) break;
                                len1 += lengthRead;
                            } while (len1 < length);

                            Log.d("ng", "Packet Length received =  " + len1);


                            if(incInfo.BalProxyFlag){

                                // In proxy mode the payload is first unwrapped by
                                // BalanceProxy.getProxyPacket and only its result is processed.
                                byte[] recv_data=BalanceProxy.getProxyPacket(message_received,len1);

                                incInfo.processBalanceInformation(recv_data,recv_data.length);
                            }else {

                                incInfo.processBalanceInformation(message_received,len1);
                            }



                        }else{

                            byte[] recvMsg;

                            if(incInfo.BalProxyFlag){
                                // receiveHttpMsg gets 1 in proxy mode and 0 otherwise, along with
                                // the encoding value.
                                recvMsg=httpWrapUnwrap.receiveHttpMsg(input,1,getEncodingVal());
                            }else{
                                recvMsg=httpWrapUnwrap.receiveHttpMsg(input,0,getEncodingVal());
                            }

                            // A null or empty reply is only logged; processing still goes on with
                            // it.
                            if(recvMsg==null || recvMsg.length<=0){
                                Log.d("ng","Http msg -> no rcvMsg rcvd");
                            }

                            if(incInfo.BalProxyFlag){

                                // Proxy-mode order: HTTP unwrap, then Base64 decode when
                                // encodingVal is 1, then either direct processing when balSipFlag
                                // is set or a BalanceProxy unwrap before processing.
                                message_received=httpWrapUnwrap.httpUnwrapClientSide(recvMsg);

                                if(encodingVal==1) {
                                    Base64 encode = new Base64();
                                    message_received = encode.decode(message_received);
                                }

                                if(incInfo.balSipFlag){

                                    incInfo.processBalanceInformation(message_received,message_received.length);

                                }else{

                                    byte[] recv_data=BalanceProxy.getProxyPacket(message_received,message_received.length);
                                    System.out.println("Inside Balance proxy HTTP."+recv_data.length);

                                    incInfo.processBalanceInformation(recv_data,recv_data.length);
                                }

                            }else{
                                message_received=httpWrapUnwrap.httpUnwrapClientSide(recvMsg);
                                System.out.println("Outside Balance proxy HTTP."+message_received.length);
                                incInfo.processBalanceInformation(message_received,message_received.length);
                            }
                        }





                        Log.d("ng", "Index= " + i);

                        timeBalanceEnd=System.currentTimeMillis();
                        // diffTime feeds the next round's wait, so one round's start to the next
                        // round's start is about the slot length.
                        diffTime = timeBalanceEnd - timeBalanceStart;


                        // Setting i to -1 is followed by the loop's increment, so the next round
                        // uses i = 0 and the schedule starts again at 2 s.
                        if (Transport_Type.balanceSlotRestart == 1) {
                            i = -1;
                            diffTime = 0;
                            Transport_Type.balanceSlotRestart = 0;
                        }


                        // A balance round never leaves the loop on success; it moves on to the
                        // next round, so each round processes one reply.
                        continue;

                    } catch (Exception e) {
                        // A failed balance round is only printed; the next round reuses the same
                        // socket.
                        e.printStackTrace();
                    }
                } else {
                    try {
                        System.out.println("Sending data");

                        OutputStream outToServer = client.getOutputStream();
                        InputStream input = client.getInputStream();
                        byte[] temp = new byte[8192];

                        // Provisioning always uses the raw two-byte length framing, whatever
                        // isHttp says, with the same 8190-byte limit.
                        temp[0] = (byte) ((info.length >> 8) & 0xFF);
                        temp[1] = (byte) (info.length & 0xFF);

                        System.arraycopy(info, 0, temp, 2, info.length);

                        outToServer.write(temp, 0, (info.length + 2));
                        outToServer.flush();
                        Log.d("ng","Msg sent to server successfull via Tor");

                        //RECEIVING DATA

                        int length = input.read();

                        length &= 0xFF;
                        length = (length << 8) | (input.read() & 0xFF);

                        Log.d("ng","Length of message: "+length);

                        if (length > message_received.length) {
                            message_received = new byte[length];
                        }

                        int len = 0;
                        int lengthRead;

                        do {
                            lengthRead = input.read(message_received, len, (length - len));
                            if (lengthRead < 0) break;
                            len += lengthRead;
                        } while (len < length);


                        Log.d("ng","Packet Length received =  " +len);

                        // showInit is lowered once any reply is read, even when ignoreMoreReq
                        // keeps it from being processed.
                        Transport_Type.showInit=false;

                        if(!incInfo.ignoreMoreReq){

                            Log.d("ng","Tcp once success ");


                            Transport_Type.provInfo = incInfo;
                            // provInfo is set before processInformation runs, so code reading
                            // Transport_Type.provInfo sees this instance while it processes.
                            incInfo.processInformation(message_received, len, false);
                        }

                        if (client != null) {
                            try {
                                client.close();
                            } catch (IOException e) {
                                Log.e("ng","Socket closing" + Log.getStackTraceString(e));
                            }
                        }

                        // Success ends the loop; a failure falls to the catch and the next round
                        // repeats the send on the same socket.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (isBalance) {
                // Balance cleanup clears the running flag and any pending slot restart, then
                // closes the socket, whether the loop ended by a stop, by failures or after its
                // rounds.
                Transport_Type.balanceThreadRunning = 0;
                if (Transport_Type.balanceSlotRestart == 1) {
                    Transport_Type.balanceSlotRestart = 0;
                }
                if (client != null) {
                    try {
                        client.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


        }
    }
}
