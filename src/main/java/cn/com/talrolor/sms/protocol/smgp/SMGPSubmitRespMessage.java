/*
 * Maps the 14-byte body of a submit response, MsgID followed by Status. The deliver response
 * reuses it and only changes commandId. toString uses the runtime class name, so each subclass
 * prints as itself.
 */
package cn.com.talrolor.sms.protocol.smgp;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * Submit_Resp 消息（Request_ID 0x80000002），消息体 14 字节：MsgID(10) Status(4)
 */
public class SMGPSubmitRespMessage extends SMGPBaseMessage {

    private byte[] msgId = new byte[10];
    private int status;

    public SMGPSubmitRespMessage() {
        this.commandId = 0x80000002;
    }

    @Override
    protected void setBody(byte[] body) throws Exception {
        // There is no length check, so a body under 14 bytes fails with an index error.
        System.arraycopy(body, 0, this.msgId, 0, 10);
        this.status = ByteUtil.byte2int(body, 10);
    }

    @Override
    protected byte[] getBody() throws Exception {
        byte[] body = new byte[14];
        // MsgID is right-aligned into 10 bytes, so an id of another length still gives a 14-byte
        // body.
        writeMsgId(msgId, body, 0);
        ByteUtil.int2byte(status, body, 10);
        return body;
    }

    public byte[] getMsgId() {
        return msgId;
    }

    public void setMsgId(byte[] msgId) {
        this.msgId = msgId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String toString() {
        return getClass().getSimpleName() + ":[sequenceNumber=" + sequenceNumber + ",msgId="
                + ByteUtil.byteArrayToHexString(msgId) + ",status=" + status + "]";
    }
}
