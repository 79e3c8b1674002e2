/*
 * Reads Submits and can write them back, keeping only TP_udhi, Msg_Fmt, Src_Id, the destination
 * list and the content. setBody skips every other field by its fixed width, and getBody leaves
 * those fields zero. Both methods must therefore move by exactly the same offsets for each
 * version.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import java.nio.ByteBuffer;

import org.apache.commons.lang.StringUtils;

/**
 * CMPP_SUBMIT 消息体，2.0 与 3.0 共用：3.0 的号码为 32 字节，另有 Fee_terminal_type、
 * Dest_terminal_type 与 LinkID(20)；2.0 号码 21 字节，末尾 Reserve(8)。未用到的字段读时跳过，写时补 0。
 */
public abstract class CMPPSubmitBase extends CMPPMsgContentBase {

    private String srcId;

    private String[] destTermIdArray = new String[0];

    protected CMPPSubmitBase(boolean v30) {
        super(v30);
        commandId = CMPPConstants.CMPP_SUBMIT;
    }

    @Override
    protected void setBody(ByteBuffer body) throws Exception {
        // Msg_Id, Pk_total, Pk_number, Registered_Delivery, Msg_level, Service_Id, Fee_UserType,
        // Fee_terminal_Id (+ Fee_terminal_type), TP_pId
        body.position(body.position() + 23 + termLen() + (v30 ? 1 : 0) + 1);
        tpUdhi = body.get();
        msgFmt = body.get();
        // Msg_src, FeeType, FeeCode, ValId_Time, At_Time
        body.position(body.position() + 48);
        // A Src_Id made only of padding becomes null rather than "".
        srcId = StringUtils.defaultIfEmpty(getString(body, 21), null);
        // DestUsr_tl is an unsigned count, so up to 255 numbers can be read.
        destTermIdArray = new String[body.get() & 0xff];
        for (int i = 0; i < destTermIdArray.length; i++) {
            destTermIdArray[i] = getString(body, termLen());
        }
        if (v30) {
            // Dest_terminal_type is skipped.
            body.get();
        }
        // Msg_Length is read unsigned. The LinkID or Reserve after the content is not read.
        bMsgContent = getBytes(body, body.get() & 0xff);
    }

    @Override
    protected byte[] getBody() throws Exception {
        // 128 covers every fixed field and the longest tail with room to spare. One termLen is
        // added for Fee_terminal_Id and one for each destination, and the unused end is trimmed
        // below.
        ByteBuffer buf = ByteBuffer.allocate(128 + (destTermIdArray.length + 1) * termLen() + bMsgContent.length);
        // An absolute position, so the skipped fields before TP_udhi stay zero.
        buf.position(23 + termLen() + (v30 ? 1 : 0) + 1);
        buf.put(tpUdhi).put(msgFmt);
        buf.position(buf.position() + 48);
        putString(buf, srcId, 21);
        buf.put((byte) destTermIdArray.length);
        for (String d : destTermIdArray) {
            putString(buf, d, termLen());
        }
        if (v30) {
            buf.put((byte) 0);
        }
        buf.put((byte) bMsgContent.length).put(bMsgContent);
        // Reserve or LinkID is left as zero bytes.
        buf.position(buf.position() + (v30 ? 20 : 8));
        // For example, a 2.0 Submit with one destination and 10 content bytes uses 157 of the 180
        // bytes allocated, and only those 157 are returned.
        byte[] b = new byte[buf.position()];
        System.arraycopy(buf.array(), 0, b, 0, b.length);
        return b;
    }

    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public String[] getDestTermIdArray() {
        return destTermIdArray;
    }

    public void setDestTermIdArray(String[] destTermIdArray) {
        this.destTermIdArray = destTermIdArray;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[seq=" + sequenceNumber + ",srcId=" + srcId + ",dest="
                + String.join(",", destTermIdArray) + ",msgFmt=" + msgFmt + ",tpUdhi=" + tpUdhi + ",len=" + bMsgContent.length + "]";
    }
}
