package com.valvilix.provisioning;

import android.os.Message;
import android.util.Log;

import com.valvilix.prodialer.MainActivity;
import com.valvilix.prodialer.SettingsActivity;

import org.apache.commons.codec.binary.Base64;
import org.pjsip.pjsua2.SettingsTunnel;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Parses provisioning and balance responses. The flags are static: the last response applied
 * decides them for every transport.
 */
public class IncomingInformation {
    public static final String ALT_PROXY_RECORDS = "altProxyRecords";
    public static final int ALT_PROXY_RECORD_LEN = 9;

    /**
     * Volatile: the other tiers' threads read it.
     */
    public static volatile boolean ignoreMoreReq = false;
    public static volatile boolean stopBalanceRequest = false;
    public static boolean isBsEnabled = false;
    public static boolean BalProxyFlag = false;
    public static boolean balSipFlag = false;
    static BalanceProxy.footer balFooterType = BalanceProxy.footer.OFF;
    public static int balFooterMinLen = 0;
    public static int balFooterMaxLen = 0;
    public static int balCarrierType = 0;

    public String switchIp;
    public int switchPort;
    public String balanceIp;
    public int balancePort;
    public int balanceProtocol;

    private static PacketStructure pack = new PacketStructure();

    /**
     * An invalid opcode or an expired brand only shows on the status line; a configuration
     * response is applied, its alternate-proxy records are saved for the next start, Tor is started
     * when the balance travels through it, and the account registers.
     */
    public void processInformation(byte[] buf, int len, boolean fromProxy) {
        // Decrypts in place; a result of 0 or below drops the response silently.
        if (ContinuousEncryption.decrypt(buf, len) <= 0)
            return;
        // Layout: type in bytes 0-1, end offset in bytes 2-3, then attributes from byte 4, each a
        // 2-byte type, a 2-byte length and the value.
        int type = pack.twoByteToInt(buf, 0);
        Log.d("ng", "Provisioning response type " + type + (fromProxy ? " through proxy" : ""));
        if (type == ConfigurationConstants.ERROR_INVAILD_OPCODE || type == ConfigurationConstants.CONFIG_RESPONSE_BRAND_EXPIRED) {
            ignoreMoreReq = true;
            MainActivity.lastRegStatus = type == ConfigurationConstants.ERROR_INVAILD_OPCODE ? "Invalid opcode" : "Brand expired";
            MainActivity.updateRegistrationStatus();
            return;
        }
        if (type != ConfigurationConstants.CONFIGURATION_RESPONSE_ID)
            return;
        // Recognised: no other tier may answer or clear provInfo while this one is parsed.
        ignoreMoreReq = true;
        Transport_Type.provInfo = this;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int end = pack.twoByteToInt(buf, 2);
        // Stops when fewer than 4 bytes remain before end. With end 14, an attribute at 4 of
        // length 6 moves i to 14, and 18 > 14 ends the loop.
        for (int i = 4; i + 4 <= end; ) {
            int attr = pack.twoByteToInt(buf, i);
            int attrLen = pack.twoByteToInt(buf, i + 2);
            byte[] value = Arrays.copyOfRange(buf, i + 4, i + 4 + attrLen);
            i += 4 + attrLen;
            switch (attr) {
                case ConfigurationConstants.SWITCH_IP:
                    // Decoded with the platform default charset.
                    switchIp = new String(value);
                    break;
                case ConfigurationConstants.SWITCH_PORT:
                    switchPort = pack.twoByteToInt(value, 0);
                    break;
                case ConfigurationConstants.BYTESAVER_BALANCE_SERVER_IP:
                    balanceIp = new String(value);
                    break;
                case ConfigurationConstants.BYTESAVER_BALANCE_SERVER_PORT:
                    balancePort = pack.twoByteToInt(value, 0);
                    break;
                case ConfigurationConstants.BALANCE_PROTOCOL:
                    // Java bytes are signed, so values above 127 become negative.
                    balanceProtocol = value[0];
                    break;
                case ConfigurationConstants.BYTESAVER_SIGNALLING_ENABLED:
                    isBsEnabled = value[0] == 1;
                    break;
                case ConfigurationConstants.ATTR_TYPE_BALANCE_PROXY_FLAG:
                    BalProxyFlag = value[0] == 1;
                    break;
                case ConfigurationConstants.ATTR_TYPE_FOOTER_TYPE:
                    balFooterType = BalanceProxy.footer.getValue(value[0]);
                    break;
                case ConfigurationConstants.ATTR_TYPE_FOOTER_MIN_LEN:
                    balFooterMinLen = pack.twoByteToInt(value, 0);
                    break;
                case ConfigurationConstants.ATTR_TYPE_FOOTER_MAX_LEN:
                    balFooterMaxLen = pack.twoByteToInt(value, 0);
                    break;
                case ConfigurationConstants.ATTR_TYPE_SIGNAL_CARRIER_TYPE:
                    balCarrierType = value[0];
                    break;
                case ConfigurationConstants.ATTR_TYPE_HIT_ON_ALTERNATE_PROV_PROXY:
                    // Several records are joined in the order they arrive.
                    records.write(value, 0, value.length);
                    break;
            }
        }
        // Saved even when empty, replacing earlier records. commit() writes before returning, so
        // the records are stored before registration starts.
        MainActivity.mPrefs.edit().putString(ALT_PROXY_RECORDS, Base64.encodeBase64String(records.toByteArray())).commit();
        // Applied before getRegistered so the tunnel knows the switch before the account
        // registers.
        setSettingsAgain(this);
        // Queued on the UI thread ahead of notifyRegState's post, so the Tor start is handled
        // first; nothing is sent if Tor is already running.
        if (balCarrierType == 1 && !MainActivity.torSeviceRunning)
            Message.obtain(MainActivity.handler_, 998).sendToTarget();
        MainActivity.getRegistered();
    }

    public void processBalanceInformation(byte[] buf, int len) {
        // Only a decrypted BALANCE response is used; anything else is ignored.
        if (ContinuousEncryption.decrypt(buf, len) <= 0 || pack.twoByteToInt(buf, 0) != ConfigurationConstants.BALANCE)
            return;
        byte[] balance = pack.getAttribute(buf, ConfigurationConstants.CONFIGURATION_BALANCE);
        if (balance != null) {
            // Stored as text in the default charset; updateRegistrationStatus then shows it.
            MainActivity.sharedpreferences.edit().putString(MainActivity.storeBalance, new String(balance)).commit();
            MainActivity.updateRegistrationStatus();
        }
    }

    /**
     * Every tunnel setting, as SettingsActivity gives them: the caller ID (the user name when
     * none is saved), the loudness when BS is on, and jitter analysis.
     */
    public void setSettingsAgain(IncomingInformation info) {
        SettingsTunnel.setSwitch(info.switchIp, info.switchPort);
        SettingsTunnel.setBsEnabled(isBsEnabled ? 1 : 0);
        String callerId = MainActivity.mPrefs.getString("pref_key_callerid", "");
        // An empty saved caller ID falls back to the user name.
        SettingsTunnel.setCallerId(callerId.isEmpty() ? MainActivity.mPrefs.getString("pref_key_username", "") : callerId);
        if (isBsEnabled)
            SettingsTunnel.setLoudnessValue(SettingsActivity.getAudioLevel(MainActivity.conProv, "pref_key_mic_level"),
                    SettingsActivity.getAudioLevel(MainActivity.conProv, "pref_key_speaker_level"));
        SettingsTunnel.setJitterAnalysis(MainActivity.mPrefs.getBoolean("pref_key_debug", false) ? 1 : 0);
    }
}
