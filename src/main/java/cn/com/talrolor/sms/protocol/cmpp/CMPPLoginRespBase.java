/*
 * Login response body whose Status width the subclass sets through statusLen. setBody and getBody
 * branch on it the same way, so one class handles both widths.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import java.nio.ByteBuffer;

/**
 * CMPP_CONNECT_RESP 的公共部分：Status（2.0 一个字节，3.0 四个字节）AuthenticatorISMG(16) Version(1)。
 */
public abstract class CMPPLoginRespBase extends CMPPBaseMessage {

    private final int statusLen;

    protected int status;

    private byte[] serverAuth;

    private byte version;

    protected CMPPLoginRespBase(int statusLen) {
        this.statusLen = statusLen;
        commandId = CMPPConstants.CMPP_LOGIN_RESP;
    }

    @Override
    protected void setBody(ByteBuffer body) throws Exception {
        // A one-byte Status is read unsigned, keeping 0 to 255; the wider form is a big-endian
        // int.
        status = statusLen == 1 ? body.get() & 0xff : body.getInt();
        serverAuth = getBytes(body, 16);
        version = body.get();
    }

    @Override
    protected byte[] getBody() throws Exception {
        // The body is Status plus 16 + 1 bytes: 18 bytes for a one-byte Status, 21 for four.
        ByteBuffer buf = ByteBuffer.allocate(statusLen + 17);
        if (statusLen == 1) {
            buf.put((byte) status);
        } else {
            buf.putInt(status);
        }
        // A null serverAuth goes out as 16 zero bytes.
        putBytes(buf, serverAuth, 16);
        buf.put(version);
        return buf.array();
    }

    public byte[] getServerAuth() {
        return serverAuth;
    }

    public void setServerAuth(byte[] serverAuth) {
        this.serverAuth = serverAuth;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[seq=" + sequenceNumber + ",status=" + status + ",version=" + version + "]";
    }
}
