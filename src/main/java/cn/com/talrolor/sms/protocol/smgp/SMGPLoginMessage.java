/*
 * Encodes and decodes the fixed 30-byte SMGP Login body, each field at a fixed offset, with
 * setBody and getBody using the same offsets. The authenticator is carried exactly as given;
 * nothing here computes it.
 */
package cn.com.talrolor.sms.protocol.smgp;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * Login 消息（Request_ID 0x00000001），消息体 30 字节：
 * ClientID(8) AuthenticatorClient(16) LoginMode(1) TimeStamp(4) ClientVersion(1)
 */
public class SMGPLoginMessage extends SMGPBaseMessage {

    private String clientId;
    /**
     * MD5(ClientID + 7 字节 0 + 共享密钥 + TimeStamp)
     */
    private byte[] clientAuth = new byte[16];
    /**
     * 0 发送短消息，1 接收短消息，2 收发短消息
     */
    private byte loginMode;
    /**
     * MMDDHHMMSS
     */
    private int timestamp;
    private byte version;

    public SMGPLoginMessage() {
        this.commandId = 0x00000001;
    }

    @Override
    protected void setBody(byte[] body) throws Exception {
        // There is no length check, so a body shorter than 30 bytes fails with an index error.
        // ClientID is trimmed of its right padding.
        this.clientId = readString(body, 0, 8);
        System.arraycopy(body, 8, this.clientAuth, 0, 16);
        this.loginMode = body[24];
        // TimeStamp occupies bytes 25..28 and is read with the same ByteUtil conversion that
        // getBody writes it with, so the value round-trips.
        this.timestamp = ByteUtil.byte2int(body, 25);
        this.version = body[29];
    }

    @Override
    protected byte[] getBody() throws Exception {
        byte[] body = new byte[30];
        writeString(clientId, body, 0, 8);
        // The authenticator goes through rfillBytes into 16 bytes at offset 8, the same slot that
        // setBody copies from.
        ByteUtil.rfillBytes(clientAuth, 16, body, 8);
        body[24] = loginMode;
        ByteUtil.int2byte(timestamp, body, 25);
        body[29] = version;
        return body;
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

    public byte getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(byte loginMode) {
        this.loginMode = loginMode;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public String toString() {
        return "SMGPLoginMessage:[sequenceNumber=" + sequenceNumber + ",clientId=" + clientId
                + ",loginMode=" + loginMode + ",timestamp=" + timestamp + ",version=" + version + "]";
    }
}
