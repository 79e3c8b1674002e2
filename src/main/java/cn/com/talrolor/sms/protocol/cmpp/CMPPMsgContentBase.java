/*
 * Holds the fields that Submit and Deliver share, with v30 fixed at construction so termLen stays
 * the same for a message's whole life. Subclasses read and write tpUdhi, msgFmt and bMsgContent
 * directly in their setBody and getBody.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * CMPP_SUBMIT 与 CMPP_DELIVER 共有的部分：版本（3.0 号码为 32 字节，2.0 为 21 字节）、TP_udhi、
 * Msg_Fmt 与 Msg_Content。
 */
public abstract class CMPPMsgContentBase extends CMPPBaseMessage {

    protected final boolean v30;

    protected byte tpUdhi;

    protected byte msgFmt;

    /**
     * Starts empty, so getBody and toString work before any content is set.
     */
    protected byte[] bMsgContent = new byte[0];

    protected CMPPMsgContentBase(boolean v30) {
        this.v30 = v30;
    }

    protected int termLen() {
        return v30 ? 32 : 21;
    }

    /**
     * Msg_Content decoded by Msg_Fmt: 8 UCS-2, 15 GBK, 4 and 0xF6 hex, 0 ASCII, other ISO-8859-1.
     */
    public String getMsgContent() throws Exception {
        if (msgFmt == 8) {
            // UCS-2 uses two bytes per character, so 140 bytes decode to 70 characters.
            return new String(bMsgContent, "iso-10646-ucs-2");
        } else if (msgFmt == 15) {
            return new String(bMsgContent, "gbk");
        } else if (msgFmt == 4 || msgFmt == (byte) 0xf6) {
            // Formats 4 and 0xF6 are binary, so their bytes are shown as hex instead of being
            // decoded.
            return ByteUtil.byteArrayToHexString(bMsgContent);
        } else if (msgFmt == 0) {
            return new String(bMsgContent, "ascii");
        }
        return new String(bMsgContent, "iso-8859-1");
    }

    public byte getTpUdhi() {
        return tpUdhi;
    }

    public void setTpUdhi(byte tpUdhi) {
        this.tpUdhi = tpUdhi;
    }

    public byte getMsgFmt() {
        return msgFmt;
    }

    public void setMsgFmt(byte msgFmt) {
        this.msgFmt = msgFmt;
    }

    public byte[] getBMsgContent() {
        return bMsgContent;
    }

    /**
     * Msg_Length follows the content's length.
     */
    public void setBMsgContent(byte[] bMsgContent) {
        this.bMsgContent = bMsgContent;
    }
}
