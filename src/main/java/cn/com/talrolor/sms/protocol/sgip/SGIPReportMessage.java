/*
 * Report message. setBody reads fixed offsets into fields, and getBody writes them back into a
 * 44-byte body whose last 8 reserved bytes stay zero. SGIPApi.sendReport fills in the two sequence
 * arrays, the user number, the state and the error code before sending. toString prints both
 * sequence numbers as hex.
 */
package cn.com.talrolor.sms.protocol.sgip;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 *	Report消息：12+1+21+1+1+8 = 44 字节
 */
public class SGIPReportMessage extends SGIPBaseMessage{

	/**
	*长度:	12
	*说明:	所涉及的Submit命令的序列号
	*/
	private byte[] submitSequenceBytes = new byte[12];
	/**
	*长度:	1
	*说明:	0:对先前Submit命令的状态报告 1:对先前前转Deliver命令的状态报告
	*/
	private byte reportType;
	/**
	*长度:	21
	*说明:	接收短消息的手机号
	*/
	private String userNumber = "";
	/**
	*长度:	1
	*说明:	0:发送成功 1:等待发送 2:发送失败
	*/
	private byte state;
	/**
	*长度:	1
	*说明:	错误代码
	*/
	private byte errorCode;

	public SGIPReportMessage() {
		this.commandId = SGIPConstants.SGIP_REPORT;
	}

	@Override
	protected void setBody(byte[] bodyBytes) throws Exception {
		// Offsets: 0-11 submit sequence, 12 report type, 13-33 user number, 34 state, 35 error
		// code. The bytes after 36 are not read, and a body shorter than 36 bytes throws.
		System.arraycopy(bodyBytes, 0, submitSequenceBytes, 0, 12);
		this.reportType = bodyBytes[12];
		byte[] tmp = new byte[21];
		System.arraycopy(bodyBytes, 13, tmp, 0, 21);
		// Passed through rtrimBytes and decoded with the platform default charset.
		this.userNumber = new String(ByteUtil.rtrimBytes(tmp));
		this.state = bodyBytes[34];
		this.errorCode = bodyBytes[35];
	}

	@Override
	protected byte[] getBody() throws Exception {
		byte[] bodyBytes = new byte[44];
		ByteUtil.rfillBytes(submitSequenceBytes, 12, bodyBytes, 0);
		// reportType has no setter, so a report built here always carries 0; only setBody changes
		// it.
		bodyBytes[12] = this.reportType;
		// userNumber must be non-null; its default-charset bytes go into the 21-byte slot at
		// offset 13.
		ByteUtil.rfillBytes(userNumber.getBytes(), 21, bodyBytes, 13);
		bodyBytes[34] = this.state;
		bodyBytes[35] = this.errorCode;
		return bodyBytes;
	}

	public byte[] getSubmitSequenceBytes() {
		return submitSequenceBytes;
	}

	public void setSubmitSequenceBytes(byte[] submitSequenceBytes) {
		// Stored by reference; getBody copies whatever array was last set.
		this.submitSequenceBytes = submitSequenceBytes;
	}

	public String getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public byte getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(byte errorCode) {
		this.errorCode = errorCode;
	}

	public String toString(){
		StringBuffer buffer=new StringBuffer();
		buffer.append("SGIPReportMessage:[");
		buffer.append("sequenceNumber=").append(this.sequenceString()).append(",");
		buffer.append("submitSequenceNumber=").append(ByteUtil.byteArrayToHexString(submitSequenceBytes)).append(",");
		buffer.append("reportType=").append(this.reportType).append(",");
		buffer.append("userNumber=").append(this.userNumber).append(",");
		buffer.append("state=").append(this.state).append(",");
		buffer.append("errorCode=").append(this.errorCode).append("]");
		return buffer.toString();
	}
}
