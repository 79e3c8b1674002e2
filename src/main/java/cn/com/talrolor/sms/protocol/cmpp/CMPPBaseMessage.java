/*
 * Every CMPP message is written and read the same way. toBytes puts the header in front of the
 * subclass's getBody, and fromBytes reads the header, then passes the rest to setBody. Subclasses
 * set commandId in their constructors and override only the two body methods; those without a body
 * keep the empty defaults. The static helpers keep the fixed-width Octet String layout in one
 * place, so every field is padded or cut to its exact size.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import cn.com.talrolor.sms.protocol.BaseMessage;
import cn.com.talrolor.sms.protocol.util.ByteUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * CMPP 消息基类：12 字节消息头（Total_Length、Command_Id、Sequence_Id），子类读写消息体。
 */
public abstract class CMPPBaseMessage extends BaseMessage {

    protected int commandId;

    protected int sequenceNumber;

    /**
     * Parses the header, then hands the bytes after it to setBody.
     */
    public void fromBytes(byte[] src) throws Exception {
        // Offsets 4 and 8 skip the Total_Length field, which the reader has already checked.
        commandId = ByteUtil.byte2int(src, 4);
        sequenceNumber = ByteUtil.byte2int(src, 8);
        // The wrapped buffer starts at position 12 with its limit at the end of the array, so
        // setBody reads fields from its current position onward.
        setBody(ByteBuffer.wrap(src, 12, src.length - 12));
    }

    public byte[] toBytes() throws Exception {
        byte[] body = getBody();
        ByteBuffer buf = ByteBuffer.allocate(12 + body.length);
        // Total_Length counts the header: an empty body gives 12, a 1-byte body gives 13.
        buf.putInt(12 + body.length).putInt(commandId).putInt(sequenceNumber).put(body);
        return buf.array();
    }

    protected void setBody(ByteBuffer body) throws Exception {
    }

    protected byte[] getBody() throws Exception {
        return new byte[0];
    }

    /**
     * Reads a fixed-length Octet String, without its trailing 0x00 padding.
     */
    public static String getString(ByteBuffer buf, int len) {
        byte[] b = getBytes(buf, len);
        // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or merged.
        return new String(ByteUtil.rtrimBytes(b), StandardCharsets.ISO_8859_1);
    }

    /**
     * Throws BufferUnderflowException when fewer than len bytes remain, which callers of fromBytes
     * see as a parse failure.
     */
    public static byte[] getBytes(ByteBuffer buf, int len) {
        byte[] b = new byte[len];
        buf.get(b);
        return b;
    }

    /**
     * Writes s as a fixed-length Octet String, cut or padded with 0x00 to len.
     */
    public static void putString(ByteBuffer buf, String s, int len) {
        // Characters outside ISO-8859-1 become '?' under getBytes; a null string writes len zero
        // bytes.
        putBytes(buf, s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1), len);
    }

    public static void putBytes(ByteBuffer buf, byte[] b, int len) {
        byte[] dest = new byte[len];
        ByteUtil.rfillBytes(b == null ? new byte[0] : b, len, dest, 0);
        buf.put(dest);
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[seq=" + sequenceNumber + "]";
    }
}
