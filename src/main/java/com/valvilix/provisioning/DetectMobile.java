/*
 * Probes one URL per instance, usually on its own thread, and feeds static fields shared by every
 * instance. Each attempt that gets a positive status code, and each that throws, raises the shared
 * counter. continueProcess becomes true after six such attempts, or once one of the listed social
 * URLs and one other URL have both answered. The plain-HTTP branch also sets MainActivity.isDU for
 * one listed operator URL, and that URL then does not count as another site.
 */
package com.valvilix.provisioning;

import android.util.Log;

import com.valvilix.prodialer.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DetectMobile implements Runnable {
    static boolean continueProcess;
    static int counter;
    static int counterGoo;
    /**
     * All instances share these statics, so results from every probe thread combine, and nothing
     * here resets them.
     */
    static boolean socialSiteAnswered = false;
    static boolean otherSiteAnswered = false;
    String urlDest;
    
    public DetectMobile(String url) {
        this.urlDest = url;
    }

    @Override
    public void run() {
        try {
            URL u = new URL(urlDest);
            // The connection class is chosen by whether the text "https" appears anywhere in the
            // URL, not only in its scheme.
            if (urlDest.contains("https")) {
            	Log.d("ng", "Https ");
                HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                // getResponseCode sends the request and blocks up to the 10-second timeouts. A
                // result of -1 (no valid HTTP status) leaves the counter and flags unchanged.
                if (c != null && c.getResponseCode() > 0) {
                    counter++;
                    Log.d("ng", "response \t" + urlDest);
                    System.out.println("active");
                    if(urlDest.equalsIgnoreCase("https://m.facebook.com/") || urlDest.equalsIgnoreCase("https://ae.linkedin.com/"))
                    	socialSiteAnswered = true;
                    else
                    	otherSiteAnswered = true;
                    if (socialSiteAnswered && otherSiteAnswered) {
                        continueProcess = true;
                    }
                }
                if (counter >= 6) {
                    continueProcess = true;
                }
                Log.d("ng", "Https out");  
            } else {
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                if (c != null && c.getResponseCode() > 0) {
                    counter++;
                    Log.d("ng", "response http \t" + urlDest);
                    System.out.println("active");
                    if(urlDest.equalsIgnoreCase("http://m.facebook.com/") || urlDest.equalsIgnoreCase("http://ae.linkedin.com/")) {
                        socialSiteAnswered = true;
                     } else if (urlDest.equalsIgnoreCase("http://www.du.ae/")) {
                    	 MainActivity.isDU = true;
                     	}
                    else
                     	otherSiteAnswered = true;
                    if (socialSiteAnswered && otherSiteAnswered) {
                        continueProcess = true;
                    }
                }
                if (counter >= 6) 
                    continueProcess = true;
            }
           
        }   catch (Exception e) {
            // A failed probe still counts toward the six attempts. counterGoo counts only failures
            // whose URL contains the substring tested below.
            counter++;
            if (urlDest.contains("google"))
                counterGoo++;
            Log.d("ng", "exception \t" + counter);
            if(counter >= 6)
            	continueProcess = true;
            Log.e("ng", "Det1 file" + Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

}
