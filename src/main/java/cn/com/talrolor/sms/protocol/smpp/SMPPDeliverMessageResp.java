/*
 * Acknowledgement for a delivered message that carries a message id. setBody takes the id as the
 * body's first C string, and getBody writes it back in the same form. toString logs the id
 * together with the sequence number.
 */
package cn.com.talrolor.sms.protocol.smpp;

import cn.com.talrolor.sms.protocol.util.ByteBuffer;

public class SMPPDeliverMessageResp extends SMPPBaseMessage {
    private String msgId;

    public SMPPDeliverMessageResp() {
        this.commandId = SMPPConstants.SMPP_DELIVER_RESP;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    @Override
    protected void setBody(byte[] bodyBytes) throws Exception {
        // Any exception from parsing is printed and swallowed, so msgId stays as it was and
        // decoding goes on without an error.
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
        buffer.append("SMPPDeliverMessageResp:[sequenceNumber=").append(sequenceString()).append(",");
        buffer.append("msgId=").append(this.msgId).append("]");
        return buffer.toString();
    }
}
