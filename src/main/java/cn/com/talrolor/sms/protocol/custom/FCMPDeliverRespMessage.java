/*
 * Reply to a deliver, with a 10-byte body (a 2-byte result and an 8-byte reserve), making a
 * 42-byte packet.
 */
package cn.com.talrolor.sms.protocol.custom;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * FCMP递送应答信息。
 */

public class FCMPDeliverRespMessage extends FCMPBaseMessage {

	/**
	 * 执行结果  2
	 */
	private String result;
	/**
	 * 保留字 8
	 */
	private String reserve = "";

	public FCMPDeliverRespMessage() {
		commandId = FCMPConstants.DELIVER_RESP;
	}

	/**
	 * 固定长度部分的长度
	 */
	private static int SZ_FIXED = 2 + 8 + 0;

	/**
	 * Only two bytes go into the six-byte buffer, so its last four stay zero before rtrimBytes. A
	 * body shorter than 10 bytes throws ArrayIndexOutOfBoundsException.
	 */
	protected void setBody(byte[] bodyBytes) throws Exception {
		int offset = 0;
		byte[] tmp = null;

		tmp = new byte[6];
		System.arraycopy(bodyBytes, offset, tmp, 0, 2);
		result = new String(ByteUtil.rtrimBytes(tmp));
		offset += 2;

		tmp = new byte[8];
		System.arraycopy(bodyBytes, offset, tmp, 0, 8);
		reserve = new String(ByteUtil.rtrimBytes(tmp));
		offset += 8;
	}

	/**
	 * result must be non-null. The reserve is always sent empty, and the field is cleared too, so
	 * getReserve returns "" after serialization.
	 */
	protected byte[] getBody() throws Exception {
		int len = SZ_FIXED;
		int offset = 0;
		byte[] bodyBytes = new byte[len];
		
		ByteUtil.rfillBytes(result.getBytes(), 2, bodyBytes, offset);
		offset += 2;
		reserve = "";
		ByteUtil.rfillBytes(reserve.getBytes(), 8, bodyBytes, offset);
		offset += 8;
		return bodyBytes;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	public String toString() {
		StringBuffer rv = new StringBuffer();
		rv.append("FCMPDeliverRespMessage").append(":[").append("sequenceNumber=").append(sequenceNumber).append(",");
		rv.append("result=").append(result).append(",");
		rv.append("]");
		return rv.toString();
	}
}
