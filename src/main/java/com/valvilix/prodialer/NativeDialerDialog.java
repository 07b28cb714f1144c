/*
 * Shows a yes/no dialog for the number passed in the number_to_dial extra, asking whether to place
 * the call with this app. Yes forwards the number to MainActivity in the same extra. No places the
 * call through the system with ACTION_CALL and clears OutgoingCallInterceptor.ask, so the
 * interceptor lets that call through. Either button finishes the activity.
 */
package com.valvilix.prodialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NativeDialerDialog extends Activity {
    String numberToDial;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        numberToDial = getIntent().getStringExtra("number_to_dial");

        // One listener serves both buttons and picks the action by which button was pressed;
        // cancelling the dialog another way leaves this activity open.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent appIntent = new Intent( getApplicationContext(), MainActivity.class );
                        appIntent.putExtra( "number_to_dial", numberToDial );
                        startActivity( appIntent );
                        NativeDialerDialog.this.finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            String uri = "tel:" + numberToDial;
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                            // With ask false, the interceptor's next broadcast skips the dialog
                            // and sets ask back to true, so only the call started here passes
                            // through.
                            OutgoingCallInterceptor.ask = false;
                            NativeDialerDialog.this.finish();
                        } break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
         // Prompt and title both come from the app_name resource.
         String confirmationText = "Do you want to make this call using "+ getResources().getString(R.string.app_name);


        builder.setMessage(confirmationText).setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).setTitle( getResources().getString(R.string.app_name) ).setIcon(R.drawable.ic_launcher).show();
    }
}
