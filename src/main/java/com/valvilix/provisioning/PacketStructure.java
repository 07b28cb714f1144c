package com.valvilix.provisioning;

import java.util.Arrays;

/**
 * Message layout: 2-byte type, 2-byte total length (header included), then attributes of 2-byte
 * id, 2-byte value length and the value, all big-endian.
 */
public class PacketStructure {

    public void prepareMessage(byte[] buf, int type) {
        intToTwoByte(type, buf, 0);
        intToTwoByte(4, buf, 2);
    }

    /**
     * Appends the attribute at the current length and updates the length in bytes 2 and 3.
     */
    public void addAttribute(int id, byte[] value, byte[] buf) {
        // Reads the current length, so prepareMessage must run first. Example: the header gives 4;
        // a 3-byte "1.0" then puts the id at 4, its length at 6, the value at 8 to 10, and the new
        // length is 11.
        int len = twoByteToInt(buf, 2);
        intToTwoByte(id, buf, len);
        intToTwoByte(value.length, buf, len + 2);
        System.arraycopy(value, 0, buf, len + 4, value.length);
        intToTwoByte(len + 4 + value.length, buf, 2);
    }

    /**
     * The value of the first attribute with this id, or null when the message has none.
     */
    public byte[] getAttribute(byte[] buf, int id) {
        int end = twoByteToInt(buf, 2);
        // Stops once fewer than 4 bytes remain before the stored length, so a short tail is never
        // read as an attribute.
        for (int i = 4; i + 4 <= end; i += 4 + twoByteToInt(buf, i + 2))
            if (twoByteToInt(buf, i) == id)
                return Arrays.copyOfRange(buf, i + 4, i + 4 + twoByteToInt(buf, i + 2));
        return null;
    }

    public int twoByteToInt(byte[] buf, int off) {
        // Masking stops sign extension, so the result is always 0 to 65535.
        return ((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff);
    }

    /**
     * Keeps only the low 16 bits; 65536 is written as 0.
     */
    public static void intToTwoByte(int value, byte[] buf, int off) {
        buf[off] = (byte) (value >> 8);
        buf[off + 1] = (byte) value;
    }
}
