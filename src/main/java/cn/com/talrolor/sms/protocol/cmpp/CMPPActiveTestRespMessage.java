/*
 * Reply to the link check. Its single zero byte makes toBytes produce a 13-byte PDU.
 */
package cn.com.talrolor.sms.protocol.cmpp;

/**
 * CMPP_ACTIVE_TEST_RESP：Reserved(1)。
 */
public class CMPPActiveTestRespMessage extends CMPPBaseMessage {

    public CMPPActiveTestRespMessage() {
        commandId = CMPPConstants.CMPP_ACTIVE_TEST_RESP;
    }

    @Override
    protected byte[] getBody() throws Exception {
        return new byte[1];
    }
}
