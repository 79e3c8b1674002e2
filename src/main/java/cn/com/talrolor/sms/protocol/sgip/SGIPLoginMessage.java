/*
 * Models the SGIP login request and converts its 41-byte body: a login type byte, a 16-byte login
 * name, a 16-byte password and an 8-byte reserve. Strings are decoded and encoded with the
 * platform default charset.
 */
package cn.com.talrolor.sms.protocol.sgip;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

public class SGIPLoginMessage extends SGIPBaseMessage{
	
	/** 
	*长度:	1 
	*说明:	登录类型 
	*/ 
	private byte loginType;
	/** 
	*长度:	16 
	*说明:	登录名 
	*/ 
	private String loginName;
	/**
	*长度:	 16 
	*说明:	登录密码 
	*/
	private String password;
	/**
	*长度:	 8 
	*说明:	保留 
	*/
	private String reserve;
	
	public SGIPLoginMessage() {
		this.commandId = SGIPConstants.SGIP_LOGIN;
	}
	
	/**
	 * 从字节流中构造数据，不包含消息头
	 * 
	 * @param bodyBytes
	 *            字节流
	 * @throws Exception
	 */
	@Override
	protected void setBody(byte[] bodyBytes) throws Exception {
		int offset = 0;
		byte[] tmp = null;
		this.loginType = bodyBytes[0];
		offset++;
		
		tmp = new byte[16];
		System.arraycopy(bodyBytes, offset, tmp, 0, 16);
		this.loginName = new String(ByteUtil.rtrimBytes(tmp));
		offset+=16;
		
		// The 16-byte buffer from the login name is reused; every byte is overwritten, so no name
		// bytes remain in the password.
		System.arraycopy(bodyBytes, offset, tmp, 0, 16);
		this.password = new String(ByteUtil.rtrimBytes(tmp));
		offset+=16;
		
		tmp = new byte[8];
		System.arraycopy(bodyBytes, offset, tmp, 0, 8);
		this.reserve = new String(ByteUtil.rtrimBytes(tmp));
		offset+=8;
	}

	/**
	 * 获取消息体字节流，不包含消息头
	 * 
	 * @return 消息体字节流
	 * @throws Exception
	 */
	@Override
	protected byte[] getBody() throws Exception {
		// 1 + 16 + 16 + 8 = 41 bytes, matching the offsets read in setBody.
		int len = 1 + 16+16+8;
		int offset = 0;

		byte[] bodyBytes = new byte[len];
		
		bodyBytes[0] = this.loginType;
		offset++;
		
		// A null loginName or password throws NullPointerException; rfillBytes writes each value
		// into its 16-byte slot.
		ByteUtil.rfillBytes(loginName.getBytes(), 16, bodyBytes, offset);
		offset+=16;
		
		ByteUtil.rfillBytes(password.getBytes(), 16, bodyBytes, offset);
		offset+=16;
		
		// reserve is reset to empty before writing, so a value given to setReserve is never sent
		// and is gone from the object after this call.
		this.reserve="";
		ByteUtil.rfillBytes(reserve.getBytes(), 8, bodyBytes, offset);
		offset+=8;


		return bodyBytes;
	}

	public byte getLoginType() {
		return loginType;
	}

	public void setLoginType(byte loginType) {
		this.loginType = loginType;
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

	public String toString(){
		StringBuffer buffer=new StringBuffer();
		buffer.append("SGIPLoginMessage:[");
		buffer.append("sequenceNumber=").append(this.sequenceString()).append(",");
		buffer.append("loginType=").append(this.loginType).append(",");
		buffer.append("loginName=").append(this.loginName).append(",");
		// 密码不输出到日志
		buffer.append("password=").append(this.password == null ? null : "******").append(",");
		buffer.append("reserve=").append(this.reserve).append("]");
		
		return buffer.toString();
	}
	
}
