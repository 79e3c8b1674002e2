/*
 * Models the SGIP report response, whose body carries one result byte.
 */
package cn.com.talrolor.sms.protocol.sgip;

/**
 *	ReportResp消息
 */
public class SGIPReportRespMessage extends SGIPBaseMessage{
	
	
	/**
	*长度:	1 
	*说明:	执行结果 
	*/
	private byte result;
	
	
	public SGIPReportRespMessage() {
		this.commandId = SGIPConstants.SGIP_REPORT_RESP;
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
		// Reads only the first body byte; any further bytes are ignored.
		int offset = 0;
		this.result = bodyBytes[offset];
		offset++;	
	}

	
	/**
	 * 获取消息体字节流，不包含消息头
	 * 
	 * @return 消息体字节流
	 * @throws Exception
	 */

	@Override
	protected byte[] getBody() throws Exception {
		// Returns a 9-byte body with the result first; the other eight bytes stay zero.
		int len = 9;
		int offset = 0;

		byte[] bodyBytes = new byte[len];
		
		bodyBytes[offset] = this.result;
		offset++;

		return bodyBytes;
	}

	
	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	public String toString(){
		StringBuffer buffer=new StringBuffer();
		buffer.append("SGIPReportRespMessage:[");
		buffer.append("sequenceNumber=").append(this.sequenceString()).append(",");
		buffer.append("result=").append(this.result).append(",");
		buffer.append("]");
		return buffer.toString();
	}
}
