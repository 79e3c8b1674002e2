/*
 * Link check made of only the 12-byte header, since getBody is not overridden and stays empty.
 */
package cn.com.talrolor.sms.protocol.cmpp;

/**
 * CMPP_ACTIVE_TEST 链路检测，无消息体。
 */
public class CMPPActiveTestMessage extends CMPPBaseMessage {

    public CMPPActiveTestMessage() {
        commandId = CMPPConstants.CMPP_ACTIVE_TEST;
    }
}
