/*
 * Holds the CMPP 2.0 submit response on CMPPMsgIdRespBase with a result width of 1, and exposes
 * the inherited int status as a byte.
 */
package cn.com.talrolor.sms.protocol.cmpp;

/**
 * CMPP 2.0 CMPP_SUBMIT_RESP，Result 一个字节。
 */
public class CMPPSubmitRespMessage extends CMPPMsgIdRespBase {

    public CMPPSubmitRespMessage() {
        super(CMPPConstants.CMPP_SUBMIT_RESP, 1);
    }

    public byte getStatus() {
        return (byte) status;
    }

    public void setStatus(byte status) {
        // Masking keeps the stored int in 0..255, so (byte) -1 is stored as 255 and getStatus
        // casts it back to -1.
        this.status = status & 0xff;
    }
}
