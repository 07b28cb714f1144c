// Plain stand-in for the native signalling tunnel that ships with the PJSIP stack: setters store, getters return what
// was stored, playRBT() answers 1 (ringback may play).
package org.pjsip.pjsua2;

public class SettingsTunnel {
    private static String userName = "";
    private static String callerId = "";
    private static String switchAddress = "";
    private static int bsEnabled;
    private static double micLoudness;
    private static double speakerLoudness;
    private static int jitterAnalysis;

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static String getCallerId() {
        return callerId;
    }

    public static void setCallerId(String id) {
        callerId = id;
    }

    public static String getSwitch() {
        return switchAddress;
    }

    public static void setSwitch(String ip, int port) {
        switchAddress = ip + ":" + port;
    }

    public static int getBsEnabled() {
        return bsEnabled;
    }

    public static void setBsEnabled(int enabled) {
        bsEnabled = enabled;
    }

    public static double getMicLoudness() {
        return micLoudness;
    }

    public static double getSpeakerLoudness() {
        return speakerLoudness;
    }

    public static void setLoudnessValue(double mic, double speaker) {
        micLoudness = mic;
        speakerLoudness = speaker;
    }

    public static int getJitterAnalysis() {
        return jitterAnalysis;
    }

    public static void setJitterAnalysis(int value) {
        jitterAnalysis = value;
    }

    public static int playRBT() {
        return 1;
    }

    public static void createSignalTunnelAgain() {
    }
}
