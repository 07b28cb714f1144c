/*
 * Runs a delayed follow-up for a provisioning exchange on its own thread. With a socket it waits
 * ten seconds and then reads the transport object chosen by index. If IncomingInformation still
 * accepts requests and fewer than 81 attempts have run, it posts message 14 to
 * MainActivity.handler_ when isBsRequest is set, or sends a DNS or provisioning request again
 * through a new Transport_Type. Without a socket it waits fifteen seconds, raises the static
 * timeOut flag and posts message 13. The static counter and timeOut are shared by all instances.
 */
package com.valvilix.provisioning;

import android.os.Message;
import android.util.Log;

import com.valvilix.prodialer.BaseProxy;
import com.valvilix.prodialer.MainActivity;

import java.net.Socket;

public class Timer implements Runnable{
    Socket sock = null;
    Send_Tcp tcp;
    Send_SSL ssl;
    Send_Http http;
    int index;
    /**
     * Set to true only after the socketless fifteen-second wait completes without interruption;
     * this class never sets it back to false.
     */
    public static boolean timeOut = false;
    /**
     * Leaves sock null, so run takes the fifteen-second branch that signals with message 13.
     */
    public Timer(){

    }

    /**
     * index picks the transport: BaseProxy.PROTO_TCP is Send_Tcp, PROTO_SSL is Send_SSL and
     * PROTO_HTTP is Send_Http. The cast throws ClassCastException if send is of another type, and
     * any other index leaves all three fields null.
     */
    public Timer(Socket sock, Object send, int index){
            this.sock = sock;
            if (index == BaseProxy.PROTO_TCP)
                this.tcp=(Send_Tcp) send;
            else if(index == BaseProxy.PROTO_SSL)
                this.ssl = (Send_SSL) send;
            else if(index==BaseProxy.PROTO_HTTP)
                this.http = (Send_Http) send;
        // index is stored even when it matches no protocol; run then logs it in the default case.
        this.index = index;
    }
    /**
     * Static, so the limit of 80 counts attempts from all Timer instances together. For example,
     * once 80 wake-ups have been counted, the next one raises counter to 81 and sends nothing.
     */
    static int counter = 0;
    @Override
    public void run() {
        if(sock!=null) {
            // An interrupt during the ten-second sleep ends the run silently, so interrupting the
            // thread cancels the follow-up.
            try {
                Thread.sleep(10000);
                // The sleep comes before this check, so a stop raised during the wait still
                // suppresses the request.
                if(!IncomingInformation.ignoreMoreReq){
                    // Counted before the limit test and before isBalance is read, so every wake-up
                    // uses one attempt even when nothing is sent.
                    counter++;
                    if(counter<=80) {
                        switch (index) {
                            case BaseProxy.PROTO_TCP:
                                Log.d("ng", "Tcp index in timer ");

                                // Nothing is sent when isBalance is set; otherwise the checks run
                                // in order: isBsRequest, then a DNS exception, then updateDetails.
                                if (!tcp.isBalance) {
                                    if (tcp.isBsRequest) {
                                        Message m = Message.obtain(MainActivity.handler_, 14);
                                        m.sendToTarget();
                                    } else {
                                        // A failure recorded in exp as DNS_EX is sent again as a
                                        // DNS request instead of a provisioning request.
                                        if (tcp.exp == ConfigurationConstants.ExceptionType.DNS_EX) {
                                            new Transport_Type().sendDnsRequest(tcp.info);
                                        } else {
                                            // updateDetails, a static flag of Transport_Type,
                                            // decides which provisioning call receives the same
                                            // info.
                                            if (Transport_Type.updateDetails) {
                                                new Transport_Type().sendProvisioningRequestFromDetailsElse(tcp.info);
                                            } else {
                                                new Transport_Type().sendProvisioningRequest(tcp.info);
                                            }
                                        }
                                    }
                                }

                                break;
                            case BaseProxy.PROTO_SSL:
                                Log.d("ng", "Ssl index in timer ");
                                // Same decision chain as the TCP case, reading the fields of
                                // Send_SSL.
                                if (!ssl.isBalance) {
                                    if (ssl.isBsRequest) {
                                        Message m = Message.obtain(MainActivity.handler_, 14);
                                        m.sendToTarget();
                                    } else {
                                        if (ssl.exp == ConfigurationConstants.ExceptionType.DNS_EX) {
                                            new Transport_Type().sendDnsRequest(ssl.info);
                                        } else {
                                            if (Transport_Type.updateDetails) {
                                                new Transport_Type().sendProvisioningRequestFromDetailsElse(ssl.info);
                                            } else {
                                                new Transport_Type().sendProvisioningRequest(ssl.info);
                                            }
                                        }
                                    }
                                }

                                break;
                            // Same decision chain again, reading the fields of Send_Http.
                            case BaseProxy.PROTO_HTTP:
                                Log.d("ng", "Http index in timer ");
                                if (!http.isBalance) {
                                    if (http.isBsRequest) {
                                        Message m = Message.obtain(MainActivity.handler_, 14);
                                        m.sendToTarget();
                                    } else {
                                        if (http.exp == ConfigurationConstants.ExceptionType.DNS_EX) {
                                            new Transport_Type().sendDnsRequest(http.info);
                                        } else {
                                            if (Transport_Type.updateDetails) {
                                                new Transport_Type().sendProvisioningRequestFromDetailsElse(http.info);
                                            } else {
                                                new Transport_Type().sendProvisioningRequest(http.info);
                                            }
                                        }
                                    }
                                }
                                break;
                            // Reached when index matched no protocol, in which case all three
                            // transport fields stayed null.
                            default:
                                Log.d("ng", "Invalid index in timer " + index);
                                break;
                        }
                    }
                }


            } catch (InterruptedException e) {
            } catch (Exception e){
                // Any other exception thrown while deciding or sending is logged with its stack
                // trace, and the run ends without rethrowing.
                Log.e("ng","Socket closing"+ Log.getStackTraceString(e));
            }
        }else {
            try {
                Thread.sleep(15000);
                // timeOut is set before the ignoreMoreReq check, so it becomes true even when
                // message 13 is suppressed.
                timeOut = true;
            } catch (InterruptedException e) {

                // On interrupt, message 13 is posted here and the timer ends.
                if(!IncomingInformation.ignoreMoreReq){
                    Log.d("ng","Timer");
                    Message m = Message.obtain(MainActivity.handler_, 13);
                    m.sendToTarget();
                }


                e.printStackTrace();
                // Returning here skips the send below, so message 13 is posted at most once per
                // run and timeOut stays unchanged.
                return;
            }
            // After a normal wake-up, message 13 is sent once whenever more requests are still
            // wanted.
            if(!IncomingInformation.ignoreMoreReq){
                Log.d("ng","Timer 2");
                Message m = Message.obtain(MainActivity.handler_, 13);
                m.sendToTarget();
            }


        }
    }
}
