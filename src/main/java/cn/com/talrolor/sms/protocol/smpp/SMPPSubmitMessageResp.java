/*
 * Reply to a submit that carries the id assigned to the message. Decoding and encoding both treat
 * the body as a single C string. toString shows commandStatus beside the id, so a rejected submit
 * can be told apart from an accepted one.
 */
package cn.com.talrolor.sms.protocol.smpp;

import cn.com.talrolor.sms.protocol.util.ByteBuffer;

/**
 * SMPP_SUBMIT_RESP:80000004
 */
public class SMPPSubmitMessageResp extends SMPPBaseMessage {
    private String msgId;

    public SMPPSubmitMessageResp() {
        this.commandId = SMPPConstants.SMPP_SUBMIT_RESP;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    @Override
    protected void setBody(byte[] bodyBytes) throws Exception {
        // Parse errors are printed and swallowed, so msgId keeps its prior value and the exception
        // does not reach the caller.
        try {
            ByteBuffer bb = new ByteBuffer();
            bb.setBuffer(bodyBytes);
            this.msgId = bb.removeCString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected byte[] getBody() throws Exception {
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendCString(this.msgId);
        return buffer.getBuffer();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SMPPSubmitMessageResp:[sequenceNumber=").append(sequenceNumber).append(",");
        buffer.append("commandStatus=").append(commandStatus).append(",");
        buffer.append("msgId=").append(this.msgId).append("]");
        return buffer.toString();
    }
}
