/*
 * Classifies connectivity on the IntentService worker thread by probing two HTTPS sites, then
 * saves a label in the shared preferences under storeCurrentNetwork. onHandleIntent calls
 * getNetwork for each site, maps the pair of results to 3G, SOCIAL or FREE, commits it and logs
 * the stored value.
 */
package com.valvilix.prodialer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class NetworkService extends IntentService {


    public static final String storeCurrentNetwork = "storeCurrentNetwork";
    public static final String PREFS_NAME_SHARED = "shared";


    public NetworkService() {
        // The no-argument constructor is the one the system uses; the name given here labels the
        // worker thread.
        super("Hello");
    }

    public NetworkService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME_SHARED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int ctr =1;

        // Probes run one after another; each attempt may wait 10 s to connect and 10 s to read, so
        // two attempts on two silent sites can hold the worker about 80 s.
        boolean facebookAnswered = getNetwork("https://www.facebook.com//");
        boolean googleAnswered = getNetwork("https://google.com//");

        // Any answer from the second site gives 3G; the first alone gives SOCIAL, and neither
        // gives FREE.
        if (facebookAnswered && googleAnswered) {
            editor.putString(storeCurrentNetwork, "3G");
        } else if (facebookAnswered) {
            editor.putString(storeCurrentNetwork, "SOCIAL");
        } else if (googleAnswered) {//google
            editor.putString(storeCurrentNetwork, "3G");
        } else {
            editor.putString(storeCurrentNetwork, "FREE");
        }
        ctr++;

        if (editor != null) {
            editor.commit();
        }



        // Read back only to log what was committed.
        String net = sharedPreferences.getString(storeCurrentNetwork, "");
            Log.d("ng","Network stored now "+ net);
    }

    /**
     * Tries the URL at most twice and returns true as soon as a response code is read; each
     * exception is logged and counts as one failed attempt.
     */
    public boolean getNetwork(String urlDest) {
        Log.d("ng","Network detection");
        int ctr =1;
        while(ctr <=2) {
            try {

                URL url = new URL(urlDest);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                // getResponseCode performs the request, so any HTTP status, even an error status,
                // counts as reachable, while -1 for a reply that is not valid HTTP leads to
                // another attempt.
                if (con != null && con.getResponseCode() > 0) {
                    System.out.println("active");
                    return true;
                }
            } catch (MalformedURLException e) {
                Log.e("ng", "Det file" + Log.getStackTraceString(e));
                e.printStackTrace();
            } catch (Exception e1) {
                Log.e("ng", "Det1 file" + Log.getStackTraceString(e1));
                e1.printStackTrace();
            }
            ctr++;
        }
        return false;
    }


}
