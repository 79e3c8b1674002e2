/*
 * Login request sent from client to server, with a fixed 46-byte body: a 6-byte spCode, 16-byte
 * loginName, 16-byte password and 8-byte reserve, for a 78-byte packet. setBody strips surrounding
 * whitespace from the first three fields but not from the reserve. getBody always sends an empty
 * reserve and overwrites the reserve field while doing so.
 */
package cn.com.talrolor.sms.protocol.custom;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * FCMP登入信息：客户端向服务端发送登入信息。
 */
public class FCMPLoginMessage extends FCMPBaseMessage {

	/**
	 * SP代码/用户名                 6 
	 */
	private String spCode;
	/**
	 * 登入名                                  16
	 */
	private String loginName;
	/**
	 * 密码                                       16
	 */
	private String password;
	/**
	 * 保留位            8
	 */
	private String reserve;

	public FCMPLoginMessage() {
		commandId = FCMPConstants.BIND;
	}

	/**
	 * 定长部分的长度
	 */
	private static int SZ_FIXED = 6 + 16 + 16 + 8;

	/**
	 * A body shorter than 46 bytes throws ArrayIndexOutOfBoundsException. trim() removes leading
	 * spaces as well as trailing ones, so " ab" is read as "ab".
	 */
	protected void setBody(byte[] bodyBytes) throws Exception {
		int offset = 0;
		byte[] tmp = null;

		tmp = new byte[6];
		System.arraycopy(bodyBytes, offset, tmp, 0, 6);
		spCode = new String(ByteUtil.rtrimBytes(tmp)).trim();
		offset += 6;

		tmp = new byte[16];
		System.arraycopy(bodyBytes, offset, tmp, 0, 16);
		loginName = new String(ByteUtil.rtrimBytes(tmp)).trim();
		offset += 16;

		// Reuses the 16-byte loginName buffer; this copy overwrites all 16 bytes, so nothing from
		// loginName carries over into password.
		System.arraycopy(bodyBytes, offset, tmp, 0, 16);
		password = new String(ByteUtil.rtrimBytes(tmp)).trim();
		offset += 16;

		tmp = new byte[8];
		System.arraycopy(bodyBytes, offset, tmp, 0, 8);
		reserve = new String(ByteUtil.rtrimBytes(tmp));
		offset += 8;
	}

	/**
	 * spCode, loginName and password must be non-null. A value shorter than its slot is padded by
	 * rfillBytes; for example, a 4-byte spCode still occupies bytes 0 to 5.
	 */
	protected byte[] getBody() throws Exception {
		int len = SZ_FIXED;
		int offset = 0;
		byte[] bodyBytes = new byte[len];
		ByteUtil.rfillBytes(spCode.getBytes(), 6, bodyBytes, offset);
		offset += 6;
		ByteUtil.rfillBytes(loginName.getBytes(), 16, bodyBytes, offset);
		offset += 16;
		ByteUtil.rfillBytes(password.getBytes(), 16, bodyBytes, offset);
		offset += 16;
		reserve = "";
		ByteUtil.rfillBytes(reserve.getBytes(), 8, bodyBytes, offset);
		offset += 8;
		return bodyBytes;
	}

	public String getSpCode() {
		return spCode;
	}

	public void setSpCode(String spCode) {
		this.spCode = spCode;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	public String toString() {
		StringBuffer rv = new StringBuffer();
		rv.append("FCMPLoginMessage").append(":[").append("sequenceNumber=").append(sequenceNumber).append(",");
		rv.append("spCode=").append(spCode).append(",");
		rv.append("loginName=").append(loginName).append(",");
		rv.append("password=").append(password).append(",");
		rv.append("reserve=").append(reserve).append("]");
		return rv.toString();
	}
}
