/*
 * Unbind reply with no body, sent as a bare 32-byte header with command id UNBIND_RESP.
 */
package cn.com.talrolor.sms.protocol.custom;

/**
 * 退出应答信息
 */

public class FCMPExitRespMessage extends FCMPBaseMessage {

	public FCMPExitRespMessage() {
		commandId = FCMPConstants.UNBIND_RESP;
	}

	public String toString() {
		StringBuffer rv = new StringBuffer();
		rv.append("FCMPExitRespMessage").append(":[").append("sequenceNumber=").append(sequenceNumber).append(",");
		rv.append("]");
		return rv.toString();
	}
}
