package com.valvilix.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.valvilix.prodialer.NetworkService;

import java.util.Arrays;

/**
 * Builds the provisioning and balance requests. The plain provisioning buffer stays in
 * infoWithoutChange, so every resend can be encrypted afresh; only encrypted copies are sent.
 */
public class Information {
    public static byte[] infoWithoutChange;
    static final String VERSION = "1.0";
    // Spare room after the message for the cipher's padding and its 3 trailer bytes.
    static final int BUFFER_LEN = 2048;
    private static PacketStructure pack = new PacketStructure();

    public static byte[] getProvisioningRequest(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A fresh buffer on every call, because infoWithoutChange keeps a reference to this one
        // rather than a copy.
        byte[] buf = new byte[BUFFER_LEN];
        pack.prepareMessage(buf, ConfigurationConstants.CONFIGURATION_REQUEST_ID);
        pack.addAttribute(ConfigurationConstants.VERSION_ID, VERSION.getBytes(), buf);
        // An unset opcode still adds the attribute, as 4 header bytes with a zero-length value.
        pack.addAttribute(ConfigurationConstants.DIALER_OPCODE, prefs.getString("pref_key_opcode", "").getBytes(), buf);
        pack.addAttribute(ConfigurationConstants.DIALER_MANUFACTURER, Build.MANUFACTURER.getBytes(), buf);
        pack.addAttribute(ConfigurationConstants.DIALER_MODEL_NUMBER, Build.MODEL.getBytes(), buf);
        pack.addAttribute(ConfigurationConstants.DIALER_ANDROID_VERSION, Build.VERSION.RELEASE.getBytes(), buf);
        String network = context.getSharedPreferences(NetworkService.PREFS_NAME_SHARED, Context.MODE_PRIVATE)
                .getString(NetworkService.storeCurrentNetwork, "");
        pack.addAttribute(ConfigurationConstants.DIALER_INTERNET, network.getBytes(), buf);
        // The stored buffer is the plain one; encrypted() works on a clone, so later resends can
        // encrypt this buffer again.
        infoWithoutChange = buf;
        return encrypted(buf);
    }

    /**
     * The opcode and the user name under BALANCE; with BalProxyFlag the encrypted request travels
     * inside a balance-proxy packet.
     */
    public static byte[] getBalanceRequest(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String opcode = prefs.getString("pref_key_opcode", "");
        byte[] buf = new byte[BUFFER_LEN];
        pack.prepareMessage(buf, ConfigurationConstants.BALANCE);
        pack.addAttribute(ConfigurationConstants.DIALER_OPCODE, opcode.getBytes(), buf);
        pack.addAttribute(ConfigurationConstants.BALANCE, prefs.getString("pref_key_username", "").getBytes(), buf);
        byte[] request = encrypted(buf);
        if (IncomingInformation.BalProxyFlag)
            return BalanceProxy.createProxyPacket(request, String.valueOf(System.currentTimeMillis()), opcode);
        return request;
    }

    /**
     * An encrypted copy of a plain message buffer; the buffer itself is left plain.
     */
    public static byte[] encrypted(byte[] plain) {
        // The clone is encrypted in place, so the caller's buffer, and infoWithoutChange, stay
        // plain.
        byte[] msg = plain.clone();
        // Bytes 2 and 3 hold the plain message length, e.g. 4 for a bare header. The returned
        // length covers what the cipher wrote, padding and trailer included.
        int len = ContinuousEncryption.encrypt(msg, pack.twoByteToInt(msg, 2));
        // Drops the unused rest of the 2048-byte buffer.
        return Arrays.copyOf(msg, len);
    }
}
