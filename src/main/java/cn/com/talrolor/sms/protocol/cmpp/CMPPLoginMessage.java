/*
 * Login request. setBody reads the four fields from an incoming PDU, and getBody writes them back
 * in the same fixed order, so the class works in both directions. The authenticator is kept as raw
 * bytes and never decoded here. The version byte uses the same form that CMPPApi compares with
 * 0x30.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import java.nio.ByteBuffer;

/**
 * CMPP_CONNECT：Source_Addr(6) AuthenticatorSource(16) Version(1) Timestamp(4)。
 */
public class CMPPLoginMessage extends CMPPBaseMessage {

    private String clientId;

    private byte[] clientAuth;

    private byte version;

    private int timestamp;

    public CMPPLoginMessage() {
        commandId = CMPPConstants.CMPP_LOGIN;
    }

    @Override
    protected void setBody(ByteBuffer body) throws Exception {
        // Source_Addr is six characters, with trailing 0x00 padding removed.
        clientId = getString(body, 6);
        clientAuth = getBytes(body, 16);
        version = body.get();
        // Timestamp is read as a big-endian int, the ByteBuffer default.
        timestamp = body.getInt();
    }

    @Override
    protected byte[] getBody() throws Exception {
        // 6 + 16 + 1 + 4 = 27 bytes.
        ByteBuffer buf = ByteBuffer.allocate(27);
        putString(buf, clientId, 6);
        // A null clientAuth is written as 16 zero bytes.
        putBytes(buf, clientAuth, 16);
        buf.put(version).putInt(timestamp);
        return buf.array();
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public byte[] getClientAuth() {
        return clientAuth;
    }

    public void setClientAuth(byte[] clientAuth) {
        this.clientAuth = clientAuth;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    /**
     * MMDDHHMMSS read as a decimal number.
     */
    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "CMPPLoginMessage[seq=" + sequenceNumber + ",clientId=" + clientId + ",version=" + version
                + ",timestamp=" + timestamp + "]";
    }
}
