/*
 * Only sets command_id; the body codec is inherited from SMPPShortMessage.
 */
package cn.com.talrolor.sms.protocol.smpp;

/**
 * deliver_sm（0x00000005）：网关下发给 SP 的状态报告（esm_class 0x04）或上行短信。
 */
public class SMPPDeliverMessage extends SMPPShortMessage {
    public SMPPDeliverMessage() {
        this.commandId = SMPPConstants.SMPP_DELIVER;
    }
}
