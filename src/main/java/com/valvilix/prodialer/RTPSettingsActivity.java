/*
 * Lets the user edit the RTP settings named in propertiesName and save them both to private
 * SharedPreferences and to a name=value text file on external storage. onCreate fills each setting
 * row of the rtp_settings_list layout with a name and its stored value. The save button's onClick
 * reads the same rows back. Row i of the layout is paired with propertiesName[i], so the layout's
 * row count and this array must stay in step.
 */
package com.valvilix.prodialer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RTPSettingsActivity extends ActionBarActivity implements View.OnClickListener {

    LinearLayout settingsListView;
    /**
     * Index order matters: entry i names row i of the settings list, and the saved file uses these
     * strings as its keys.
     */
    String[] propertiesName = {"isRandomPayloadOn", "payloadFrameCount", "jumbleType","seqPosType","seqIncType","payloadEncryptType","rtpHeaderType","rtpFooterType","pktEncryptType" };

    public static final String PREFS_NAME = "RTPPrefsFile";
    SharedPreferences settings;
    Button saveButton;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Opened before the rows are filled, because each row's initial value is read from this
        // file.
        settings=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        setContentView(R.layout.activity_rtpsettings);

        settingsListView = (LinearLayout) findViewById(R.id.rtp_settings_list);

        // The last child of the list is not a setting row
        for (int i=0;i<settingsListView.getChildCount()-1;i++) {
            // Each setting row is expected to be a LinearLayout whose child 0 is the name TextView
            // and child 1 is the value EditText; onClick relies on the same structure.
            LinearLayout settingLayout = (LinearLayout) settingsListView.getChildAt(i);
            TextView settingNameView = (TextView) settingLayout.getChildAt(0);
            EditText settingValueView = (EditText) settingLayout.getChildAt(1);

            settingNameView.setText(propertiesName[i]);
            // A setting never saved shows "0", the same value onClick writes for an empty field.
            settingValueView.setText(settings.getString(propertiesName[i],"0"));
            settingValueView.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Puts the cursor after the loaded value so typing appends to it.
            settingValueView.setSelection(settingValueView.getText().length());
        }
        saveButton =(Button)findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // When storage is not mounted the click does nothing at all, so neither the file nor the
        // preferences are updated.
        if (isExternalStorageWritable()) {
            // FileOutputStream without append mode replaces the file, so each save rewrites every
            // setting.
            File file = new File (Environment.getExternalStorageDirectory(),"config_rtp.cfg");

            try (OutputStream os = new FileOutputStream(file)) {
                for (int i=0;i<settingsListView.getChildCount()-1;i++) {
                    LinearLayout settingLayout = (LinearLayout) settingsListView.getChildAt(i);
                    TextView settingNameView = (TextView) settingLayout.getChildAt(0);
                    EditText settingValueView = (EditText) settingLayout.getChildAt(1);
                    String settingName= settingNameView.getText().toString();
                    String settingValue=settingValueView.getText().toString();
                    // An emptied field is stored as "0" rather than an empty string.
                    if(settingValue.length()==0){
                        settingValue="0";
                    }
                    // One line per setting, for example "jumbleType=2" followed by CRLF.
                    String data=settingName+"="+settingValue+"\r\n";
                    os.write(data.getBytes());
                    // Preferences are committed row by row, so an IOException partway through
                    // leaves the earlier rows saved in preferences but not all of them in the
                    // file.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(settingName, settingValue);
                    editor.commit();
                }

                Toast.makeText(RTPSettingsActivity.this,"File Updated",Toast.LENGTH_SHORT).show();
                os.close();
            } catch (IOException e) {
                Log.w("ExternalStorage", "Error writing file",e);
            }
        }
    }
        /**
         * True only for MEDIA_MOUNTED; a read-only mount such as MEDIA_MOUNTED_READ_ONLY counts as
         * not writable.
         */
        public boolean isExternalStorageWritable() {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
            return false;
        }

        boolean hasExternalStoragePrivateFile() {
            return false;
        }

}
