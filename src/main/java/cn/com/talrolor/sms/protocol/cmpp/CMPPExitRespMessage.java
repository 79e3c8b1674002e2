/*
 * Terminate response with only the header, so toBytes gives 12 bytes.
 */
package cn.com.talrolor.sms.protocol.cmpp;

/**
 * CMPP_TERMINATE_RESP，无消息体。
 */
public class CMPPExitRespMessage extends CMPPBaseMessage {

    public CMPPExitRespMessage() {
        commandId = CMPPConstants.CMPP_EXIT_RESP;
    }
}
