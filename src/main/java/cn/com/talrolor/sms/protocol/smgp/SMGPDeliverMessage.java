/*
 * Maps an SMGP Deliver body to fields and back. setBody parses the fixed 69-byte prefix, the
 * variable content, an 8-byte Reserve and the trailing TLVs, keeping only TP_udhi from them.
 * getBody lays the same fields out again with Reserve left zero. Content stays raw bytes until
 * getMsgContent decodes it by msgFmt through the shared decode helper.
 */
package cn.com.talrolor.sms.protocol.smgp;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * Deliver 消息（Request_ID 0x00000003），上行短信或状态报告，消息体：
 * MsgID(10) IsReport(1) MsgFormat(1) RecvTime(14) SrcTermID(21) DestTermID(21) MsgLength(1)
 * MsgContent Reserve(8)，其后为可选参数（TLV）。
 */
public class SMGPDeliverMessage extends SMGPBaseMessage {

    /**
     * Parsed ids are copied into this 10-byte array. A value set from outside is right-aligned by
     * writeMsgId when encoded.
     */
    private byte[] msgId = new byte[10];
    /**
     * 0 上行短信，1 状态报告
     */
    private byte isReport;
    private byte msgFmt;
    /**
     * YYYYMMDDHHMMSS
     */
    private String recvTime;
    private String srcTermId;
    private String destTermId;
    private byte[] bMsgContent = new byte[0];
    private byte tpUdhi;

    public SMGPDeliverMessage() {
        this.commandId = 0x00000003;
    }

    @Override
    protected void setBody(byte[] body) throws Exception {
        // 77 is the 69 fixed bytes plus the 8-byte Reserve, which is the smallest body, one with
        // empty content.
        if (body.length < 77) {
            throw new Exception("invalid deliver body length:" + body.length);
        }
        System.arraycopy(body, 0, this.msgId, 0, 10);
        this.isReport = body[10];
        this.msgFmt = body[11];
        this.recvTime = readString(body, 12, 14);
        this.srcTermId = readString(body, 26, 21);
        this.destTermId = readString(body, 47, 21);
        // MsgLength is unsigned, 0..255. It is checked against body length minus 77 so that both
        // content and Reserve fit; a body of 87 bytes allows up to 10.
        int msgLength = body[68] & 0xff;
        if (msgLength > body.length - 77) {
            throw new Exception("invalid msgLength:" + msgLength + ", remaining body length:" + (body.length - 69));
        }
        this.bMsgContent = new byte[msgLength];
        System.arraycopy(body, 69, bMsgContent, 0, msgLength);
        // TLVs start after content and Reserve. With body 87 and msgLength 10 that is offset 87,
        // the end, so tpUdhi is 0.
        this.tpUdhi = readTpUdhi(body, 77 + msgLength);
    }

    @Override
    protected byte[] getBody() throws Exception {
        // The size matches setBody's layout, plus 5 bytes only when a TP_udhi TLV will be written.
        byte[] body = new byte[77 + bMsgContent.length + (tpUdhi == 0 ? 0 : 5)];
        writeMsgId(msgId, body, 0);
        body[10] = isReport;
        body[11] = msgFmt;
        writeString(recvTime, body, 12, 14);
        writeString(srcTermId, body, 26, 21);
        writeString(destTermId, body, 47, 21);
        // Only the low 8 bits of the content length fit the one-octet MsgLength, so content is
        // meant to stay within 255 bytes.
        body[68] = (byte) bMsgContent.length;
        System.arraycopy(bMsgContent, 0, body, 69, bMsgContent.length);
        writeTpUdhi(tpUdhi, body, 77 + bMsgContent.length);
        return body;
    }

    public byte[] getMsgId() {
        return msgId;
    }

    public void setMsgId(byte[] msgId) {
        this.msgId = msgId;
    }

    public byte getIsReport() {
        return isReport;
    }

    public void setIsReport(byte isReport) {
        this.isReport = isReport;
    }

    public void setMsgFmt(byte msgFmt) {
        this.msgFmt = msgFmt;
    }

    public void setRecvTime(String recvTime) {
        this.recvTime = recvTime;
    }

    public String getSrcTermId() {
        return srcTermId;
    }

    public void setSrcTermId(String srcTermId) {
        this.srcTermId = srcTermId;
    }

    public String getDestTermId() {
        return destTermId;
    }

    public void setDestTermId(String destTermId) {
        this.destTermId = destTermId;
    }

    public byte[] getBMsgContent() {
        return bMsgContent;
    }

    public void setBMsgContent(byte[] bMsgContent) {
        this.bMsgContent = bMsgContent;
    }

    public String getMsgContent() throws Exception {
        return decode(bMsgContent, msgFmt);
    }

    public byte getTpUdhi() {
        return tpUdhi;
    }

    public void setTpUdhi(byte tpUdhi) {
        this.tpUdhi = tpUdhi;
    }

    public String toString() {
        return "SMGPDeliverMessage:[sequenceNumber=" + sequenceNumber + ",msgId=" + ByteUtil.byteArrayToHexString(msgId)
                + ",isReport=" + isReport + ",msgFmt=" + msgFmt + ",srcTermId=" + srcTermId + ",destTermId=" + destTermId
                + ",tpUdhi=" + tpUdhi + "]";
    }
}
