package cn.com.talrolor.sms.protocol.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * SMPP 报文体的顺序读写缓冲：C-Octet String（以 0x00 结尾）与单字节。
 */
public class ByteBuffer {

    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    private byte[] buffer = new byte[0];

    private int pos;

    public void setBuffer(byte[] b) {
        buffer = b == null ? new byte[0] : b;
        pos = 0;
    }

    /**
     * Reads up to the next NUL and consumes it; throws when no NUL is left.
     */
    public String removeCString() throws Exception {
        int end = pos;
        while (end < buffer.length && buffer[end] != 0) {
            end++;
        }
        if (end >= buffer.length) {
            throw new Exception("C-Octet String without terminating NUL");
        }
        String s = new String(buffer, pos, end - pos, StandardCharsets.ISO_8859_1);
        pos = end + 1;
        return s;
    }

    public byte removeByte() throws Exception {
        if (pos >= buffer.length) {
            throw new Exception("not enough data");
        }
        return buffer[pos++];
    }

    /**
     * A null string is written as an empty one, the NUL alone.
     */
    public void appendCString(String s) {
        if (s != null) {
            out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
        }
        out.write(0);
    }

    public void appendByte(byte b) {
        out.write(b);
    }

    public byte[] getBuffer() {
        return out.toByteArray();
    }
}
