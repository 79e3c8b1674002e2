/*
 * Unbind_Resp sets only its command id, so the inherited empty body makes it a bare 20-byte
 * header.
 */
package cn.com.talrolor.sms.protocol.sgip;

/**
 *	Unbind_Resp消息，无消息体
 */
public class SGIPExitRespMessage extends SGIPBaseMessage{

	public SGIPExitRespMessage() {
		this.commandId = SGIPConstants.SGIP_EXIT_RESP;
	}

	public String toString(){
		return "SGIPExitRespMessage:[sequenceNumber=" + this.sequenceString() + "]";
	}
}
