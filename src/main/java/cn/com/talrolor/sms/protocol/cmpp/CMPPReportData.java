/*
 * Encodes and decodes the report carried inside a Deliver's content. It is not a message itself,
 * so it borrows CMPPBaseMessage's static field helpers. The terminal length is fixed at
 * construction: 21 by default, or whatever a subclass passes to the protected constructor. CMPPApi
 * fills it through the setters, calls toBytes, and gives the result to the Deliver as Msg_Content.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import java.nio.ByteBuffer;

/**
 * 状态报告（CMPP_DELIVER 中 Registered_Delivery 为 1 时的 Msg_Content）：Msg_Id(8) Stat(7)
 * Submit_time(10) Done_time(10) Dest_terminal_Id（2.0 为 21 字节）SMSC_sequence(4)。
 */
public class CMPPReportData {

    private final int termLen;

    private byte[] msgId;

    private String stat;

    private String subTime;

    private String doneTime;

    private String destTermId;

    public CMPPReportData() {
        this(21);
    }

    protected CMPPReportData(int termLen) {
        this.termLen = termLen;
    }

    public byte[] toBytes() {
        // 8 + 7 + 10 + 10 + 4 = 39 fixed bytes plus the terminal, so 60 bytes with the default 21.
        ByteBuffer buf = ByteBuffer.allocate(39 + termLen);
        CMPPBaseMessage.putBytes(buf, msgId, 8);
        CMPPBaseMessage.putString(buf, stat, 7);
        CMPPBaseMessage.putString(buf, subTime, 10);
        CMPPBaseMessage.putString(buf, doneTime, 10);
        CMPPBaseMessage.putString(buf, destTermId, termLen);
        // SMSC_sequence, the last 4 bytes, is never set here and stays zero.
        return buf.array();
    }

    /**
     * Reading stops after the terminal and ignores SMSC_sequence. A shorter array throws
     * BufferUnderflowException.
     */
    public void fromBytes(byte[] b) {
        ByteBuffer buf = ByteBuffer.wrap(b);
        msgId = CMPPBaseMessage.getBytes(buf, 8);
        stat = CMPPBaseMessage.getString(buf, 7);
        subTime = CMPPBaseMessage.getString(buf, 10);
        doneTime = CMPPBaseMessage.getString(buf, 10);
        destTermId = CMPPBaseMessage.getString(buf, termLen);
    }

    public byte[] getMsgId() {
        return msgId;
    }

    public void setMsgId(byte[] msgId) {
        this.msgId = msgId;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    public String getSubTime() {
        return subTime;
    }

    public void setSubTime(String subTime) {
        this.subTime = subTime;
    }

    public String getDoneTime() {
        return doneTime;
    }

    public void setDoneTime(String doneTime) {
        this.doneTime = doneTime;
    }

    public String getDestTermId() {
        return destTermId;
    }

    public void setDestTermId(String destTermId) {
        this.destTermId = destTermId;
    }
}
