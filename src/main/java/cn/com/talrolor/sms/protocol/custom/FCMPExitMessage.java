/*
 * Unbind request with no body, sent as a bare 32-byte header with command id UNBIND.
 */
package cn.com.talrolor.sms.protocol.custom;

/**
 * 退出信息。
 */
public class FCMPExitMessage extends FCMPBaseMessage {

	public FCMPExitMessage() {
		commandId = FCMPConstants.UNBIND;
	}

	public String toString() {
		StringBuffer rv = new StringBuffer();
		rv.append("FCMPExitMessage").append(":[").append("sequenceNumber=").append(sequenceNumber).append("]");
		return rv.toString();
	}

}
