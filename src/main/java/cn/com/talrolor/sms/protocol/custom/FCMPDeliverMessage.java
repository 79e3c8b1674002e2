/*
 * Deliver message whose body is a 21-byte user number, a 1-byte coding digit, an 8-byte decimal
 * content length, that many content bytes and an 8-byte reserve. setBody and getBody use the same
 * layout and the same coding-to-charset choice (0 ASCII, 1 GBK, anything else UTF-8). The body
 * length varies with msgLength.
 */
package cn.com.talrolor.sms.protocol.custom;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * FCMP递送信息
 */
public class FCMPDeliverMessage extends FCMPBaseMessage {

	/**
	 * 终端号码  （用户手机号）    21
	 */
	private String userNumber;
	/**
	 * 短信息编码格式 1
	 */
	private String messageCoding;
	/**
	 * 短信息长度                       8
	 */
	private String msgLength;
	/**
	 * 短信息内容 (长度为msgLength)
	 */
	private String msgContent;
	/**
	 * 保留字 8
	 */
	private String reserve = "";

	public FCMPDeliverMessage() {
		commandId = FCMPConstants.DELIVER;
	}

	/**
	 * 内容之前固定长度部分的长度
	 */
	private static int SZ_FIXED = 21 + 1 + 8;

	/**
	 * Non-numeric msgLength or messageCoding text throws NumberFormatException. When msgLength is
	 * 0 or less, no content is read and msgContent keeps its earlier value (null on a fresh
	 * instance).
	 */
	protected void setBody(byte[] bodyBytes) throws Exception {
		int offset = 0;
		byte[] tmp = null;

		tmp = new byte[21];
		System.arraycopy(bodyBytes, offset, tmp, 0, 21);
		userNumber = new String(ByteUtil.rtrimBytes(tmp));
		offset += 21;

		tmp = new byte[1];
		System.arraycopy(bodyBytes, offset, tmp, 0, 1);
		messageCoding = new String(ByteUtil.rtrimBytes(tmp));
		offset += 1;

		tmp = new byte[8];
		System.arraycopy(bodyBytes, offset, tmp, 0, 8);
		msgLength = new String(ByteUtil.rtrimBytes(tmp));
		offset += 8;

		if (msgLength != null && Integer.valueOf(msgLength) > 0) {
			// Example: with a 50-byte body and msgLength "12", 12 is at most 50 − 30, so the
			// content is bytes 30 to 41 and the reserve is bytes 42 to 49. The reserve is not part
			// of this check, so a body that ends inside it throws ArrayIndexOutOfBoundsException
			// at the copy below.
			if (Integer.valueOf(msgLength) > bodyBytes.length - offset) {
				throw new IllegalArgumentException("msgLength " + msgLength + " exceeds body length " + bodyBytes.length);
			}
			tmp = new byte[Integer.valueOf(msgLength)];
			System.arraycopy(bodyBytes, offset, tmp, 0, Integer.valueOf(msgLength));
			offset += Integer.valueOf(msgLength);
			try {
				// Decoded as getBody encodes: coding 0 reads ASCII, 1 GBK and anything else
				// UTF-8.
				if (Integer.valueOf(messageCoding) == 0) {
					msgContent = new String(tmp, "ASCII");
				} else if (Integer.valueOf(messageCoding) == 1) {
					msgContent = new String(tmp, "gbk");
				} else {
					msgContent = new String(tmp, "utf-8");
				}
			} catch (Exception ex) {
				throw ex;
			}
		}

		// The reserve starts right after the content, at offset 30 + msgLength.
		tmp = new byte[8];
		System.arraycopy(bodyBytes, offset, tmp, 0, 8);
		reserve = new String(ByteUtil.rtrimBytes(tmp));
		offset += 8;

	}

	/**
	 * The size comes from msgLength, not from the content: "12" gives 30 + 12 + 8 = 50 bytes.
	 * Callers must set msgLength to the encoded byte count in the chosen coding; for example, two
	 * Chinese characters are 4 bytes in GBK but 6 in UTF-8. userNumber, messageCoding and
	 * msgLength must be non-null.
	 */
	protected byte[] getBody() throws Exception {
		int offset = 0;
		int len = SZ_FIXED + Integer.valueOf(msgLength) + 8;
		byte[] bodyBytes = new byte[len];
		ByteUtil.rfillBytes(userNumber.getBytes(), 21, bodyBytes, offset);
		offset += 21;
		ByteUtil.rfillBytes(messageCoding.getBytes(), 1, bodyBytes, offset);
		offset += 1;
		ByteUtil.rfillBytes(msgLength.getBytes(), 8, bodyBytes, offset);
		offset += 8;
		
		byte[] bMsgContent = null;
		if (msgLength!=null&&msgContent != null) {
			bMsgContent = new byte[Integer.parseInt(msgLength)];

			try {
				if (Integer.valueOf(messageCoding) == 0) {
					bMsgContent = msgContent.getBytes("ASCII");
				} else if (Integer.valueOf(messageCoding) == 1) {
					bMsgContent = msgContent.getBytes("gbk");
				} else {
					bMsgContent = msgContent.getBytes("utf-8");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
		}

		// With no content the slot stays zero-filled. The offset still advances by msgLength, so
		// the reserve keeps its position.
		if (bMsgContent != null) {
			ByteUtil.rfillBytes(bMsgContent, Integer.parseInt(msgLength), bodyBytes, offset);
		}
		offset += Integer.parseInt(msgLength);
		ByteUtil.rfillBytes(reserve.getBytes(), 8, bodyBytes, offset);
		offset += 8;
		return bodyBytes;
	}

	public String toString() {
		StringBuffer rv = new StringBuffer();
		rv.append("FCMPDeliverMessage").append(":[").append("sequenceNumber=").append(sequenceNumber).append(",");
		rv.append("UserNumber=").append(userNumber).append(",");
		rv.append("MessageCoding=").append(messageCoding).append(",");
		rv.append("MessageLength=").append(msgLength).append(",");
		rv.append("msgContent=").append(getMsgContent()).append("]");
		return rv.toString();
	}

	public String getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	public String getMessageCoding() {
		return messageCoding;
	}

	public void setMessageCoding(String messageCoding) {
		this.messageCoding = messageCoding;
	}

	public String getMsgLength() {
		return msgLength;
	}

	public void setMsgLength(String msgLength) {
		this.msgLength = msgLength;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}
}
