/*
 * Keep-alive reply whose body is a single reserve byte, so a sent reply is 33 bytes.
 */
package cn.com.talrolor.sms.protocol.custom;

/**
 * FCMP长连接保持应答信息。
 */

public class FCMPActiveTestRespMessage extends FCMPBaseMessage {

	public FCMPActiveTestRespMessage() {
		commandId = FCMPConstants.ACTIVE_RESP;
	}

	private String reserve = "0";

	protected void setBody(byte[] bodyBytes) throws Exception {
		int offset = 0;
		// String.valueOf on a byte gives its decimal value; for example, the byte for the
		// character '0' becomes "48". An empty body throws ArrayIndexOutOfBoundsException.
		reserve = String.valueOf(bodyBytes[offset]);
		offset += 1;
	}

	protected byte[] getBody() throws Exception {
		// The default "0" encodes to one byte in the platform charset.
		return reserve.getBytes();
	}

	public String toString() {
		StringBuffer rv = new StringBuffer();
		rv.append("FCMPActiveTestRespMessage").append(":[").append("sequenceNumber=").append(sequenceNumber)
				.append("]");
		return rv.toString();
	}
}
