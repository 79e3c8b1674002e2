/*
 * Base of all FCMP messages, with a 32-byte text header: an 8-byte decimal length, an 8-byte
 * command id and a 16-byte sequence number. Header fields are written with ByteUtil.rfillBytes and
 * read back through ByteUtil.rtrimBytes. Subclasses define their body by overriding setBody and
 * getBody. fromBytes parses the header and then hands the body bytes to setBody. toBytes asks
 * getBody first so that it can set the length.
 */
package cn.com.talrolor.sms.protocol.custom;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

public class FCMPBaseMessage {
	/**
	 * 8 + 8 + 16 bytes of header.
	 */
	public static final int SZ_HEADER = 32;

	/**
	 * 长度  8 字节
	 */
	protected String commandLength;
	/**
	 * 命令字 8 字节
	 */
	protected String commandId;
	/**
	 * 流水号 16 字节
	 */
	protected String sequenceNumber;

	/**
	 * Returns false for null input, input shorter than 32 bytes, or a declared length below 32 or
	 * above the array size. Bytes past the declared length are ignored. A non-numeric length field
	 * throws NumberFormatException.
	 */
	public boolean fromBytes(byte[] bytes) throws Exception {
		if (bytes == null) {
			return false;
		}

		if (bytes.length < SZ_HEADER) {
			return false;
		}

		int offset = 0;
		byte[] tmp = new byte[8];
		System.arraycopy(bytes, offset, tmp, 0, 8);
		commandLength = new String(ByteUtil.rtrimBytes(tmp));
		offset += 8;

		tmp = new byte[8];
		System.arraycopy(bytes, offset, tmp, 0, 8);
		commandId = new String(ByteUtil.rtrimBytes(tmp));
		offset += 8;

		tmp = new byte[16];
		System.arraycopy(bytes, offset, tmp, 0, 16);
		sequenceNumber = new String(ByteUtil.rtrimBytes(tmp));
		offset += 16;

		int totalLength = Integer.valueOf(commandLength);
		if (totalLength < SZ_HEADER || totalLength > bytes.length) {
			return false;
		}

		// Example: a length field of "45" gives a 13-byte body, copied from index 32.
		byte[] bodyBytes = new byte[totalLength - SZ_HEADER];
		System.arraycopy(bytes, SZ_HEADER, bodyBytes, 0, bodyBytes.length);
		setBody(bodyBytes);
		return true;
	}

	/**
	 * Command id and sequence number must be set first. Example: a 13-byte body sets commandLength
	 * to "45" and produces a 45-byte array, with the body starting at index 32.
	 */
	public byte[] toBytes() throws Exception {
		byte[] bodyBytes = getBody();
		commandLength = "" + (SZ_HEADER + bodyBytes.length);
		byte[] bytes = new byte[Integer.valueOf(commandLength).intValue()];

		int offset = 0;
		ByteUtil.rfillBytes(commandLength.getBytes(), 8, bytes, offset);
		offset += 8;
		ByteUtil.rfillBytes(commandId.getBytes(), 8, bytes, offset);
		offset += 8;
		ByteUtil.rfillBytes(sequenceNumber.getBytes(), 16, bytes, offset);
		offset += 16;
		System.arraycopy(bodyBytes, 0, bytes, SZ_HEADER, bodyBytes.length);
		return bytes;
	}

	/**
	 * Empty default hooks, so header-only messages need no override.
	 */
	protected void setBody(byte[] bodyBytes) throws Exception {
	}

	protected byte[] getBody() throws Exception {
		return new byte[0];
	}

	/**
	 * 手机号补齐86前缀，"+86"开头的去掉加号。
	 */
	protected String plus86(String mobile) {
		// Examples: "13800000000" becomes "8613800000000" and "+8613800000000" becomes
		// "8613800000000". Null or blank input gives "", and anything already starting with "86"
		// is returned unchanged.
		if (mobile == null || mobile.trim().length() == 0) {
			return "";
		} else {
			if (mobile.startsWith("86")) {
				return mobile;
			} else if (mobile.startsWith("+86")) {
				return mobile.substring(1);
			} else {
				return "86" + mobile;
			}
		}
	}

	/**
	 * 手机号去掉86或+86前缀。
	 */
	protected String minus86(String mobile) {
		// Examples: "8613800000000" and "+8613800000000" both become "13800000000". Null or blank
		// input gives "".
		if (mobile == null || mobile.trim().length() == 0) {
			return "";
		} else {
			if (mobile.startsWith("86")) {
				return mobile.substring(2);
			} else if (mobile.startsWith("+86")) {
				return mobile.substring(3);
			} else {
				return mobile;
			}
		}
	}

	public String getCommandLength() {
		return commandLength;
	}

	public void setCommandLength(String commandLength) {
		this.commandLength = commandLength;
	}

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String toString() {
		StringBuffer rv = new StringBuffer();
		rv.append("FCMPBaseMessage").append(":[").append("sequenceNumber=")
				.append(sequenceNumber).append(",").append("commandId=")
				.append(commandId).append("]");
		return rv.toString();
	}
}
