package com.valvilix.provisioning;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * HTTP framing of a payload. Base64 (encodingVal 1) is done by the callers.
 */
public class HttpWrapUnwrap {
    private static final byte[] BLANK_LINE = "\r\n\r\n".getBytes();

    /**
     * Request header, Content-Length and a blank line before the payload, with the start
     * delimiter before the payload when isAllPackets.
     */
    public byte[] httpWrapClientSide(byte[] payload, int len, int encodingVal, boolean isAllPackets) {
        String delimiter = isAllPackets ? Send_Http.HTTP_REQUEST_START_DELIMITER : "";
        // Content-Length counts the delimiter as well: a 100-byte payload with an 8-character
        // delimiter gives 108.
        byte[] head = (Send_Http.HTTP_REQUEST_HEADER + "Content-Length: " + (delimiter.length() + len) + "\r\n\r\n"
                + delimiter).getBytes();
        // Copies only the first len bytes of payload, placed after the head.
        byte[] msg = Arrays.copyOf(head, head.length + len);
        System.arraycopy(payload, 0, msg, head.length, len);
        return msg;
    }

    /**
     * Reads one HTTP message, headers included: mode 1 takes the body by its Content-Length, mode
     * 0 reads to the end of the stream.
     */
    public byte[] receiveHttpMsg(InputStream in, int mode, int encodingVal) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        int c;
        // Reads one byte at a time so nothing past the blank line is taken from the stream.
        while (indexOf(msg.toByteArray(), BLANK_LINE) < 0 && (c = in.read()) != -1)
            msg.write(c);
        if (mode == 1) {
            String head = msg.toString("ISO-8859-1").toLowerCase(Locale.ROOT);
            int at = head.indexOf("content-length:");
            // The search is case-insensitive, and 15 is the length of "content-length:". With no
            // such header the body is empty; readFully throws if the stream ends early.
            byte[] body = new byte[at < 0 ? 0 : Integer.parseInt(head.substring(at + 15, head.indexOf('\r', at)).trim())];
            new DataInputStream(in).readFully(body);
            msg.write(body);
        } else {
            byte[] buf = new byte[4096];
            // Reads until read() returns -1 or 0.
            for (int n; (n = in.read(buf)) > 0; )
                msg.write(buf, 0, n);
        }
        return msg.toByteArray();
    }

    /**
     * The body without the headers and without a leading start delimiter.
     */
    public byte[] httpUnwrapClientSide(byte[] msg) {
        if (msg == null)
            return null;
        int start = indexOf(msg, BLANK_LINE) + BLANK_LINE.length;
        byte[] delimiter = Send_Http.HTTP_REQUEST_START_DELIMITER.getBytes();
        // The delimiter is removed only when it starts the body.
        if (indexOf(Arrays.copyOfRange(msg, start, Math.min(msg.length, start + delimiter.length)), delimiter) == 0)
            start += delimiter.length;
        return Arrays.copyOfRange(msg, start, msg.length);
    }

    static int indexOf(byte[] data, byte[] part) {
        // Returns -1 when part is longer than data; an empty part matches at 0.
        for (int i = 0; i + part.length <= data.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
                return i;
        return -1;
    }
}
