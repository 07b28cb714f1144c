/*
 * Shows the app's preference screen, keeps each preference's summary in step with its value, and
 * reacts to edits while the screen is in front. A change of opcode asks the user to leave the app.
 * Username, password and caller ID changes are passed on to the calling layer. onDestroy sends the
 * final result: either message 0 to MainActivity.handler_ after an opcode change, or audio
 * loudness, jitter analysis and, when credentials changed, a new registration. validate guards
 * leaving the screen by the toolbar arrow, back press or touch handler.
 */
package com.valvilix.prodialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvilix.provisioning.IncomingInformation;
import com.valvilix.provisioning.Transport_Type;

import org.pjsip.pjsua2.SettingsTunnel;

public class SettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so it persists across instances of this screen; it is set when the username or
     * password changes and is read and cleared in onDestroy.
     */
    static boolean callGetRegistered=false;
    /**
     * Set once a non-empty opcode is saved; onDestroy then skips the audio and registration
     * updates and only signals MainActivity.
     */
    public boolean opcodeChange;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Walks three levels up from the preference list to reach the screen's root layout, so the
        // toolbar can be added above the list.
        LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
        if (root != null) {
            // Inflated without attaching, then added at index 0 so it sits above the preference
            // list.
            Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.preferences_toolbar, root, false);
            root.addView(bar, 0); // insert at top
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (validate()) finish();
                }
            });

            bar.setTitle(getTitle());
            bar.setTitleTextColor(Color.WHITE);
        }
        // Summaries must be filled here because the change listener only covers edits made later.
        initSummary(getPreferenceScreen());
        initCursorPosition(getPreferenceScreen());

    }

    /**
     * Recurses through groups so every EditTextPreference on the screen, however nested, gets the
     * cursor listener.
     */
    private void initCursorPosition(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;

            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initCursorPosition(pGrp.getPreference(i));
            }
        } else {
            if (p instanceof EditTextPreference) {
                // Place the cursor at the end of the existing text when the editor opens
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        EditTextPreference editPref = (EditTextPreference) preference;
                        if (editPref.getText() != null)
                            editPref.getEditText().setSelection(editPref.getText().length());
                        return true;
                    }
                });
            }
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        try {
            // Clearing the opcode to empty does not trigger the dialog or set opcodeChange.
            if ("pref_key_opcode".equals(key) && !TextUtils.isEmpty(sharedPreferences.getString("pref_key_opcode", ""))) {
                opcodeChange=true;
                final AlertDialog alert = new AlertDialog.Builder(SettingsActivity.this).create();
                alert.setMessage("Opcode has changed. Please click YES to exit the app " );
                alert.setButton("YES", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // YES sends message 0 to MainActivity.handler_, which the dialog says
                        // exits the app, and closes this screen too.
                        Message m = Message.obtain(MainActivity.handler_, 0);
                        m.sendToTarget();
                        finish();
                    }
                });

                alert.show();
                // Without outside-touch or back cancellation, YES is the only way to dismiss the
                // dialog.
                alert.setCanceledOnTouchOutside(false);
                alert.setCancelable(false);
            }
            if("pref_key_username".equals(key) || "pref_key_password".equals(key)){
                callGetRegistered=true;
            }
            if("pref_key_callerid".equals(key)){
                // An empty caller ID falls back to the username, so the value passed on is never
                // left empty while a username exists.
                String callerId = sharedPreferences.getString("pref_key_callerid", "");
                if(callerId==null || callerId.equals("")){
                    callerId = sharedPreferences.getString("pref_key_username", "");
                }
                SettingsTunnel.setCallerId(callerId);
            }
            // Refreshes only the preference whose key changed, using the same rules as
            // initSummary.
            updatePrefSummary(findPreference(key));
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retval = false;
        Log.d("ng", "Inside Settttttttttdjfgvjb");
        int action = event.getAction();
        switch(action)
        {
            case KeyEvent.KEYCODE_BACK:
                retval = true;
                Log.d("ng", "Inside Settttttttttdjfgvjbfvjbjbttttt");
                if (validate()) this.finish();
                break;

            default:
                retval = super.onTouchEvent(event);
        }
        return retval;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so only edits made while this screen is in front
        // are seen.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);

        }

    }


    /**
     * A ListPreference shows its chosen entry text rather than its stored value. A text preference
     * whose title contains "assword" shows a fixed mask, and one whose title contains "IVR" keeps
     * its summary from the preference definitions.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            if(p.getTitle().toString().contains("assword")) {
                p.setSummary("******");
            }
            else if (!p.getTitle().toString().contains("IVR"))
                p.setSummary(editTextPref.getText());
        }

    }

    @Override
    protected void onDestroy() {
        // After an opcode change only message 0 is sent, even if YES already sent one before
        // finish.
        if (opcodeChange){
            Message m = Message.obtain(MainActivity.handler_, 0);
            m.sendToTarget();
        }
        else {
            SharedPreferences sharedPreferences = PreferenceManager.
                    getDefaultSharedPreferences(SettingsActivity.this);
            // Each stored level from 1 to 9 is turned into a gain factor by getAudioLevel.
            double loudMic = SettingsActivity.getAudioLevel(SettingsActivity.this, "pref_key_mic_level");
            double loudSpeak = SettingsActivity.getAudioLevel(SettingsActivity.this, "pref_key_speaker_level");
            Log.d("ng", "LoudMic=  " + loudMic);
            Log.d("ng", "LoudSpeak=  " + loudSpeak);
            // Loudness is pushed only when provisioning data exists and
            // IncomingInformation.isBsEnabled is set.
            if (Transport_Type.provInfo != null && IncomingInformation.isBsEnabled)
                SettingsTunnel.setLoudnessValue(loudMic, loudSpeak);
            // The boolean debug preference becomes 1 or 0 for the calling layer.
            SettingsTunnel.setJitterAnalysis(sharedPreferences.getBoolean("pref_key_debug", false) ? 1 : 0);
            if(callGetRegistered) {
                // Resets the last known status before the display update and the new registration
                // attempt, so the new result is not compared against an outdated one.
                MainActivity.lastRegStatus = " ";
                MainActivity.updateRegistrationStatus();
                MainActivity.getRegistered();
            }
            // Cleared after use so a later visit without credential changes does not register
            // again.
            callGetRegistered=false;
        }
        super.onDestroy();
    }

    /**
     * Checks run in order and only the first failure is shown: empty username, space in username,
     * empty password, then space in password. Values are trimmed first, so "bob " passes but "b
     * ob" fails with the username space message.
     */
    public boolean validate() {

        boolean available = true;

        String username = getPreferenceScreen().getSharedPreferences().getString("pref_key_username","").trim();
        String password = getPreferenceScreen().getSharedPreferences().getString("pref_key_password","").trim();
        getPreferenceScreen().getSharedPreferences().getString("pref_key_opcode","").trim();

        if (TextUtils.isEmpty(username)) {
            Toast.makeText(getApplicationContext(), "Username can't be empty", Toast.LENGTH_SHORT).show();
            available = false;
        } else if(username.contains(" ")){
            Toast.makeText(getApplicationContext(), "Space not allowed in Username", Toast.LENGTH_SHORT).show();
            available = false;

        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(getApplicationContext(), "Password can't be empty", Toast.LENGTH_SHORT).show();
            available = false;
        } else if(password.contains(" ")){
            Toast.makeText(getApplicationContext(), "Space not allowed in Password", Toast.LENGTH_SHORT).show();
            available = false;
        }
        return available;
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only when the credentials pass validation.
        if(validate())
            super.onBackPressed();
    }

    /**
     * Maps a stored 1-based level to a gain factor by indexing the table at level minus one. With
     * no stored value the default 4 gives index 3, factor 1.0; level 1 gives 0.5 and level 9 gives
     * 5.623. Stored values must lie between 1 and 9.
     */
    public static double getAudioLevel(Context context, String preferenceName) {
        int audioLevel = PreferenceManager.getDefaultSharedPreferences(context).getInt(preferenceName, 4);
        double[] audioLevelArray = new double[] {0.5, 0.7, 0.9, 1.0, 1.12, 1.41, 2.0, 3.16, 5.623};
        audioLevel = audioLevel-1;
        return audioLevelArray[audioLevel];
    }
}
