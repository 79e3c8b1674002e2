/*
 * Submit message with a variable-length body. The user list holds UserCount entries of 21 bytes,
 * so every later offset depends on that count. The 68 option bytes are kept as one block, with
 * TP_udhi and MessageCoding read and written in place by index. The content is kept as raw bytes
 * that getMessageContent decodes according to MessageCoding. Recipients are held as one
 * comma-joined string and split again when encoding.
 */
package cn.com.talrolor.sms.protocol.sgip;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

import org.apache.commons.lang.StringUtils;

/**
 *	Submit消息：SPNumber(21) ChargeNumber(21) UserCount(1) UserNumber(21*UserCount)
 *	CorpId..MessageType(68) MessageLength(4) MessageContent Reserve(8)
 */
public class SGIPSubmitMessage extends SGIPBaseMessage{

	/**
	 * Index into options: CorpId through TP_pid take 5+10+1+6+6+1+1+1+16+16+1+1 = 65 bytes, so
	 * TP_udhi is at 65 and MessageCoding at 66.
	 */
	private static final int TP_UDHI = 65;
	private static final int MESSAGE_CODING = 66;

	private String sPNumber = "";
	private String chargeNumber = "";
	/**
	*说明:	接收手机号，多个时以逗号分隔
	*/
	private String userNumber = "";
	/**
	*长度:	68
	*说明:	CorpId(5) ServiceType(10) FeeType(1) FeeValue(6) GivenValue(6) AgentFlag(1)
	*		MorelatetoMTFlag(1) Priority(1) ExpireTime(16) ScheduleTime(16) ReportFlag(1)
	*		TP_pid(1) TP_udhi(1) MessageCoding(1) MessageType(1)，原样保存
	*/
	private byte[] options = new byte[68];
	private byte[] bMsgContent = new byte[0];

	public SGIPSubmitMessage() {
		this.commandId = SGIPConstants.SGIP_SUBMIT;
	}

	@Override
	protected void setBody(byte[] bodyBytes) throws Exception {
		// An empty SP number becomes null; getBody turns null back into an empty field.
		this.sPNumber = StringUtils.defaultIfEmpty(text(bodyBytes, 0, 21), null);
		this.chargeNumber = text(bodyBytes, 21, 21);
		// Masked so the count is 0..255 instead of a negative byte.
		int userCount = bodyBytes[42] & 0xff;
		int offset = 43;
		StringBuffer users = new StringBuffer();
		for (int i = 0; i < userCount; i++, offset += 21) {
			users.append(i > 0 ? "," : "").append(text(bodyBytes, offset, 21));
		}
		this.userNumber = users.toString();
		// The options follow the user list. With 2 users they start at 43 + 42 = 85, MessageLength
		// is at 153 and the content at 157.
		System.arraycopy(bodyBytes, offset, options, 0, 68);
		offset += 68;
		int msgLength = ByteUtil.byte2int(bodyBytes, offset);
		offset += 4;
		// Rejects a negative or oversized MessageLength before allocating; the trailing 8 reserved
		// bytes are neither required nor read.
		if (msgLength < 0 || msgLength > bodyBytes.length - offset) {
			throw new Exception("invalid msgLength:" + msgLength + ", remaining body length:" + (bodyBytes.length - offset));
		}
		this.bMsgContent = new byte[msgLength];
		System.arraycopy(bodyBytes, offset, bMsgContent, 0, msgLength);
	}

	/**
	 * Copies a fixed-width field, passes it through rtrimBytes and decodes it with the platform
	 * default charset; an offset past the body end throws.
	 */
	private static String text(byte[] bytes, int offset, int len) {
		byte[] tmp = new byte[len];
		System.arraycopy(bytes, offset, tmp, 0, len);
		return new String(ByteUtil.rtrimBytes(tmp));
	}

	@Override
	protected byte[] getBody() throws Exception {
		// An empty userNumber splits into one empty entry, so UserCount is written as 1 with a
		// blank number.
		String[] users = userNumber.split(",");
		// For example, 1 user and a 10-byte content give 43 + 21 + 68 + 4 + 10 + 8 = 154 bytes;
		// the final 8 reserved bytes stay zero.
		byte[] bodyBytes = new byte[43 + 21 * users.length + 68 + 4 + bMsgContent.length + 8];
		ByteUtil.rfillBytes(StringUtils.defaultString(sPNumber).getBytes(), 21, bodyBytes, 0);
		ByteUtil.rfillBytes(chargeNumber.getBytes(), 21, bodyBytes, 21);
		// Cast to one byte, so a list of 256 users would write 0.
		bodyBytes[42] = (byte) users.length;
		int offset = 43;
		for (String user : users) {
			ByteUtil.rfillBytes(user.getBytes(), 21, bodyBytes, offset);
			offset += 21;
		}
		System.arraycopy(options, 0, bodyBytes, offset, 68);
		offset += 68;
		ByteUtil.int2byte(bMsgContent.length, bodyBytes, offset);
		System.arraycopy(bMsgContent, 0, bodyBytes, offset + 4, bMsgContent.length);
		return bodyBytes;
	}

	public String getsPNumber() {
		return sPNumber;
	}

	public void setsPNumber(String sPNumber) {
		this.sPNumber = sPNumber;
	}

	public String getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	/**
	 * Read from index 66 of the options block, so it reflects whatever was parsed or set there.
	 */
	public byte getMessageCoding() {
		return options[MESSAGE_CODING];
	}

	public void setMessageCoding(byte messageCoding) {
		options[MESSAGE_CODING] = messageCoding;
	}

	public void settP_udhi(byte tP_udhi) {
		options[TP_UDHI] = tP_udhi;
	}

	public byte[] getBMsgContent() {
		return bMsgContent;
	}

	public void setBMsgContent(byte[] bMsgContent) {
		this.bMsgContent = bMsgContent;
	}

	/**
	 * 按编码解出的内容：8 为UCS2，15 为GBK，其它按iso-8859-1
	 */
	public String getMessageContent() {
		byte coding = getMessageCoding();
		try {
			return new String(bMsgContent, coding == 8 ? "iso-10646-ucs-2" : coding == 15 ? "gbk" : "iso-8859-1");
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
	}

	public String toString(){
		StringBuffer buffer=new StringBuffer();
		buffer.append("SGIPSubmitMessage:[");
		buffer.append("sequenceNumber=").append(this.sequenceString()).append(",");
		buffer.append("SPNumber=").append(this.sPNumber).append(",");
		buffer.append("UserNumber=").append(this.userNumber).append(",");
		buffer.append("TP_udhi=").append(options[TP_UDHI]).append(",");
		buffer.append("MessageCoding=").append(getMessageCoding()).append(",");
		buffer.append("MessageLength=").append(bMsgContent.length).append(",");
		buffer.append("msgContent=").append(getMessageContent()).append("]");
		return buffer.toString();
	}
}
