/*
 * 2.0 Deliver response: an 8-byte Msg_Id and one Result byte, a 9-byte body. The getter narrows
 * the stored int back to a byte.
 */
package cn.com.talrolor.sms.protocol.cmpp;

/**
 * CMPP 2.0 CMPP_DELIVER_RESP，Result 一个字节。
 */
public class CMPPDeliverRespMessage extends CMPPMsgIdRespBase {

    public CMPPDeliverRespMessage() {
        super(CMPPConstants.CMPP_DELIVER_RESP, 1);
    }

    public byte getStatus() {
        return (byte) status;
    }

    public void setStatus(byte status) {
        this.status = status & 0xff;
    }
}
