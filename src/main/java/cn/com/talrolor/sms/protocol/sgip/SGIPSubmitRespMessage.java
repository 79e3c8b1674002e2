/*
 * Models the SGIP submit response: a 9-byte body of one result byte followed by an 8-byte reserve,
 * parsed by setBody and built by getBody in that order.
 */
package cn.com.talrolor.sms.protocol.sgip;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * SubmitResp消息
 */
public class SGIPSubmitRespMessage extends SGIPBaseMessage{
	
	
	/**
	*长度:	1 
	*说明:	执行结果 
	*/
	private byte result;
	/**
	*长度:	 8
	*说明:	保留，扩展用 
	 */
	private String reserve="";
	
	
	public SGIPSubmitRespMessage() {
		this.commandId = SGIPConstants.SGIP_SUBMIT_RESP;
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
		
		this.result = bodyBytes[offset];
		offset++;
		
		tmp = new byte[8];
		// Bytes 1 to 8 become the reserve after rtrimBytes, decoded with the platform default
		// charset.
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
		int len = 9;
		int offset = 0;

		byte[] bodyBytes = new byte[len];
		
		bodyBytes[offset] = this.result;
		offset++;
		ByteUtil.rfillBytes(reserve.getBytes(), 8, bodyBytes, offset);
		offset+=8;

		return bodyBytes;
	}

	
	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	/**
	 * The reserve is not included in the text.
	 */
	public String toString(){
		StringBuffer buffer=new StringBuffer();
		buffer.append("SGIPSubmitRespMessage:[");
		buffer.append("sequenceNumber=").append(this.sequenceString()).append(",");
		buffer.append("result=").append(this.result).append("]");
		return buffer.toString();
	}
}
