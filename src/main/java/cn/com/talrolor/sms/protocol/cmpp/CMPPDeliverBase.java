/*
 * Shared reader and writer for CMPP_DELIVER in both versions. The v30 flag passed by the subclass
 * decides the terminal length, whether Src_terminal_type is present, and the size of the trailing
 * field. setBody and getBody walk the fields in the same order, so a change to one must be
 * mirrored in the other. Subclasses only choose the version and expose tail under their own field
 * name.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

import java.nio.ByteBuffer;

/**
 * CMPP_DELIVER 消息体，2.0 与 3.0 共用：Msg_Id(8) Dest_Id(21) Service_Id(10) TP_pid TP_udhi Msg_Fmt
 * Src_terminal_Id(2.0 21，3.0 32 + Src_terminal_type) Registered_Delivery Msg_Length Msg_Content，
 * 末尾 2.0 为 Reserve(8)，3.0 为 LinkID(20)。Registered_Delivery 为 1 时 Msg_Content 是状态报告。
 */
public abstract class CMPPDeliverBase extends CMPPMsgContentBase {

    private byte[] msgId;

    private String destTermId;

    private String srcTermId;

    private byte isReport;

    /**
     * 2.0 Reserve or 3.0 LinkID.
     */
    protected String tail;

    protected CMPPDeliverBase(boolean v30) {
        super(v30);
        commandId = CMPPConstants.CMPP_DELIVER;
    }

    @Override
    protected void setBody(ByteBuffer body) throws Exception {
        msgId = getBytes(body, 8);
        destTermId = getString(body, 21);
        // Skips Service_Id (10) and TP_pid (1).
        body.position(body.position() + 11);
        tpUdhi = body.get();
        msgFmt = body.get();
        srcTermId = getString(body, termLen());
        if (v30) {
            // Src_terminal_type is skipped on read and written as 0.
            body.get();
        }
        isReport = body.get();
        // Msg_Length is one unsigned byte, so & 0xff gives 0 to 255 instead of a negative length.
        bMsgContent = getBytes(body, body.get() & 0xff);
        tail = getString(body, v30 ? 20 : 8);
    }

    @Override
    protected byte[] getBody() throws Exception {
        // The fixed fields take 44 bytes (Msg_Id 8, Dest_Id 21, the skipped 11, TP_udhi, Msg_Fmt,
        // Registered_Delivery, Msg_Length). Add termLen, then 21 for 3.0 (Src_terminal_type and
        // LinkID) or 8 for Reserve. For example, a 2.0 Deliver with 140 content bytes needs
        // 44+21+8+140 = 213 bytes.
        ByteBuffer buf = ByteBuffer.allocate(44 + termLen() + (v30 ? 21 : 8) + bMsgContent.length);
        putBytes(buf, msgId, 8);
        putString(buf, destTermId, 21);
        // Service_Id and TP_pid are left as the buffer's zeros.
        buf.position(buf.position() + 11);
        buf.put(tpUdhi).put(msgFmt);
        putString(buf, srcTermId, termLen());
        if (v30) {
            buf.put((byte) 0);
        }
        // The length is cast to one byte, matching the & 0xff read in setBody.
        buf.put(isReport).put((byte) bMsgContent.length).put(bMsgContent);
        putString(buf, tail, v30 ? 20 : 8);
        return buf.array();
    }

    public byte[] getMsgId() {
        return msgId;
    }

    public void setMsgId(byte[] msgId) {
        this.msgId = msgId;
    }

    public String getDestTermId() {
        return destTermId;
    }

    public void setDestTermId(String destTermId) {
        this.destTermId = destTermId;
    }

    public String getSrcTermId() {
        return srcTermId;
    }

    public void setSrcTermId(String srcTermId) {
        this.srcTermId = srcTermId;
    }

    public byte getIsReport() {
        return isReport;
    }

    public void setIsReport(byte isReport) {
        this.isReport = isReport;
    }

    @Override
    public String toString() {
        // msgId is shown in the same hex form as msgIdString and a report's sn, so log lines can
        // be matched.
        return getClass().getSimpleName() + "[seq=" + sequenceNumber + ",msgId=" + (msgId == null ? null : ByteUtil.byteArrayToHexString(msgId))
                + ",src=" + srcTermId + ",dest=" + destTermId + ",isReport=" + isReport + ",msgFmt=" + msgFmt + ",len=" + bMsgContent.length + "]";
    }
}
