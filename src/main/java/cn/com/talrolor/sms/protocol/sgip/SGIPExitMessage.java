/*
 * Represents the SGIP exit request, which has only a header with command id SGIP_EXIT_TEST and no
 * body fields of its own.
 */
package cn.com.talrolor.sms.protocol.sgip;

/**
 *	Exit消息
 */
public class SGIPExitMessage extends SGIPBaseMessage{
	
	
	
	public SGIPExitMessage() {
		this.commandId = SGIPConstants.SGIP_EXIT_TEST;
	}

	public String toString(){
		StringBuffer buffer=new StringBuffer();
		buffer.append("SGIPExitMessage:[");
		buffer.append("sequenceNumber=").append(this.sequenceString());
		buffer.append("]");
		return buffer.toString();
	}
	
}
