/*
 * Base codec for SMGP messages. fromBytes splits a received packet into its 12-byte header and its
 * body, then hands the body to setBody. toBytes asks getBody for the body and puts a header in
 * front, computing the length field itself. Subclasses fix commandId in their constructors and
 * override the two body hooks. The static helpers give them fixed-width strings, the 10-byte
 * MsgID, content decoding by MsgFormat and the TP_udhi optional parameter.
 */
package cn.com.talrolor.sms.protocol.smgp;

import cn.com.talrolor.sms.protocol.BaseMessage;
import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * SMGP 3.0 消息：12 字节消息头 Packet_Length(4) + Request_ID(4) + Sequence_ID(4)，后接消息体。
 * 未知 Request_ID 的消息也用本类承载（消息体不解析）。
 */
public class SMGPBaseMessage extends BaseMessage {

    /**
     * Request_ID from the header. Each subclass constructor fixes it, and fromBytes overwrites it
     * with whatever the packet carries.
     */
    protected int commandId;

    protected int sequenceNumber;

    /**
     * 从整个消息包（含消息头）构造数据
     */
    public void fromBytes(byte[] bytes) throws Exception {
        // Packet_Length at offset 0 is not read; the body is everything past byte 12 of the given
        // array. An array shorter than 12 bytes makes the body size negative and fails.
        this.commandId = ByteUtil.byte2int(bytes, 4);
        this.sequenceNumber = ByteUtil.byte2int(bytes, 8);
        byte[] body = new byte[bytes.length - 12];
        System.arraycopy(bytes, 12, body, 0, body.length);
        setBody(body);
    }

    /**
     * 获取整个消息包（含消息头）
     */
    public byte[] toBytes() throws Exception {
        byte[] body = getBody();
        byte[] bytes = new byte[12 + body.length];
        // Packet_Length counts the header too, so a 30-byte Login body gives 42.
        ByteUtil.int2byte(bytes.length, bytes, 0);
        ByteUtil.int2byte(this.commandId, bytes, 4);
        ByteUtil.int2byte(this.sequenceNumber, bytes, 8);
        System.arraycopy(body, 0, bytes, 12, body.length);
        return bytes;
    }

    /**
     * The default keeps nothing, so a message with an unknown Request_ID re-encodes as a bare
     * 12-byte header.
     */
    protected void setBody(byte[] body) throws Exception {
    }

    protected byte[] getBody() throws Exception {
        return new byte[0];
    }

    /**
     * 定长字符串字段，去掉右侧补位
     */
    protected static String readString(byte[] b, int offset, int len) {
        byte[] tmp = new byte[len];
        System.arraycopy(b, offset, tmp, 0, len);
        // The trimmed bytes are decoded with the platform default charset.
        return new String(ByteUtil.rtrimBytes(tmp));
    }

    protected static void writeString(String s, byte[] b, int offset, int len) {
        // A null string is written as an empty one, so the field holds only padding.
        ByteUtil.rfillBytes((s == null ? "" : s).getBytes(), len, b, offset);
    }

    /**
     * MsgID 为 10 字节，右对齐写入：generatSMGPSequence 偶尔多出的符号字节 00 被去掉，不足 10 字节左补 00。
     */
    protected static void writeMsgId(byte[] msgId, byte[] b, int offset) {
        // Example: an 11-byte id gives n = 10 and copies bytes 1..10 to offset..offset+9. An
        // 8-byte id gives n = 8 and lands at offset+2, leaving the first two bytes as the array
        // already had them.
        int n = Math.min(msgId.length, 10);
        System.arraycopy(msgId, msgId.length - n, b, offset + 10 - n, n);
    }

    /**
     * 按 MsgFormat 解码短信内容，与 LongMsgHandler 一致：8 UCS2，15 GBK，0xF6/4 二进制（转十六进制串），0 ASCII，其它 ISO-8859-1
     */
    protected static String decode(byte[] b, byte msgFmt) throws Exception {
        if (msgFmt == (byte) 8) {
            return new String(b, "iso-10646-ucs-2");
        } else if (msgFmt == (byte) 15) {
            return new String(b, "gbk");
        } else if (msgFmt == (byte) 0xf6 || msgFmt == (byte) 4) {
            return ByteUtil.byteArrayToHexString(b);
        } else if (msgFmt == (byte) 0) {
            return new String(b, "ascii");
        }
        return new String(b, "iso-8859-1");
    }

    /**
     * 读消息体 offset 之后的可选参数 Tag(2) Length(2) Value，返回 TP_udhi（Tag 0x0002）的值，没有时为 0
     */
    protected static byte readTpUdhi(byte[] b, int offset) throws Exception {
        // Every TLV is walked even after TP_udhi is found, so a later Tag 0x0002 wins, and a
        // zero-length value leaves the result unchanged. Example: 00 02 00 01 01 returns 1.
        // Starting exactly at the end returns 0. A header or value running past the body throws.
        byte tpUdhi = 0;
        while (offset < b.length) {
            if (offset + 4 > b.length) {
                throw new Exception("invalid tlv at " + offset + ", body length:" + b.length);
            }
            int tag = ((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff);
            int len = ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
            offset += 4;
            if (offset + len > b.length) {
                throw new Exception("invalid tlv length:" + len + ", remaining:" + (b.length - offset));
            }
            if (tag == 0x0002 && len > 0) {
                tpUdhi = b[offset];
            }
            offset += len;
        }
        return tpUdhi;
    }

    /**
     * TP_udhi 不为 0 时写一个可选参数 00 02 00 01 tpUdhi，返回写入的字节数
     */
    protected static int writeTpUdhi(byte tpUdhi, byte[] b, int offset) {
        // Only bytes offset+1, +3 and +4 are set. The tag and length high bytes rely on the
        // caller's freshly allocated, zeroed array, which must also have room for all 5 bytes.
        if (tpUdhi == 0) {
            return 0;
        }
        b[offset + 1] = 0x02;
        b[offset + 3] = 0x01;
        b[offset + 4] = tpUdhi;
        return 5;
    }

    public int getCommandId() {
        return commandId;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String toString() {
        return getClass().getSimpleName() + ":[commandId=0x" + Integer.toHexString(commandId)
                + ",sequenceNumber=" + sequenceNumber + "]";
    }
}
