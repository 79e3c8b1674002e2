/*
 * Packs a CMPP message id into one long and unpacks it again. next takes the current clock fields
 * and an 8-bit count from a shared AtomicInteger, then messageIdSetting ORs every field into
 * place; parse reverses this by shifting and masking the same bit positions. getHexMessageId
 * prints the long as 16 lowercase hex digits, which parse(String) reads back to the same value.
 */
package cn.com.talrolor.sms.util;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class CmppMessageId {
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	/**
	 * Shared by all instances; getAndIncrement gives each new id its own count, of which only the
	 * low 8 bits are kept.
	 */
	private static AtomicInteger atomic = new AtomicInteger(0);
	
	// 位布局(高位到低位): 月(4) | 日(5) | 时(5) | 分(6) | 秒(6) | 网关代码(22) | 序列号(16, 仅用低8位)
	private long messageId;
	
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;
	private int gateway;
	private int sequence;
	
	/**
	 * Used only by parse, which sets every field itself.
	 */
	private CmppMessageId() {
		
	}
	
	private CmppMessageId(int gateway) {
		this.gateway = gateway;
		// The mask keeps 0 to 255 even after the counter wraps past Integer.MAX_VALUE into
		// negative numbers; every 256 ids the same sequence value comes back.
		this.sequence = atomic.getAndIncrement() & 0xFF;
		timeSetting();
		// Must follow timeSetting, since it reads the time fields; messageId starts at 0, so the
		// ORs build it from scratch.
		messageIdSetting();
	}
	
	public static CmppMessageId next(int gateway) {
		return new CmppMessageId(gateway);
	}
	
	public static CmppMessageId parse(long messageId) {
		CmppMessageId cmppMessageId = new CmppMessageId();
		cmppMessageId.messageId = messageId;
		cmppMessageId.month = (int)(messageId >>> 60 & 0xF);
		cmppMessageId.day = (int)(messageId >>> 55 & 0x1F);
		cmppMessageId.hour = (int)(messageId >>> 50 & 0x1F);
		cmppMessageId.minute = (int)(messageId >>> 44 & 0x3F);
		cmppMessageId.second = (int)(messageId >>> 38 & 0x3F);
		cmppMessageId.gateway = (int)(messageId >>> 16 & 0x3FFFFF);
		// Reads only the low 8 bits, matching what messageIdSetting writes.
		cmppMessageId.sequence = (int)(messageId & 0xFF);
		return cmppMessageId;
	}
	
	public static CmppMessageId parse(String hexMessageId) {
		// For months 8 to 12 the top bit is set, e.g. month 12 gives a leading "c"; longValue
		// keeps the low 64 bits, so such a string returns the same negative long.
		BigInteger bigInteger = new BigInteger(hexMessageId, 16);
		return parse(bigInteger.longValue());
	}
	
	private void timeSetting() {
		Calendar current = Calendar.getInstance();
		this.month = current.get(Calendar.MONTH)+1;
		this.day = current.get(Calendar.DATE);
		this.hour = current.get(Calendar.HOUR_OF_DAY);
		this.minute = current.get(Calendar.MINUTE);
		this.second = current.get(Calendar.SECOND);
	}
	
	private void messageIdSetting() {
		messageId |= ((long)month) << 60;
		messageId |= ((long)day) << 55;
		messageId |= ((long)hour) << 50;
		messageId |= ((long)minute) << 44;
		messageId |= ((long)second) << 38;
		// gateway is shifted unmasked, so it must lie in 0 to 4194303 (22 bits) to leave the
		// second field untouched.
		messageId |= ((long)gateway) << 16;
		messageId |= (sequence & 0xFFL);
	}
	
	public String getHexMessageId() {
		char[] chs = new char[16];
		// Each character is one 4-bit group from the top down, so leading zero groups still print
		// and the result always has 16 characters.
		chs[0] = HEX[(int)(messageId >>> 60 & 0xF)];
		chs[1] = HEX[(int)(messageId >>> 56 & 0xF)];
		chs[2] = HEX[(int)(messageId >>> 52 & 0xF)];
		chs[3] = HEX[(int)(messageId >>> 48 & 0xF)];
		chs[4] = HEX[(int)(messageId >>> 44 & 0xF)];
		chs[5] = HEX[(int)(messageId >>> 40 & 0xF)];
		chs[6] = HEX[(int)(messageId >>> 36 & 0xF)];
		chs[7] = HEX[(int)(messageId >>> 32 & 0xF)];
		chs[8] = HEX[(int)(messageId >>> 28 & 0xF)];
		chs[9] = HEX[(int)(messageId >>> 24 & 0xF)];
		chs[10] = HEX[(int)(messageId >>> 20 & 0xF)];
		chs[11] = HEX[(int)(messageId >>> 16 & 0xF)];
		chs[12] = HEX[(int)(messageId >>> 12 & 0xF)];
		chs[13] = HEX[(int)(messageId >>> 8 & 0xF)];
		chs[14] = HEX[(int)(messageId >>> 4 & 0xF)];
		chs[15] = HEX[(int)(messageId & 0x0F)];
		return new String(chs);
	}
	
	/**
	 * @return the messageId
	 */
	public long getMessageId() {
		return messageId;
	}

	/**
	 * @return the month
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * @return the day
	 */
	public int getDay() {
		return day;
	}

	/**
	 * @return the hour
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * @return the minute
	 */
	public int getMinute() {
		return minute;
	}

	/**
	 * @return the second
	 */
	public int getSecond() {
		return second;
	}

	/**
	 * @return the gateway
	 */
	public int getGateway() {
		return gateway;
	}

	/**
	 * @return the sequence
	 */
	public int getSequence() {
		return sequence;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + day;
		result = prime * result + gateway;
		result = prime * result + hour;
		result = prime * result + (int) (messageId ^ (messageId >>> 32));
		result = prime * result + minute;
		result = prime * result + month;
		result = prime * result + second;
		result = prime * result + sequence;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CmppMessageId other = (CmppMessageId) obj;
		if (day != other.day)
			return false;
		if (gateway != other.gateway)
			return false;
		if (hour != other.hour)
			return false;
		if (messageId != other.messageId)
			return false;
		if (minute != other.minute)
			return false;
		if (month != other.month)
			return false;
		if (second != other.second)
			return false;
		if (sequence != other.sequence)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MessageId: " + getHexMessageId() + ", month: " + month + ", day: " + day + ", hour: " + hour + ", minute: " + minute + ", second: " + second + ", gateway: " + gateway + ", sequence: " + sequence;
	}
}
