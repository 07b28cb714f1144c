/*
 * Receives each native log entry, prints it to standard output and scans its text for marker
 * phrases that trigger app actions. These actions are a call-limit message to MainActivity's
 * handler, signal tunnel recreation with re-registration, a missed-call update, and ending
 * ringback music. Exceptions are caught and logged rather than thrown back into the logging
 * callback.
 */
package com.valvilix.prodialer;

import android.os.Message;
import android.util.Log;

import com.valvilix.provisioning.IncomingInformation;
import com.valvilix.provisioning.Transport_Type;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.SettingsTunnel;

class MyLogWriter extends LogWriter {


    @Override
    public void write(LogEntry entry) {
        try {
            System.out.println(entry.getMsg());



            // callLimitFlag is cleared before message 17 is posted, so repeated limit lines send
            // one message until the flag is set again.
            if((entry.getMsg().contains("STATUS_CALL_LIMIT_REACHED")) &&  (CallActivity.callLimitFlag) )
            {
                CallActivity.callLimitFlag = false;
                Message m1 = Message.obtain(MainActivity.handler_, 17);
                m1.sendToTarget();
            }



            if(entry.getMsg().contains("Signal not created"))
            {
                Log.d("ng", " RECREATE ");
                // Recreation happens only when provisioning info exists: settings are reapplied
                // first, then the tunnel is rebuilt and registration retried.
                if( Transport_Type.provInfo!= null ) {
                    Transport_Type.provInfo.setSettingsAgain(Transport_Type.provInfo);
                    SettingsTunnel.createSignalTunnelAgain();
                    MainActivity.getRegistered();
                }
            }

            if(entry.getMsg().contains("Adding Missed Call Number"))
            {
                Log.d("ng", "Call is busy ");
                String userPinBusy = SettingsTunnel.getUserName();

                Log.d("ng", "Call is busyyyyyyyyy "+userPinBusy);
                CallActivity.updateMissedCall( userPinBusy );

            }


            if (entry.getMsg().contains("Audio channel update")) {
                // Clearing stopMusic ends the Music loop at its next check, but only while
                // isBsEnabled is false.
                if (IncomingInformation.isBsEnabled == false) {
                    MainActivity.stopMusic = false;

                }
            }
        }catch (Exception e){Log.e("ng", "exception in Log"+Log.getStackTraceString(e));}
    }
}
