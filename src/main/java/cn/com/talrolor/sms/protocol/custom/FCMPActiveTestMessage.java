/*
 * Keep-alive request with command id ACTIVE and the inherited empty body, so it serializes to a
 * bare 32-byte header.
 */
package cn.com.talrolor.sms.protocol.custom;

/**
 * FCMP长连接保持信息。
 */
public class FCMPActiveTestMessage extends FCMPBaseMessage {

	public FCMPActiveTestMessage() {
		commandId = FCMPConstants.ACTIVE;
	}

	public String toString() {
		StringBuffer rv = new StringBuffer();
		rv.append("FCMPActiveTestMessage").append(":[").append("sequenceNumber=").append(sequenceNumber).append("]");
		return rv.toString();
	}

}
