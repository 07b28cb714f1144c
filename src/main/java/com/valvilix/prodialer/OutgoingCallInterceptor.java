/*
 * Receives outgoing-call broadcasts and, when the pref_key_native_dialer setting is on, cancels
 * the system call and opens NativeDialerDialog with the dialed number.
 */
package com.valvilix.prodialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class OutgoingCallInterceptor extends BroadcastReceiver {


    /**
     * Shared with NativeDialerDialog: false lets the next outgoing call pass without the dialog,
     * after which the else branch resets it to true.
     */
    static boolean ask = true;
    @Override
    public void onReceive(Context context, Intent intent) {


        String numberToCall = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        boolean useApp = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_native_dialer", false);

        if (useApp && ask) {
            // Cancel the native call and ask which dialer to use
            setResultData(null);
            Intent appIntent = new Intent( context, NativeDialerDialog.class );
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.putExtra( "number_to_dial", numberToCall);
            context.startActivity( appIntent );
        }

        else{
            if(ask == false)
                ask = true;
        }
    }
}
