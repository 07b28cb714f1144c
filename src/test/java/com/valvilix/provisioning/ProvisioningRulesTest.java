package com.valvilix.provisioning;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningRulesTest {
    private final PacketStructure pack = new PacketStructure();

    @Test
    public void cipherRoundTripsAndRefusesBadInput() {
        // Lengths of 4, 60 and 600 sit in a 2048-byte buffer, which leaves room for the encrypted
        // form to grow.
        for (int len : new int[]{4, 60, 600}) {
            byte[] plain = new byte[2048];
            for (int i = 0; i < len; i++)
                plain[i] = (byte) (i * 7 + 1);
            byte[] buf = plain.clone();
            int sent = ContinuousEncryption.encrypt(buf, len);
            // Encryption adds at least four bytes, so a length of 4 sends 8 or more.
            assertTrue(sent > len + 3);
            assertFalse(Arrays.equals(Arrays.copyOf(plain, len), Arrays.copyOf(buf, len)));
            assertEquals(len, ContinuousEncryption.decrypt(buf, sent));
            assertArrayEquals(Arrays.copyOf(plain, len), Arrays.copyOf(buf, len));
        }
        assertEquals(-1, ContinuousEncryption.encrypt(null, 10));
        assertEquals(-1, ContinuousEncryption.encrypt(new byte[20], 0));
        // A length of 17 needs at least 21 bytes once encrypted, which is more than this 20-byte
        // buffer holds.
        assertEquals(-1, ContinuousEncryption.encrypt(new byte[20], 17));
        assertEquals(-1, ContinuousEncryption.decrypt(null, 10));
        assertEquals(-1, ContinuousEncryption.decrypt(new byte[20], 2));
        assertEquals(-1, ContinuousEncryption.decrypt(new byte[20], 21));
        byte[] noKey = new byte[20];
        Arrays.fill(noKey, (byte) 20);
        assertEquals(-1, ContinuousEncryption.decrypt(noKey, 20));
    }

    @Test
    public void packetCarriesTypeLengthAndAttributes() {
        byte[] buf = new byte[64];
        pack.prepareMessage(buf, ConfigurationConstants.CONFIGURATION_REQUEST_ID);
        // A bare header is 4 bytes: 2 for the type, then 2 for the total length at offset 2.
        assertEquals(4, pack.twoByteToInt(buf, 2));
        pack.addAttribute(ConfigurationConstants.DIALER_OPCODE, "1001".getBytes(), buf);
        pack.addAttribute(ConfigurationConstants.SWITCH_PORT, new byte[]{0x13, (byte) 0xc4}, buf);
        // Each attribute is a 2-byte type, a 2-byte value length, then the value, so the total
        // grows to 4 + 8 + 6 = 18.
        assertArrayEquals(new byte[]{1, 0, 0, 18, 2, 1, 0, 4, '1', '0', '0', '1', 0, 2, 0, 2, 0x13, (byte) 0xc4},
                Arrays.copyOf(buf, 18));
        // 0x13c4 read big-endian is 5060.
        assertEquals(5060, pack.twoByteToInt(buf, 16));
    }

    /**
     * The footer length is whatever createBalFooterMessage adds beyond sendLen.
     */
    private static int footerLength(int type, int sendLen, int min, int max) {
        return BalanceProxy.createBalFooterMessage(new byte[sendLen], sendLen, BalanceProxy.footer.getValue(type), min, max).length - sendLen;
    }

    @Test
    public void footerLengthFollowsItsType() {
        // Several types pick random lengths, so each rule is checked over 50 rounds.
        for (int round = 0; round < 50; round++) {
            // Types 0 and 9 add nothing; 1 adds min; 2 adds a random length in min..max; 3 an even
            // one; 4 an odd one in min+1..max+1.
            assertEquals(0, footerLength(0, 100, 10, 40));
            assertEquals(10, footerLength(1, 100, 10, 40));
            int random = footerLength(2, 100, 10, 40);
            assertTrue(random >= 10 && random <= 40);
            int even = footerLength(3, 100, 10, 40);
            assertTrue(even % 2 == 0 && even >= 10 && even <= 40);
            int odd = footerLength(4, 100, 10, 40);
            assertTrue(odd % 2 == 1 && odd >= 11 && odd <= 41);
            // Type 5 pads the total up to min (100 + 200 = 300) and adds nothing once sendLen
            // reaches it. Type 6 pads the total into min..max.
            assertEquals(200, footerLength(5, 100, 300, 500));
            assertEquals(0, footerLength(5, 400, 300, 500));
            int packed = footerLength(6, 100, 300, 500);
            assertTrue(packed >= 200 && packed <= 400);
            assertEquals(0, footerLength(6, 400, 300, 500));
            // Types 7 and 8 make the total even or odd, whatever sendLen is.
            assertEquals(0, (100 + footerLength(7, 100, 300, 500)) % 2);
            assertEquals(0, (101 + footerLength(7, 101, 300, 500)) % 2);
            assertEquals(1, (100 + footerLength(8, 100, 300, 500)) % 2);
            assertEquals(1, (101 + footerLength(8, 101, 300, 500)) % 2);
            assertEquals(0, footerLength(9, 100, 10, 40));
        }
        // A negative min gives no footer, and a max below min falls back to min.
        assertEquals(0, footerLength(1, 100, -5, 40));
        assertEquals(30, footerLength(2, 100, 30, 20));
    }

    @Test
    public void httpWrapAndUnwrap() throws Exception {
        HttpWrapUnwrap http = new HttpWrapUnwrap();
        byte[] payload = {1, 2, 3, 0, 5};
        byte[] all = http.httpWrapClientSide(payload, payload.length, 0, true);
        // With the flag set, five filler bytes go before the payload and Content-Length counts
        // both: 5 + 5 = 10.
        String head = "GET /clientCGI HTTP/1.1\r\nContent-Length: 10\r\n\r\nxxxxx";
        assertEquals(head, new String(all, 0, head.length()));
        assertArrayEquals(payload, Arrays.copyOfRange(all, head.length(), all.length));
        assertArrayEquals(payload, http.httpUnwrapClientSide(all));
        byte[] plain = http.httpWrapClientSide(payload, 3, 0, false);
        assertTrue(new String(plain).contains("Content-Length: 3\r\n\r\n"));
        assertArrayEquals(new byte[]{1, 2, 3}, http.httpUnwrapClientSide(plain));

        byte[] answer = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nabTRAILING".getBytes();
        // Passing 1 honours Content-Length and drops the trailing bytes. Passing 0 keeps
        // everything read.
        assertEquals("ab", new String(http.httpUnwrapClientSide(http.receiveHttpMsg(new ByteArrayInputStream(answer), 1, 0))));
        assertEquals("abTRAILING", new String(http.httpUnwrapClientSide(http.receiveHttpMsg(new ByteArrayInputStream(answer), 0, 0))));
        assertNull(http.httpUnwrapClientSide(null));
    }

    @Test
    public void proxyPacketIsOpenedOnlyFromASuccessAnswer() {
        byte[] data = {9, 8, 7};
        byte[] request = BalanceProxy.createProxyPacket(data, "42", "1001");
        // The request itself is not a success answer, so opening it gives null.
        assertNull(BalanceProxy.getProxyPacket(request.clone(), request.length));
        byte[] plain = request.clone();
        ContinuousEncryption.decrypt(plain, plain.length);
        assertEquals(2, pack.twoByteToInt(plain, 0));

        byte[] answer = new byte[64];
        // A type-5 answer with the id under 531 and the data under 533 gives back the data.
        pack.prepareMessage(answer, 5);
        pack.addAttribute(531, "42".getBytes(), answer);
        pack.addAttribute(533, data, answer);
        byte[] sent = Information.encrypted(answer);
        assertArrayEquals(data, BalanceProxy.getProxyPacket(sent, sent.length));
        assertNull(BalanceProxy.getProxyPacket(new byte[10], 10));
    }
}
