/*
 * Terminate request made of only the 12-byte header, since getBody stays empty.
 */
package cn.com.talrolor.sms.protocol.cmpp;

/**
 * CMPP_TERMINATE 拆除连接，无消息体。
 */
public class CMPPExitMessage extends CMPPBaseMessage {

    public CMPPExitMessage() {
        commandId = CMPPConstants.CMPP_EXIT_TEST;
    }
}
