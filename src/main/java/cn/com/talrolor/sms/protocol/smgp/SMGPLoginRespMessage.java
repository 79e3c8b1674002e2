/*
 * Maps the fixed-offset Login_Resp body to status, server authenticator and version. setBody and
 * getBody share the same offsets, so a response round-trips.
 */
package cn.com.talrolor.sms.protocol.smgp;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * Login_Resp 消息（Request_ID 0x80000001），消息体 21 字节：Status(4) AuthenticatorServer(16) ServerVersion(1)
 */
public class SMGPLoginRespMessage extends SMGPBaseMessage {

    private int status;
    /**
     * setBody copies into this 16-byte array; no getter exposes it, and it is only written out.
     */
    private byte[] serverAuth = new byte[16];
    private byte version;

    public SMGPLoginRespMessage() {
        this.commandId = 0x80000001;
    }

    @Override
    protected void setBody(byte[] body) throws Exception {
        // There is no length check, so fewer than 21 body bytes ends in an index error.
        this.status = ByteUtil.byte2int(body, 0);
        System.arraycopy(body, 4, this.serverAuth, 0, 16);
        this.version = body[20];
    }

    @Override
    protected byte[] getBody() throws Exception {
        byte[] body = new byte[21];
        ByteUtil.int2byte(status, body, 0);
        ByteUtil.rfillBytes(serverAuth, 16, body, 4);
        body[20] = version;
        return body;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setServerAuth(byte[] serverAuth) {
        this.serverAuth = serverAuth;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public String toString() {
        return "SMGPLoginRespMessage:[sequenceNumber=" + sequenceNumber + ",status=" + status + ",version=" + version + "]";
    }
}
