package com.valvilix.prodialer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import provisioning_server.ProvisioningServer;

/**
 * The start (README): the provisioning server replacement, then MainActivity inside Robolectric
 * with the settings pointed at it, run until registered; prints the screen's texts and writes
 * target/main-screen.png. Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ProvisioningServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("provServers", "127.0.0.1").putString("provDomain", "localhost")
                .putString("provNewDomain", "localhost").putString("dnsServer", "127.0.0.1:47553")
                .putString("pref_key_opcode", System.getProperty("opcode", "1001"))
                .putString("pref_key_username", System.getProperty("user", "alice"))
                .putString("pref_key_password", System.getProperty("password", "secret")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Up to 200 polls of 100 ms, about 20 s, for a balance to be stored. After that the screen
        // is captured anyway.
        for (int i = 0; i < 200 && MainActivity.sharedpreferences.getString(MainActivity.storeBalance, "").isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // Needs a laid-out decor view of non-zero size. Native graphics mode makes the canvas draw
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    private static void print(View view) {
        // Only texts that are shown and non-empty are printed; the walk goes depth-first through
        // every ViewGroup.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("SCREEN: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
