/*
 * Reuses a private SMPPBindTransmitter as its body codec. setBody, getBody and the system id and
 * password accessors all forward to it, which works because protected members are visible inside
 * the same package. Only commandId differs from the transmitter.
 */
package cn.com.talrolor.sms.protocol.smpp;

/**
 * bind_receiver（0x00000001）。报文体与 bind_transmitter 相同，借 SMPPBindTransmitter 解析与组装；
 * 不继承它，以免监听器把接收方绑定当作发送方。
 */
public class SMPPBindReceiver extends SMPPBaseMessage {
    private SMPPBindTransmitter fields = new SMPPBindTransmitter();

    public SMPPBindReceiver() {
        this.commandId = SMPPConstants.SMPP_BIND_RECEIVER;
    }

    protected void setBody(byte[] bodyBytes) throws Exception {
        this.fields.setBody(bodyBytes);
    }

    protected byte[] getBody() throws Exception {
        return this.fields.getBody();
    }

    public String getSystemId() {
        return this.fields.getSystemId();
    }

    public void setSystemId(String systemId) {
        this.fields.setSystemId(systemId);
    }

    public String getPassword() {
        return this.fields.getPassword();
    }

    public void setPassword(String password) {
        this.fields.setPassword(password);
    }

    public String toString() {
        return "SMPPBindReceiver:[sequenceNumber=" + sequenceString() + "," + this.fields + "]";
    }
}
