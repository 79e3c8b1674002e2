/*
 * Body codec shared by submit_sm and deliver_sm. setBody reads the mandatory fields in SMPP order
 * from a ByteBuffer, and getBody appends them in that same order, so the two lists must change
 * together. Bytes after short_message are neither kept nor written back. Subclasses add only
 * command_id. getMsgContent turns the raw short_message into text by data_coding.
 */
package cn.com.talrolor.sms.protocol.smpp;

import cn.com.talrolor.sms.protocol.smpp.server.Gsm7BitCharsetProvider;
import cn.com.talrolor.sms.protocol.util.ByteBuffer;
import cn.com.talrolor.sms.protocol.util.ByteUtil;

import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;

/**
 * submit_sm 与 deliver_sm 的公共报文体（SMPP 3.4 两者字段相同）。可选 TLV 参数不解析。
 */
public abstract class SMPPShortMessage extends SMPPBaseMessage {
    /**
     * The charset is taken straight from the provider rather than through Charset.forName, so it
     * works without registering the provider with the platform.
     */
    private static Charset gsm7 = new Gsm7BitCharsetProvider().charsetForName("X-Gsm7Bit");
    private String serviceType;
    private byte sourceAddrTon;
    private byte sourceAddrNpi;
    private String sourceAddr;
    private byte destAddrTon;
    private byte destAddrNpi;
    private String destinationAddr;
    private byte esmClass;
    private byte protocolId;
    private byte priorityFlag;
    private String scheduleDeliveryTime;
    private String validityPeriod;
    private byte registeredDelivery;
    private byte replaceIfPresentFlag;
    private byte dataCoding;
    private byte smDefaultMsgId;
    /** short_message, UDH included; its length goes out as the unsigned sm_length octet. */
    private byte[] bMsgContent = new byte[0];

    protected void setBody(byte[] bodyBytes) throws Exception {
        ByteBuffer bb = new ByteBuffer();
        bb.setBuffer(bodyBytes);
        this.serviceType = bb.removeCString();
        this.sourceAddrTon = bb.removeByte();
        this.sourceAddrNpi = bb.removeByte();
        // An empty source_addr is kept as null.
        this.sourceAddr = StringUtils.defaultIfEmpty(bb.removeCString(), null);
        this.destAddrTon = bb.removeByte();
        this.destAddrNpi = bb.removeByte();
        this.destinationAddr = bb.removeCString();
        this.esmClass = bb.removeByte();
        this.protocolId = bb.removeByte();
        this.priorityFlag = bb.removeByte();
        this.scheduleDeliveryTime = bb.removeCString();
        this.validityPeriod = bb.removeCString();
        this.registeredDelivery = bb.removeByte();
        this.replaceIfPresentFlag = bb.removeByte();
        this.dataCoding = bb.removeByte();
        this.smDefaultMsgId = bb.removeByte();
        // sm_length is unsigned, so 0xA0 reads as 160 octets, not -96.
        this.bMsgContent = new byte[bb.removeByte() & 0xff];
        for (int i = 0; i < this.bMsgContent.length; i++) {
            this.bMsgContent[i] = bb.removeByte();
        }
    }

    protected byte[] getBody() throws Exception {
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendCString(this.serviceType);
        buffer.appendByte(this.sourceAddrTon);
        buffer.appendByte(this.sourceAddrNpi);
        buffer.appendCString(this.sourceAddr);
        buffer.appendByte(this.destAddrTon);
        buffer.appendByte(this.destAddrNpi);
        buffer.appendCString(this.destinationAddr);
        buffer.appendByte(this.esmClass);
        buffer.appendByte(this.protocolId);
        buffer.appendByte(this.priorityFlag);
        buffer.appendCString(this.scheduleDeliveryTime);
        buffer.appendCString(this.validityPeriod);
        buffer.appendByte(this.registeredDelivery);
        buffer.appendByte(this.replaceIfPresentFlag);
        buffer.appendByte(this.dataCoding);
        buffer.appendByte(this.smDefaultMsgId);
        // Only the low 8 bits of the length are written.
        buffer.appendByte((byte) this.bMsgContent.length);
        for (byte b : this.bMsgContent) {
            buffer.appendByte(b);
        }
        return buffer.getBuffer();
    }

    /**
     * The whole short_message decoded by data_coding, as LongMsgHandler.parserMsgSmpp decodes a
     * segment: 8 UCS-2, 15 GBK, 4 and 0xF6 hex, 0 GSM 7-bit, anything else ISO-8859-1.
     */
    public String getMsgContent() throws Exception {
        // data_coding is a signed byte, so the 0xF6 label needs the cast to fit it. The whole
        // short_message is decoded, so any UDH bytes stay in the result.
        switch (this.dataCoding) {
        case 8:
            // UCS-2 is decoded as UTF-16BE.
            return new String(this.bMsgContent, "UTF-16BE");
        case 15:
            return new String(this.bMsgContent, "GBK");
        case 4:
        case (byte) 0xf6:
            return ByteUtil.byteArrayToHexString(this.bMsgContent);
        case 0:
            return new String(this.bMsgContent, gsm7);
        default:
            return new String(this.bMsgContent, "ISO-8859-1");
        }
    }

    public byte[] getbMsgContent() {
        return this.bMsgContent;
    }

    public void setbMsgContent(byte[] bMsgContent) {
        this.bMsgContent = bMsgContent;
    }

    public String getSourceAddr() {
        return this.sourceAddr;
    }

    public void setSourceAddr(String sourceAddr) {
        this.sourceAddr = sourceAddr;
    }

    public String getDestinationAddr() {
        return this.destinationAddr;
    }

    public void setDestinationAddr(String destinationAddr) {
        this.destinationAddr = destinationAddr;
    }

    public byte getEsmClass() {
        return this.esmClass;
    }

    public void setEsmClass(byte esmClass) {
        this.esmClass = esmClass;
    }

    public byte getDataCoding() {
        return this.dataCoding;
    }

    public void setDataCoding(byte dataCoding) {
        this.dataCoding = dataCoding;
    }

    public String toString() {
        return getClass().getSimpleName() + ":[sequenceNumber=" + sequenceString() + ",sourceAddr=" + this.sourceAddr
                + ",destinationAddr=" + this.destinationAddr + ",esmClass=" + this.esmClass + ",dataCoding="
                + this.dataCoding + ",smLength=" + this.bMsgContent.length + "]";
    }
}
