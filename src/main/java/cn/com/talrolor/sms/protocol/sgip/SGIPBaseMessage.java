/*
 * Base of the SGIP message classes. fromBytes splits a received PDU into header fields and hands
 * the rest to setBody. toBytes asks getBody for the body and writes a freshly computed header in
 * front of it. Subclasses set commandId in their constructor and override the two body hooks; the
 * base hooks read nothing and produce an empty body.
 */
package cn.com.talrolor.sms.protocol.sgip;

import cn.com.talrolor.sms.protocol.BaseMessage;
import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * SGIP消息头：消息长度(4) + 命令字(4) + 序列号(12，节点编号4 + 时间4 + 计数4)，共20字节。
 * 子类通过 setBody/getBody 处理消息体；未知命令字直接用本类。
 */
public class SGIPBaseMessage extends BaseMessage {
	public static final int SZ_HEADER = 20;

	protected int commandId;
	/**
	 * 序列号 12 字节
	 */
	private byte[] sequenceBytes = new byte[12];

	/**
	 * 从整个消息（含消息头）构造，消息体交给子类的 setBody
	 */
	public void fromBytes(byte[] bytes) throws Exception {
		// The length field at offset 0 is not read; the body length comes from the array length.
		// Input shorter than 20 bytes gives a negative array size and throws.
		commandId = ByteUtil.byte2int(bytes, 4);
		System.arraycopy(bytes, 8, sequenceBytes, 0, 12);
		byte[] body = new byte[bytes.length - SZ_HEADER];
		System.arraycopy(bytes, SZ_HEADER, body, 0, body.length);
		setBody(body);
	}

	/**
	 * 整个消息（含消息头）的字节流
	 */
	public byte[] toBytes() throws Exception {
		byte[] body = getBody();
		byte[] bytes = new byte[SZ_HEADER + body.length];
		// The length is recomputed, never stored: an empty body gives 20, and a 44-byte Report
		// body gives 64.
		ByteUtil.int2byte(bytes.length, bytes, 0);
		ByteUtil.int2byte(commandId, bytes, 4);
		ByteUtil.rfillBytes(sequenceBytes, 12, bytes, 8);
		System.arraycopy(body, 0, bytes, SZ_HEADER, body.length);
		return bytes;
	}

	protected void setBody(byte[] bodyBytes) throws Exception {
	}

	protected byte[] getBody() throws Exception {
		return new byte[0];
	}

	public int getCommandId() {
		return commandId;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller alter this message.
	 */
	public byte[] getSequenceBytes() {
		return sequenceBytes;
	}

	public void setSequenceBytes(byte[] sequenceBytes) {
		// Keeps the given array by reference; toBytes copies it into bytes 8 to 19.
		this.sequenceBytes = sequenceBytes;
	}

	/**
	 * 序列号的十六进制串（大写），即提交时记录的 sn
	 */
	public String sequenceString() {
		return ByteUtil.byteArrayToHexString(sequenceBytes);
	}

	public String toString() {
		return "SGIPBaseMessage:[commandId=" + Integer.toHexString(commandId) + ",sequenceNumber=" + sequenceString() + "]";
	}
}
