/*
 * Shared response body for Submit and Deliver. The subclass passes its command id and Result
 * width, and setBody and getBody branch on that width. status is kept as an int so both the
 * one-byte and the four-byte forms fit.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

import java.nio.ByteBuffer;

/**
 * CMPP_SUBMIT_RESP 与 CMPP_DELIVER_RESP 的消息体：Msg_Id(8) Result（2.0 一个字节，3.0 四个字节）。
 */
public abstract class CMPPMsgIdRespBase extends CMPPBaseMessage {

    private final int resultLen;

    private byte[] msgId;

    protected int status;

    protected CMPPMsgIdRespBase(int commandId, int resultLen) {
        this.commandId = commandId;
        this.resultLen = resultLen;
    }

    @Override
    protected void setBody(ByteBuffer body) throws Exception {
        msgId = getBytes(body, 8);
        // A one-byte Result is read unsigned.
        status = resultLen == 1 ? body.get() & 0xff : body.getInt();
    }

    @Override
    protected byte[] getBody() throws Exception {
        // 9 bytes when Result is one byte, 12 when it is four.
        ByteBuffer buf = ByteBuffer.allocate(8 + resultLen);
        putBytes(buf, msgId, 8);
        if (resultLen == 1) {
            buf.put((byte) status);
        } else {
            buf.putInt(status);
        }
        return buf.array();
    }

    public byte[] getMsgId() {
        return msgId;
    }

    public void setMsgId(byte[] msgId) {
        this.msgId = msgId;
    }

    /**
     * The Msg_Id as ByteUtil hex, the form the report's sn is stored in.
     */
    public String msgIdString() {
        return ByteUtil.byteArrayToHexString(msgId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[seq=" + sequenceNumber + ",msgId=" + msgIdString() + ",status=" + status + "]";
    }
}
