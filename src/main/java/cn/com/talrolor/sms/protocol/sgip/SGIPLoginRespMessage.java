/*
 * Bind_Resp message: parses and writes its single result byte and exposes it through getStatus,
 * which SGIPApi.connect checks against 0.
 */
package cn.com.talrolor.sms.protocol.sgip;

/**
 *	Bind_Resp消息
 */
public class SGIPLoginRespMessage extends SGIPBaseMessage{

	/**
	*长度:	1
	*说明:	执行结果 0:成功 1:用户名或密码错 2:IP不允许
	*/
	private byte status;

	public SGIPLoginRespMessage() {
		this.commandId = SGIPConstants.SGIP_LOGIN_RESP;
	}

	@Override
	protected void setBody(byte[] bodyBytes) throws Exception {
		// Only the result byte is read and the reserved bytes are ignored; an empty body throws
		// ArrayIndexOutOfBoundsException.
		this.status = bodyBytes[0];
	}

	/**
	 * 执行结果 1 字节 + 保留 8 字节
	 */
	@Override
	protected byte[] getBody() throws Exception {
		// The 8 reserved bytes stay zero, so the encoded message is 20 + 9 = 29 bytes.
		byte[] bodyBytes = new byte[9];
		bodyBytes[0] = this.status;
		return bodyBytes;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public String toString(){
		return "SGIPLoginRespMessage:[sequenceNumber=" + this.sequenceString() + ",status=" + this.status + "]";
	}
}
