/*
 * Fixes Status at one byte. The setter stores it unsigned and the getter narrows it back, so 0xFF
 * survives the round trip.
 */
package cn.com.talrolor.sms.protocol.cmpp;

/**
 * CMPP 2.0 CMPP_CONNECT_RESP，Status 一个字节。
 */
public class CMPPLoginRespMessage extends CMPPLoginRespBase {

    public CMPPLoginRespMessage() {
        super(1);
    }

    public byte getStatus() {
        return (byte) status;
    }

    public void setStatus(byte status) {
        this.status = status & 0xff;
    }
}
