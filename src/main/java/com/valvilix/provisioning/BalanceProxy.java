package com.valvilix.provisioning;

import android.util.Log;

import java.util.Arrays;
import java.util.Random;

public class BalanceProxy {

    private static final int TRANSACTION = 531;
    private static final int DATA = 533;
    private static final int BALANCE_REQUEST = 2;
    private static final int BALANCE_RESPONSE_SUCCESS = 5;
    private static final int BALANCE_RESPONSE_NOT_ALLOWED = 6;
    private static final int MAX_FOOTER_LEN = 1024;
    private static final int MIN_FOOTER_LEN = 0;
    private static final int MAX_PACKET_LEN = 2048;
    private static final String CHAR_LIST =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";

    private static PacketStructure pack = new PacketStructure();

    /**
     * Padding modes. getValue maps 0 to 8 in declaration order; any other number gives OFF.
     */
    enum footer {
        OFF,
        FIXED,
        RANDOM,
        RANDOM_EVEN, // footer length is always even.
        RANDOM_ODD, // footer length is always odd.
        RANDOM_FIXED_PACK,
        RANDOM_RANDOM_PACK,
        RANDOM_RANDOM_PACK_EVEN,
        RANDOM_RANDOM_PACK_ODD;

        public static footer getValue(int x) {

            switch (x) {
                case 0: {
                    return OFF;
                }
                case 1: {
                    return FIXED;
                }
                case 2: {
                    return RANDOM;
                }
                case 3: {
                    return RANDOM_EVEN;
                }

                case 4: {
                    return RANDOM_ODD;
                }
                case 5: {
                    return RANDOM_FIXED_PACK;
                }

                case 6: {
                    return RANDOM_RANDOM_PACK;
                }

                case 7: {
                    return RANDOM_RANDOM_PACK_EVEN;
                }

                case 8: {
                    return RANDOM_RANDOM_PACK_ODD;
                }
            }
            return OFF;
        }
    }


    /**
     * Returns the first send_len bytes of info followed by ran_len random bytes, or null if
     * copying fails. PACK modes size the footer from the payload length; the others ignore it.
     */
    public static byte[] createBalFooterMessage(byte[] info, int send_len, footer footer_type, int min_footer_len, int max_footer_len) {
        try {

            int ran_len = 0;
            // Clamping happens before the switch, so a negative minimum becomes 0 and the maximum
            // is never below the minimum.
            if (min_footer_len < MIN_FOOTER_LEN)
                min_footer_len = MIN_FOOTER_LEN;

            if (min_footer_len > max_footer_len)
                max_footer_len = min_footer_len;

            int footer_min, footer_max;

            switch (footer_type) {
                case OFF: {
                    ran_len = 0;
                }
                break;

                case FIXED: {
                    ran_len = min_footer_len;
                }
                break;

                case RANDOM: {
                    if (max_footer_len > MAX_FOOTER_LEN)
                        max_footer_len = MAX_FOOTER_LEN;
                    ran_len = ContinuousEncryption.getRandomNum(min_footer_len, max_footer_len + 1);
                }
                break;

                case RANDOM_EVEN: {
                    if (max_footer_len > MAX_FOOTER_LEN)
                        max_footer_len = MAX_FOOTER_LEN;
                    // Drawing from half the range and doubling keeps the length even. With min 10
                    // and max 21 the draw is between 5 and 10 inclusive, giving 10 to 20.
                    ran_len = 2 * ContinuousEncryption.getRandomNum(min_footer_len / 2, max_footer_len / 2 + 1);
                }
                break;

                case RANDOM_ODD: {
                    if (max_footer_len > MAX_FOOTER_LEN)
                        max_footer_len = MAX_FOOTER_LEN;
                    // The added 1 makes the length odd. It can be max plus 1: with max 20 the draw
                    // can be 10, giving 21.
                    ran_len = 2 * ContinuousEncryption.getRandomNum(min_footer_len / 2, max_footer_len / 2 + 1) + 1;
                }
                break;

                case RANDOM_FIXED_PACK: {
                    // Pads only up to min_footer_len total bytes; a payload already that long gets
                    // no footer.
                    if (min_footer_len > send_len)
                        ran_len = min_footer_len - send_len;
                }
                break;
                case RANDOM_RANDOM_PACK: {
                    // Footer bounds are targets for the whole packet minus the payload. With
                    // send_len 100, min 300 and max 500 the footer is 200 to 400 bytes. If either
                    // bound is not positive, no padding is added.
                    footer_min = min_footer_len - send_len;
                    if (max_footer_len > MAX_PACKET_LEN)
                        max_footer_len = MAX_PACKET_LEN;
                    footer_max = max_footer_len - send_len;
                    if ((footer_min > 0) && (footer_max > 0))
                        ran_len = ContinuousEncryption.getRandomNum(footer_min, footer_max + 1);
                }
                break;

                case RANDOM_RANDOM_PACK_EVEN: {
                    footer_min = min_footer_len - send_len;
                    if (max_footer_len > MAX_PACKET_LEN)
                        max_footer_len = MAX_PACKET_LEN;
                    footer_max = max_footer_len - send_len;
                    if ((footer_min > 0) && (footer_max > 0)) {
                        // The footer parity matches the payload parity, so the whole packet length
                        // is always even.
                        if ((send_len % 2) == 0)
                            ran_len = 2 * ContinuousEncryption.getRandomNum(footer_min / 2, footer_max / 2 + 1);
                        else
                            ran_len = 2 * ContinuousEncryption.getRandomNum(footer_min / 2, footer_max / 2 + 1) + 1;
                    }
                }
                break;

                case RANDOM_RANDOM_PACK_ODD: {
                    footer_min = min_footer_len - send_len;
                    if (max_footer_len > MAX_PACKET_LEN)
                        max_footer_len = MAX_PACKET_LEN;
                    footer_max = max_footer_len - send_len;
                    if ((footer_min > 0) && (footer_max > 0)) {
                        // The footer parity is opposite to the payload parity, so the whole packet
                        // length is always odd.
                        if ((send_len % 2) == 0)
                            ran_len = 2 * ContinuousEncryption.getRandomNum(footer_min / 2, footer_max / 2 + 1) + 1;
                        else
                            ran_len = 2 * ContinuousEncryption.getRandomNum(footer_min / 2, footer_max / 2 + 1);
                    }
                }
                break;
                default: {
                    Log.d("ab", "Default Footer Type Error ");
                }
            }
            byte[] footerMessage = new byte[ran_len];
            Random rand = new Random();
            rand.nextBytes(footerMessage);

            Log.d("ab", "Adding random length: " + ran_len);
            byte[] footerAppended = new byte[send_len + ran_len];
            System.arraycopy(info, 0, footerAppended, 0, send_len);
            System.arraycopy(footerMessage, 0, footerAppended, send_len, ran_len);
            return footerAppended;

        } catch (Exception e) {
            Log.e("ng", "Exception: inside createBalFooterMessage  " + Log.getStackTraceString(e));
        }
        return null;

    }

    public static byte[] createProxyPacket(byte[] info, String transaction, String opcode) {

        byte[] finalBalanceMessage = null;
        try {

            // Sized for the payload, transaction text, opcode and 19 extra bytes of header and
            // attribute overhead.
            byte[] message = new byte[info.length + transaction.length() + opcode.length() + 16 + 3];
            finalBalanceMessage = new byte[MAX_PACKET_LEN];

            message[0] = 0;
            pack.prepareMessage(message, BALANCE_REQUEST);
            pack.addAttribute(TRANSACTION, transaction.getBytes(), message);
            pack.addAttribute(DATA, info, message);
            // The length passed in is read from bytes 2 and 3 of the prepared message, so only the
            // encoded part, not the whole array, is padded.
            byte[] balWithFooterMessage = createBalFooterMessage(message, pack.twoByteToInt(message, 2), IncomingInformation.balFooterType,
                    IncomingInformation.balFooterMinLen, IncomingInformation.balFooterMaxLen);


            // Copies into a fixed MAX_PACKET_LEN buffer. A padded message longer than 2048 bytes
            // throws, is logged, and null is returned.
            System.arraycopy(balWithFooterMessage, 0, finalBalanceMessage, 0, balWithFooterMessage.length);

            // Encrypts in place. Only a positive result length is treated as success; otherwise
            // null is returned.
            int len = ContinuousEncryption.encrypt(finalBalanceMessage, balWithFooterMessage.length);
            if (len > 0) {
                return Arrays.copyOfRange(finalBalanceMessage, 0, len);
            }
        } catch (Exception e) {
            Log.e("ng", "Exception: inside createProxyPacket  " + Log.getStackTraceString(e));
        }
        return null;

    }

    /**
     * Decrypts info in place, then reads a two-byte type and a two-byte length followed by
     * attributes of attribute id, length and value. Returns the first DATA value, or null for any
     * other type, a missing DATA attribute, or any exception.
     */
    public static byte[] getProxyPacket(byte[] info, int length) {
        try {

            int type, len;

            int iter = ContinuousEncryption.decrypt(info, length);

            if (iter <= 0)
                return null;
            int i = 0;
            type = pack.twoByteToInt(info, i);
            i += 2;
            len = pack.twoByteToInt(info, i);
            i += 2;


            switch (type) {
                case BALANCE_RESPONSE_SUCCESS: {
                    // len is used as an absolute index limit, counting from the start of the
                    // buffer.
                    while (i < len) {
                        int attr = pack.twoByteToInt(info, i);

                        i += 2;
                        int length1 = pack.twoByteToInt(info, i);
                        i += 2;
                        switch (attr) {

                            case TRANSACTION: {
                                byte[] transaction = new byte[length1];
                                System.arraycopy(info, i, transaction, 0, length1);
                            }
                            break;

                            case DATA: {
                                byte[] data = new byte[length1];
                                System.arraycopy(info, i, data, 0, length1);
                                return data;
                            }

                        }
                        i += length1;
                    }

                }
                break;
                default: {
                    return null;
                }
            }

        } catch (Exception e) {
        }
        return null;
    }
}
