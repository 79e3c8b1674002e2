/*
 * Parses and builds an SMGP Submit body. setBody locates the variable parts from DestTermIDCount:
 * the destination list, MsgLength, the content, the Reserve and then TLVs. It decodes the content
 * to text at once and keeps TP_udhi from the TLVs. getBody writes only the fields held here, fixes
 * MsgType and NeedReport, and leaves every other byte zero.
 */
package cn.com.talrolor.sms.protocol.smgp;

import org.apache.commons.lang.StringUtils;

/**
 * Submit 消息（Request_ID 0x00000002），消息体：
 * MsgType(1) NeedReport(1) Priority(1) ServiceID(10) FeeType(2) FeeCode(6) FixedFee(6) MsgFormat(1)
 * ValidTime(17) AtTime(17) SrcTermID(21) ChargeTermID(21) DestTermIDCount(1) DestTermID(21*n)
 * MsgLength(1) MsgContent Reserve(8)，其后为可选参数（TLV）。
 * 网关只用到下面的字段，其余字段解码时跳过、编码时补 0。
 */
public class SMGPSubmitMessage extends SMGPBaseMessage {

    private byte msgFmt;
    private String srcTermId;
    private String[] destTermIdArray;
    private byte[] bMsgContent = new byte[0];
    private String msgContent;
    /**
     * 可选参数 TP_udhi，1 表示内容带长短信头
     */
    private byte tpUdhi;

    public SMGPSubmitMessage() {
        this.commandId = 0x00000002;
    }

    @Override
    protected void setBody(byte[] body) throws Exception {
        // DestTermIDCount sits at offset 104. A body too short to hold it counts as 0, so the
        // length check below rejects it. Example: a count of 2 needs at least 105 + 42 + 9 = 156
        // bytes, the 9 being MsgLength plus Reserve.
        int count = body.length > 104 ? body[104] & 0xff : 0;
        int offset = 105;
        if (body.length < offset + 21 * count + 9) {
            throw new Exception("invalid submit body length:" + body.length + ", destTermIdCount:" + count);
        }
        this.msgFmt = body[27];
        // An all-padding SrcTermID becomes null rather than an empty string.
        this.srcTermId = StringUtils.defaultIfEmpty(readString(body, 62, 21), null);
        this.destTermIdArray = new String[count];
        for (int i = 0; i < count; i++) {
            destTermIdArray[i] = readString(body, offset, 21);
            offset += 21;
        }
        int msgLength = body[offset++] & 0xff;
        // The content and the 8-byte Reserve must both fit in what follows MsgLength.
        if (msgLength > body.length - offset - 8) {
            throw new Exception("invalid msgLength:" + msgLength + ", remaining body length:" + (body.length - offset));
        }
        this.bMsgContent = new byte[msgLength];
        System.arraycopy(body, offset, bMsgContent, 0, msgLength);
        // The content is decoded only here. msgContent has no setter, so a message built from
        // setters keeps it null.
        this.msgContent = decode(bMsgContent, msgFmt);
        // TLVs begin after the content and the Reserve.
        this.tpUdhi = readTpUdhi(body, offset + msgLength + 8);
    }

    @Override
    protected byte[] getBody() throws Exception {
        // destTermIdArray must be set before encoding. Example: one destination, 10 content bytes
        // and tpUdhi 1 give offset 126 and a 150-byte body.
        int offset = 105 + 21 * destTermIdArray.length;
        byte[] body = new byte[offset + 1 + bMsgContent.length + 8 + (tpUdhi == 0 ? 0 : 5)];
        body[0] = 6; // MsgType: MT
        body[1] = 1; // NeedReport
        body[27] = msgFmt;
        writeString(srcTermId, body, 62, 21);
        body[104] = (byte) destTermIdArray.length;
        for (int i = 0; i < destTermIdArray.length; i++) {
            writeString(destTermIdArray[i], body, 105 + 21 * i, 21);
        }
        body[offset++] = (byte) bMsgContent.length;
        System.arraycopy(bMsgContent, 0, body, offset, bMsgContent.length);
        // The TP_udhi TLV goes after the zeroed Reserve.
        writeTpUdhi(tpUdhi, body, offset + bMsgContent.length + 8);
        return body;
    }

    public byte getMsgFmt() {
        return msgFmt;
    }

    public void setMsgFmt(byte msgFmt) {
        this.msgFmt = msgFmt;
    }

    public String getSrcTermId() {
        return srcTermId;
    }

    public void setSrcTermId(String srcTermId) {
        this.srcTermId = srcTermId;
    }

    public String[] getDestTermIdArray() {
        return destTermIdArray;
    }

    public void setDestTermIdArray(String[] destTermIdArray) {
        this.destTermIdArray = destTermIdArray;
    }

    public byte[] getBMsgContent() {
        return bMsgContent;
    }

    public void setBMsgContent(byte[] bMsgContent) {
        this.bMsgContent = bMsgContent;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public byte getTpUdhi() {
        return tpUdhi;
    }

    public void setTpUdhi(byte tpUdhi) {
        this.tpUdhi = tpUdhi;
    }

    public String toString() {
        return "SMGPSubmitMessage:[sequenceNumber=" + sequenceNumber + ",msgFmt=" + msgFmt + ",srcTermId=" + srcTermId
                + ",destTermId=" + String.join(",", destTermIdArray) + ",tpUdhi=" + tpUdhi + ",msgContent=" + msgContent + "]";
    }
}
