/*
 * Only sets command_id; the body codec comes from SMPPShortMessage.
 */
package cn.com.talrolor.sms.protocol.smpp;

/**
 * submit_sm（0x00000004）：SP 提交的短信。
 */
public class SMPPSubmitMessage extends SMPPShortMessage {
    public SMPPSubmitMessage() {
        this.commandId = SMPPConstants.SMPP_SUBMIT;
    }
}
