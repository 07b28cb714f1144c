/*
 * Plays a ringback pattern on the music stream, as a Runnable for a background thread, while
 * MainActivity.stopMusic is true and SettingsTunnel.playRBT returns 1. Each pass plays two 500 ms
 * tones with a 1.5 s wait after the second, so one cycle lasts about 2 s.
 */
package com.valvilix.prodialer;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import org.pjsip.pjsua2.SettingsTunnel;

class Music implements Runnable {


    ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC,ToneGenerator.MAX_VOLUME);

    public Music() {
    }

    public void run() {


        try {

            while (MainActivity.stopMusic) {


                int value = SettingsTunnel.playRBT();
                Log.d("ng","Value is "+ value );
                if(value == 1) {
                    tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                    Thread.sleep(500);
                    tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                    Thread.sleep(1500);
                }else{
                    break;
                }
            }


        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached when the flag clears, playRBT returns anything but 1, or a sleep is interrupted.
        tone.release();
    }
}
