package cn.com.talrolor.sms.protocol.smgp;

/**
 * Deliver_Resp 消息（Request_ID 0x80000003），消息体与 Submit_Resp 相同：MsgID(10) Status(4)
 */
public class SMGPDeliverRespMessage extends SMGPSubmitRespMessage {

    public SMGPDeliverRespMessage() {
        this.commandId = 0x80000003;
    }
}
