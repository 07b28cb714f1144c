/*
 * Sends one request packet over UDP and passes the reply to an IncomingInformation instance,
 * taking one of three paths that the constructor picks from the request and exception types.
 * Balance requests are polled in up to three rounds spaced 2, 3 and 5 seconds apart, on the same
 * schedule as the Tor sender. Plain provisioning sends and, when a timeout or error occurs while
 * the network is up, re-encrypts a fresh packet with createRandomProv and hands it to other
 * Transport_Type senders. Provisioning that came through a proxy or a DNS-derived exception type
 * retries up to a stored attempt count, then sends a handler message or passes the packet to a
 * DnsResolverAPI or StartProv sender. Provisioning runs only while ignoreMoreReq is clear.
 */
package com.valvilix.provisioning;

import android.os.Message;
import android.util.Log;

import com.valvilix.prodialer.MainActivity;
import com.valvilix.prodialer.StartProv;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;

public class Send_Udp implements Runnable {
    /**
     * One socket serves every send and receive of an instance; the paths close it after a success
     * and after a one-shot provisioning failure.
     */
    DatagramSocket udp_socket;
    DatagramPacket packet, packet_recv;
    /**
     * arr is the 4096-byte receive buffer behind packet_recv, and DatagramSocket cuts a longer
     * datagram to fit. info is a private copy used for fallbacks and replaced by createRandomProv,
     * while packet keeps sending the caller's original array.
     */
    byte[] arr, info;
    IncomingInformation incInfo;
    boolean isDnReq;
    int[] getPort;
    String ip;
    int port;
    boolean isBalance = false;
    boolean isBsRequest = false;
    ConfigurationConstants.ExceptionType exp;
    ConfigurationConstants.RequestType rqst;
    /**
     * Static set of proxy addresses already tried on the PROV_PROXY_EX path, shared by all
     * Send_Udp instances; it is cleared at the start of a non-bootstrap run and after a bootstrap
     * success.
     */
    static HashSet<String> hash = new HashSet<String>();

    /**
     * @param info //Request packet
     * @param ip   //Ip Address
     * @param port //Port
     * @param rqst //Based on, If its a balance or a provisioning  request
     * @param exp  //Exception type that led to this request
     */
    public Send_Udp(byte[] info, String ip, int port, ConfigurationConstants.RequestType rqst, ConfigurationConstants.ExceptionType exp) {
        try {
            udp_socket = new DatagramSocket();
            packet = new DatagramPacket(info, info.length);
            System.out.println("Sending Data over UDP: " + info.length);
            this.ip = ip;
            this.port = port;
            arr = new byte[4096];
            packet_recv = new DatagramPacket(arr, arr.length);
            // Each receive waits at most 3 s before SocketTimeoutException ends the attempt.
            udp_socket.setSoTimeout(3000);
            this.incInfo = new IncomingInformation();
            this.exp = exp;
            this.rqst = rqst;



            this.info = info.clone();
            // Provisioning for PROV_PROXY_EX, GOOGLE_DNS_EX, NEW_DOMAIN_EX, SAVED_DNS_EX or NONE
            // takes the bootstrap retry path; any other provisioning exception, such as DNS_EX,
            // takes the one-shot path; every other request type is treated as balance.
            if (rqst == ConfigurationConstants.RequestType.PROV) {
                if (exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX || exp == ConfigurationConstants.ExceptionType.GOOGLE_DNS_EX || exp == ConfigurationConstants.ExceptionType.NEW_DOMAIN_EX || exp == ConfigurationConstants.ExceptionType.SAVED_DNS_EX || exp == ConfigurationConstants.ExceptionType.NONE) {
                    isBsRequest = true;
                }
            } else {
                isBalance = true;
            }

        } catch (Exception e) {
            // A construction failure marks the network off and picks a user-facing reason; the
            // handler gets message 0 only when the exception has a message. Fields after the
            // failing step keep their defaults.
            Transport_Type.networkOff = true;

            if (e.getMessage() != null) {
                if (e.getMessage().contains("Permission denied") || e.getMessage().contains("EACCES")) {
                    Transport_Type.networReasonSet = "Permission Denied. Please check your permission settings";
                } else {
                    Transport_Type.networReasonSet = "Check your Settings";
                }
                Message m1 = Message.obtain(MainActivity.handler_, 0);
                m1.sendToTarget();
            }

            Log.e("ng","Provisioning init exception:" + Log.getStackTraceString(e));

        }
    }

    public void createRandomProv() {
        Log.d("ng","Error 1");
        // Builds a replacement request from a copy of Information.infoWithoutChange, so the stored
        // template is left unchanged.
        byte []msg = Arrays.copyOfRange(Information.infoWithoutChange, 0, Information.infoWithoutChange.length);
        Log.d("ng","New Packet  " + msg[0] + " " + msg[1]);
        int final_length = 0;
        // The length passed to ContinuousEncryption.encrypt is read from bytes 2 and 3 of the
        // copy; the call works on msg and returns how many of its bytes to keep, with zero or less
        // meaning failure.
        final_length = ContinuousEncryption.encrypt(msg,new PacketStructure().twoByteToInt(msg,2));
        if (final_length <= 0) {
            Log.d("ng","Encryption failed because of insufficient memory");
        } else {
            // A failed encryption keeps the previous info. Only info is replaced, not the array
            // already held by packet.
            info = Arrays.copyOfRange(msg, 0, final_length);
        }
    }

    long timeBalanceStart, timeBalanceEnd;

    public void run() {
        boolean sendRequest = false;
        long balnaceSleepTime = 0;
        long diffTime = 0L;

        // Balance always runs; provisioning runs only while ignoreMoreReq is clear, and otherwise
        // run does nothing.
        if (rqst == ConfigurationConstants.RequestType.BALANCE || !IncomingInformation.ignoreMoreReq) {
            if (!isBsRequest) {
                if (Transport_Type.provInfo == null) {
                    Transport_Type.showInit = true;
                }

                try {
                    if (!hash.isEmpty()) {
                        hash.removeAll(hash);
                    }
                }catch (Exception e){
                    Log.e("ng","Provisioning init exception:" + Log.getStackTraceString(e));
                }

                int i = 0;
                for (; i < 3; i++) {
                    try {

                        // The address is resolved again each round, and a lookup failure takes the
                        // same catch path as a send failure.
                        packet.setAddress(InetAddress.getByName(ip));
                        packet.setPort(port);

                        if (isBalance) {

                            Transport_Type.balanceThreadRunning = 1;

                            if (i == 0) {
                                balnaceSleepTime = 2;
                            } else if (i == 1) {
                                balnaceSleepTime = 3;
                            } else {
                                balnaceSleepTime = 5;
                            }
                            // Round i waits 2, 3 or 5 s minus the last measured round time, so a
                            // 250 ms first round gives a second wait of 3000 - 250 = 2750 ms. A
                            // timed-out round skips the diffTime update, so the next wait uses the
                            // older value.
                            Thread.sleep(Math.abs((balnaceSleepTime * 1 * 1000) - diffTime));

                            // A stop flag seen after the wait ends polling before another send.
                            if(incInfo.stopBalanceRequest){
                                break;
                            }

                            timeBalanceStart=System.currentTimeMillis();

                            udp_socket.send(packet);
                            udp_socket.receive(packet_recv);

                            if(incInfo.BalProxyFlag){

                                byte[] recv_data=BalanceProxy.getProxyPacket(packet_recv.getData(), packet_recv.getLength());
                                incInfo.processBalanceInformation(recv_data,recv_data.length);
                            }else {

                                incInfo.processBalanceInformation(packet_recv.getData(), packet_recv.getLength());
                            }

                            Log.d("ng", "Index= " + i);

                            timeBalanceEnd=System.currentTimeMillis();
                            diffTime = timeBalanceEnd - timeBalanceStart;

                            // i becomes 0 after the loop increment, so a restarted slot starts
                            // again with a 2 s wait.
                            if (Transport_Type.balanceSlotRestart == 1) {
                                i = -1;
                                diffTime = 0;
                                Transport_Type.balanceSlotRestart = 0;
                            }

                            // Success moves on to the next round instead of leaving, so a balance
                            // run processes one reply per round.
                            continue;

                        }

                        udp_socket.send(packet);

                        udp_socket.receive(packet_recv);

                        Log.d("ng","Provisioning Received packet successfully Bytes:" + packet_recv.getLength());

                        Transport_Type.showInit = false;

                        // With ignoreMoreReq already set, the reply is dropped without processing.
                        if (IncomingInformation.ignoreMoreReq) {
                            break;
                        }
                        Log.d("ng","udp once success");

                        Transport_Type.provInfo = incInfo;
                        incInfo.processInformation(packet_recv.getData(), packet_recv.getLength(), false);

                        if (udp_socket != null) {
                            try {
                                udp_socket.close();
                            } catch (Exception e22) {

                            }
                        }
                        break;

                    } catch (SocketTimeoutException e) {

                        // Provisioning failures while the network is up end the attempt here;
                        // balance failures, and any failure while networkOff is set, fall through
                        // to the next round.
                        if (!isBalance && !Transport_Type.networkOff) {
                            if (!IncomingInformation.ignoreMoreReq) {
                                Transport_Type.provInfo = null;
                            }
                            if (udp_socket != null) {
                                try {
                                    udp_socket.close();
                                } catch (Exception e6) {

                                }
                            }
                            Log.e("ng","Provisioning init exception:" + Log.getStackTraceString(e));
                            // createRandomProv replaces info before any fallback, so every
                            // fallback gets the new bytes when encryption succeeds.
                            createRandomProv();

                            // DNS_EX hands off only to sendDnsRequest. Otherwise, unless
                            // elseModeOn, the packet goes to a Transport_Type provisioning sender
                            // (the details-else variant when updateDetails is set) and to
                            // sendDnsRequest, and the UDP sender chosen by updateDetailsUdp always
                            // follows.
                            if (exp == ConfigurationConstants.ExceptionType.DNS_EX) {
                                new Transport_Type().sendDnsRequest(info);
                                break;
                            }

                            if (!Transport_Type.elseModeOn) {
                                if (Transport_Type.updateDetails) {
                                    new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
                                } else {
                                    new Transport_Type().sendProvisioningRequest(info);
                                }
                                new Transport_Type().sendDnsRequest(info);
                            }

                            if (Transport_Type.updateDetailsUdp) {
                                new Transport_Type().sendProvisioningRequestFromDetailsUdp(info);
                            } else {

                                new Transport_Type().sendProvisioningRequestUdp(info);
                            }
                            break;
                        }

                    } catch (Exception e) {

                        // Any other failure, such as a failed lookup, takes the same fallback as a
                        // timeout, only without logging the exception.
                        if (!isBalance && !Transport_Type.networkOff) {
                            if (!IncomingInformation.ignoreMoreReq) {
                                Transport_Type.provInfo = null;
                            }
                            if (udp_socket != null) {
                                try {
                                    udp_socket.close();
                                } catch (Exception e1) {

                                }
                            }
                            createRandomProv();

                            if (exp == ConfigurationConstants.ExceptionType.DNS_EX) {
                                new Transport_Type().sendDnsRequest(info);
                                break;
                            }

                            if (!Transport_Type.elseModeOn) {
                                if (Transport_Type.updateDetails) {
                                    new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
                                } else {
                                    new Transport_Type().sendProvisioningRequest(info);
                                }
                                new Transport_Type().sendDnsRequest(info);
                            }

                            if (Transport_Type.updateDetailsUdp) {
                                new Transport_Type().sendProvisioningRequestFromDetailsUdp(info);
                            } else {

                                new Transport_Type().sendProvisioningRequestUdp(info);
                            }
                            break;
                        }
                    }

                }

                // Balance cleanup clears the running flag and any pending slot restart and closes
                // the socket.
                if (isBalance) {
                    Transport_Type.balanceThreadRunning = 0;
                    if (Transport_Type.balanceSlotRestart == 1) {
                        Transport_Type.balanceSlotRestart = 0;
                    }
                if (udp_socket != null) {
                    try {
                        udp_socket.close();
                    } catch (Exception e1) {

                    }
                }
                }

            } else {

                // The attempt count comes from the stored sigAttempt preference; a missing or zero
                // value counts as one.
                int count = MainActivity.sharedpreferences.getInt(MainActivity.sigAttempt, 0);

                if (count == 0) {
                    count = 1;
                }

                int counter = 1;

                // Every type except PROV_PROXY_EX sends. PROV_PROXY_EX sends only when ip is new
                // to hash; a repeated ip gets message 14 and no send until a success clears the
                // set.
                if (exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX) {

                } else {
                    sendRequest = true;
                }

                if (sendRequest) {

                } else if (!hash.add(ip)) {
                    Message m1 = Message.obtain(MainActivity.handler_, 14);
                    m1.sendToTarget();
                    sendRequest = false;
                } else {
                    sendRequest = true;
                }

                if (sendRequest) {
                    Log.d("ng","[PROV-PROXY]-UDP :: [" + ip + " : " + port + "]");

                    try {
                        // A lookup failure clears provInfo and sends message 14, but the retry
                        // loop below still runs.
                        packet.setAddress(InetAddress.getByName(ip));
                        packet.setPort(port);
                    } catch (Exception e) {
                        if (!IncomingInformation.ignoreMoreReq) {
                            Transport_Type.provInfo = null;
                        }
                        Log.e("ng","Provisioning init exception:" + Log.getStackTraceString(e));

                        Message m1 = Message.obtain(MainActivity.handler_, 14);
                        m1.sendToTarget();
                    }

                    // Up to count attempts on the one socket. Example with count 3 and
                    // PROV_PROXY_EX: attempts 1 to 3 fail, counter reaches 4 on the third, and
                    // message 14 is sent then.
                    while (counter <= count) {
                        try {
                            udp_socket.send(packet);
                            udp_socket.receive(packet_recv);


                            Log.d("ng","Provisioning Received packet successfully Bytes:" + packet_recv.getLength());

                            if (!IncomingInformation.ignoreMoreReq) {
                                Transport_Type.showInit = false;
                                Transport_Type.provInfo = incInfo;
                                // Bootstrap replies are processed with true, where the one-shot
                                // and Tor paths pass false; the hash is then cleared so those
                                // proxies can be tried again.
                                incInfo.processInformation(packet_recv.getData(), packet_recv.getLength(), true);
                            }

                            try {
                                if (!hash.isEmpty()) {
                                    hash.removeAll(hash);
                                }
                            }catch(Exception e){
                                Log.e("ng","Provisioning init exception:" + Log.getStackTraceString(e));
                            }

                            if (udp_socket != null) {
                                try {
                                    udp_socket.close();
                                } catch (Exception e22) {

                                }
                            }
                            break;

                        } catch (Exception e) {
                            Log.e("ng","Provisioning init exception:" + Log.getStackTraceString(e));
                            counter++;
                            if (!IncomingInformation.ignoreMoreReq) {
                                Transport_Type.provInfo = null;
                            }
                            // The three DNS-derived types give up after the first failure and pass
                            // the packet on; NONE just retries until counter passes count.
                            if (counter > count && exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX) {
                                Message m1 = Message.obtain(MainActivity.handler_, 14);
                                m1.sendToTarget();
                            } else if (exp == ConfigurationConstants.ExceptionType.GOOGLE_DNS_EX) {
                                DnsResolverAPI.sendFromApi(info, ip);
                                break;
                            } else if (exp == ConfigurationConstants.ExceptionType.NEW_DOMAIN_EX) {
                                DnsResolverAPI.sendFromNewDomain(info, ip);
                                break;
                            } else if (exp == ConfigurationConstants.ExceptionType.SAVED_DNS_EX) {
                                StartProv.sendFromSavedDns(info, ip);
                                break;
                            }
                        }

                    }

                    if (count == 0 && exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX) {
                        Message m1 = Message.obtain(MainActivity.handler_, 14);
                        m1.sendToTarget();
                    }
                }
            }
        }
    }
}
