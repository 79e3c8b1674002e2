/*
 * Models the SGIP deliver message body and converts it to and from bytes. setBody and getBody use
 * one fixed layout: the user number and SP number in 21-byte slots, three single bytes, a 4-byte
 * content length, the content, then an 8-byte reserve, which is 57 bytes plus the content length.
 * Content is kept both as bytes and as text, and messageCoding chooses the charset in each
 * direction: 8 is UCS-2, 15 is GB2312 and anything else is ISO-8859-1. msgLength must match the
 * content bytes; setBMsgContent and setMsgContent keep the two in step.
 */
package cn.com.talrolor.sms.protocol.sgip;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

import java.nio.charset.Charset;

/**
 *	Deliver消息
 */
public class SGIPDeliverMessage extends SGIPBaseMessage{
	
	
	/** 
	*长度:	21 
	*/ 
	private String userNumber;
	/** 
	*长度:	21 
	*/ 
	private String sPNumber;
	/** 
	*长度:	1 
	*/ 
	private byte tP_pid;
	/** 
	*长度:	1 
	*/ 
	private byte tP_udhi;
	/**
	*长度:	 1 
	*说明:	短信息的编码格式。 
	*范围:	8：UCS2编码 
			15：按gb2312解码 
			其它：按iso-8859-1解码 
	*/
	private byte messageCoding;
	/**
	*长度:	4 
	*说明:	信息长度 
	*/
	private int msgLength;
	/**
	*说明:	信息内容 
	*/
	private byte[] bMsgContent;
	/**
	 * Text form of bMsgContent; getMsgContent returns it in preference to decoding the bytes.
	 */
	private String msgContent;
	/**
	*长度:	 8
	*说明:	保留，扩展用 
	*/
	private String reserve="";
	
	public SGIPDeliverMessage() {
		this.commandId = SGIPConstants.SGIP_DELIVER;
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
		// Offsets: user number 0 to 20, SP number 21 to 41, tP_pid 42, tP_udhi 43, messageCoding
		// 44, length 45 to 48, content from 49, and the reserve right after the content.
		int offset = 0;
		byte[] tmp = null;
		
		tmp = new byte[21];
		System.arraycopy(bodyBytes, offset, tmp, 0, 21);
		this.userNumber = new String(ByteUtil.rtrimBytes(tmp));
		offset+=21;
		
		tmp = new byte[21];
		System.arraycopy(bodyBytes, offset, tmp, 0, 21);
		this.sPNumber = new String(ByteUtil.rtrimBytes(tmp));
		offset+=21;
		
		this.tP_pid = bodyBytes[offset];
		offset++;
		
		this.tP_udhi = bodyBytes[offset];
		offset++;
		
		this.messageCoding = bodyBytes[offset];
		offset++;
		
		this.msgLength = ByteUtil.byte2int(bodyBytes, offset);
		offset+=4;

		// A zero or negative length reads no content, and the reserve then starts at offset 49. A
		// length larger than the bytes left is rejected before copying; for example, length 10
		// with 5 bytes left throws.
		if(this.msgLength>0){
			if (this.msgLength > bodyBytes.length - offset) {
				throw new Exception("invalid msgLength:" + this.msgLength
						+ ", remaining body length:" + (bodyBytes.length - offset));
			}
			tmp = new byte[this.msgLength];
			System.arraycopy(bodyBytes, offset, tmp, 0, this.msgLength);
			offset +=this.msgLength;
			
			this.bMsgContent=tmp;
			try{
				if (this.messageCoding == 8) {
					this.msgContent = new String(this.bMsgContent,
							"iso-10646-ucs-2");
					
				} else {
					if (this.messageCoding == 15) {
						this.msgContent = new String(this.bMsgContent,
								"gb2312");
						
					} else {
						this.msgContent = new String(this.bMsgContent,
								"iso-8859-1");
						
					}
				}
			}catch(Exception ex)
			{
				throw ex;
			}
		}
		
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
		// The body size is 57 plus msgLength, so msgLength 3 gives 60. The content slot is sized
		// by msgLength, not by the length of the byte array.
		int len = 21+
				  21+
				  1+
				  1+
				  1+
				  4+
				  msgLength+
				  8;
		int offset = 0;

		byte[] bodyBytes = new byte[len];
		
		// String.getBytes() here uses the platform default charset, and a null userNumber or
		// sPNumber throws NullPointerException.
		ByteUtil.rfillBytes(userNumber.getBytes(), 21, bodyBytes, offset);
		offset+=21;
		
		ByteUtil.rfillBytes(sPNumber.getBytes(), 21, bodyBytes, offset);
		offset+=21;
		
		bodyBytes[offset] = this.tP_pid;
		offset++;
		
		bodyBytes[offset] = this.tP_udhi;
		offset++;
		
		bodyBytes[offset] = this.messageCoding;
		offset++;
		
		ByteUtil.int2byte(this.msgLength, bodyBytes, offset);
		offset+=4;
		
		// When only text was set, it is encoded here with the same charset choice as in setBody
		// and kept in bMsgContent for later calls; msgLength is not changed.
		if(this.bMsgContent==null && this.msgContent!=null)
		{
			try{
				if (this.messageCoding == 8) {
					this.bMsgContent = this.msgContent
							.getBytes("iso-10646-ucs-2");
				} else {
					if (this.messageCoding == 15) {
						this.bMsgContent = this.msgContent.getBytes("gb2312");
					} else {
						this.bMsgContent = this.msgContent
								.getBytes("iso-8859-1");
					}
				}
			}catch(Exception ex)
			{
				throw ex;
			}
		}
		
		if(this.bMsgContent!=null){
			ByteUtil.rfillBytes(this.bMsgContent, this.msgLength, bodyBytes, offset);
		}
		// The offset advances by msgLength even when there is no content, leaving that many zero
		// bytes, so the reserve stays at its expected position.
		offset+=this.msgLength;
		
		ByteUtil.rfillBytes(reserve.getBytes(), 8, bodyBytes, offset);
		offset+=8;

		return bodyBytes;
	}

	public String getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	public String getsPNumber() {
		return sPNumber;
	}

	public void setsPNumber(String sPNumber) {
		this.sPNumber = sPNumber;
	}

	public byte gettP_pid() {
		return tP_pid;
	}

	public void settP_pid(byte tP_pid) {
		this.tP_pid = tP_pid;
	}

	public byte gettP_udhi() {
		return tP_udhi;
	}

	public void settP_udhi(byte tP_udhi) {
		this.tP_udhi = tP_udhi;
	}

	public byte getMessageCoding() {
		return messageCoding;
	}

	public void setMessageCoding(byte messageCoding) {
		this.messageCoding = messageCoding;
	}

	public byte[] getbMsgContent() {
		return bMsgContent;
	}

	/**
	 * Unlike setBMsgContent, this leaves msgLength as it was, so a matching setMsgLength call is
	 * needed.
	 */
	public void setbMsgContent(byte[] bMsgContent) {
		this.bMsgContent = bMsgContent;
	}

	public int getMsgLength() {
		return msgLength;
	}

	public void setMsgLength(int msgLength) {
		this.msgLength = msgLength;
	}

	public byte[] getBMsgContent() {
		return bMsgContent;
	}

	public void setBMsgContent(byte[] bMsgContent) {
		this.bMsgContent = bMsgContent;
		this.msgLength=(this.bMsgContent==null)?0:this.bMsgContent.length;
	}
	
	/**
	 * Returns null when bMsgContent is null. Otherwise it returns the stored text if there is any,
	 * else the bytes decoded by messageCoding on each call without storing the result. A decoding
	 * failure gives null instead of an exception.
	 */
	public String getMsgContent() {
		if(this.bMsgContent==null)
		{
			return null;
		}
		if(this.msgContent!=null)
		{
			return this.msgContent;
		}
		String msg=null;
		try{
			if (this.messageCoding == 8) {
				msg= new String(this.bMsgContent,"iso-10646-ucs-2");
			} else {
				if (this.messageCoding == 15) {
					msg =  new String(this.bMsgContent, "gb2312");
				} else {
					msg =  new String(this.bMsgContent, "iso-8859-1");
				}
			}
		}catch(Exception ex){
			
		}
		
		return msg;
	}

	/**
	 * Bytes follow messageCoding, as getMsgContent decodes them: 8 is UCS-2, 15 GB2312 and
	 * anything else ISO-8859-1, so set messageCoding first. msgLength is the byte count: "abc"
	 * gives 3; two Chinese characters in UCS-2 give 4.
	 */
	public void setMsgContent(String msgContent) {
		if (msgContent != null) {
			this.bMsgContent = msgContent.getBytes(Charset.forName(this.messageCoding == 8 ? "iso-10646-ucs-2"
					: this.messageCoding == 15 ? "gb2312" : "iso-8859-1"));
			this.msgContent=msgContent;
			this.msgLength = this.bMsgContent.length;
		} else {
			this.msgLength = 0;
			this.bMsgContent = null;
			this.msgContent=null;
		}
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}
	
	
	/**
	 * Shows the content through getMsgContent, so a message that has only bytes is decoded; the
	 * reserve is not printed.
	 */
	public String toString(){
		StringBuffer buffer=new StringBuffer();
		buffer.append("SGIPDeliverMessage:[");
		buffer.append("sequenceNumber=").append(this.sequenceString()).append(",");
		buffer.append("UserNumber=").append(this.userNumber).append(",");
		buffer.append("SPNumber=").append(this.sPNumber).append(",");
		buffer.append("TP_pid=").append(this.tP_pid).append(",");
		buffer.append("TP_udhi=").append(this.tP_udhi).append(",");
		buffer.append("MessageCoding=").append(this.messageCoding).append(",");
		buffer.append("MessageLength=").append(this.msgLength).append(",");
		buffer.append("msgContent=").append(this.getMsgContent());
		buffer.append("]");
		return buffer.toString();
	}
	
}
