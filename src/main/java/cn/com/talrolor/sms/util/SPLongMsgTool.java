/*
 * Splits a text into concatenated-SMS segments of at most 140 bytes. The text, optionally followed
 * by a signature, is encoded as UTF-16 big-endian without a byte-order mark. The segment count is
 * built up in the shared msgCount, combinMsgContent fills each segment with a six-byte header and
 * its slice of the payload, and realese puts msgCount back to 1 for the next call.
 */
package cn.com.talrolor.sms.util;

import java.io.UnsupportedEncodingException;

/**
 * @Desc 长短信拆分组帧工具类，140字节一条
 * 采用多余补位的方式，UCS2的短信长度和GBK编码是一致的，对于GBK编码来说，里面多了个(00)对于接收到的手机来说也是一样的
 */
public class SPLongMsgTool {

	// 6个字节头：05(头长度)00(IEI)03(信息长度)+1个字节随机数(唯一值)(SMS标识) + 1个字节分组数 + 1个字节序号。已占6个字节
	private static byte[] LONG_MESSAGE_HEADER = new byte[] { 0x05, 0x00, 0x03 };
	// 固定的偏移量
	private static int BASIC_LENGTH = LONG_MESSAGE_HEADER.length + 3;
	/**
	 * Shared between calls; only the synchronized getMsgContent methods change it, and it must be
	 * 1 when each of them starts.
	 */
	private static byte msgCount = 1;
	// 默认一条短信140个字节
	private static int MAX_MSG_LENGTH = 140;

	/**
	 * <p>
	 * 对长短信进行分组
	 * </P>
	 * 
	 * @param txt
	 * @return
	 */
	public synchronized static byte[][] getMsgContent(String txt) {
		byte[] textBytes = UCS2Encoding(txt);
		// Each segment carries 134 payload bytes (140 minus the six-byte header). For 268 bytes,
		// 267/134 = 1 gives 2 segments; for 269, 268/134 = 2 gives 3; an empty text gives -1/134 =
		// 0, so 1 segment.
		msgCount += (textBytes.length - 1) / (MAX_MSG_LENGTH - BASIC_LENGTH);
		byte[][] msgContent = new byte[msgCount][MAX_MSG_LENGTH];
		msgContent = combinMsgContent(msgContent, textBytes);
		realese();
		return msgContent;
	}

	public synchronized static byte[][] getMsgContent(String txt, String sign) {
		byte[] textBytes = UCS2Encoding(txt);

		byte[] signBytes = UCS2Encoding(sign);
		byte[] newTextBytes = new byte[textBytes.length + signBytes.length];
		System.arraycopy(textBytes, 0, newTextBytes, 0, textBytes.length);
		System.arraycopy(signBytes, 0, newTextBytes, textBytes.length, signBytes.length);

		msgCount += (newTextBytes.length - 1)
				/ (MAX_MSG_LENGTH - BASIC_LENGTH);
		byte[][] msgContent = new byte[msgCount][MAX_MSG_LENGTH];
		msgContent = combinMsgContent(msgContent, newTextBytes);
		realese();
		return msgContent;
	}

	/**
	 * <p>
	 * 对每个分组进行组帧
	 * </p>
	 * 
	 * @param msgContent
	 * @param text
	 * @return
	 */
	public static byte[][] combinMsgContent(byte[][] msgContent, byte[] text) {
		int splitLength = MAX_MSG_LENGTH - BASIC_LENGTH;
		int allLength = text.length;
		byte[] msgId = new byte[1];
		// One random value from 0 to 254 is shared by every segment of this message so the
		// receiver can group them.
		msgId[0] = (byte) (Math.random() * 255); // 信息标识
		for (int i = 0; i < msgContent.length; i++) {
			int begin = i * splitLength;
			int lang = 0;
			// 判断是否要减位
			if (begin + splitLength > allLength) { // 长度不够且需求补位的
				lang = allLength - begin; // 计算新的长度
				msgContent[i] = new byte[lang + BASIC_LENGTH];
			} else {
				lang = splitLength;// 不需要补位则就是最大长度
			}
			// 组帧
			// 短信头
			System.arraycopy(LONG_MESSAGE_HEADER, 0, msgContent[i], 0,
					LONG_MESSAGE_HEADER.length);
			// 短信信息标识
			System.arraycopy(msgId, 0, msgContent[i],
					LONG_MESSAGE_HEADER.length, 1);
			// 短信分组数量
			System.arraycopy(SpvMessageUtility.intToBytes(msgContent.length, 1),
					0, msgContent[i], LONG_MESSAGE_HEADER.length + 1, 1);
			// 短信分组序号
			System.arraycopy(SpvMessageUtility.intToBytes(i + 1, 1), 0,
					msgContent[i], LONG_MESSAGE_HEADER.length + 2, 1);
			// 短信数据
			System.arraycopy(text, begin, msgContent[i],
					LONG_MESSAGE_HEADER.length + 3, lang);
		}
		return msgContent;
	}

	/**
	 * <p>
	 * 将string转换成GBK编码的byte[]
	 * </p>
	 * 
	 * @Title: GBKEncoding
	 * @param s
	 * @return
	 */
	private static byte[] GBKEncoding(String s) {
		if (null != s) {
			try {
				return s.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * <p>
	 * 将string转换成UCS2编码的byte[]
	 * </p>
	 * 
	 * @Title: UCS2Encoding
	 * @param s
	 * @return
	 */
	public static byte[] UCS2Encoding(String s) {
		if (null != s) {
			try {
				return s.getBytes("UnicodeBigUnmarked");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			return null;
		}
		return null;
	}

	private static void realese() {
		msgCount = 1;

	}

	/**
	 * Applies the same formula to a local counter, with no signature and without touching
	 * msgCount.
	 */
	public static int getMsgCount(String txt) {
		byte[] textBytes = UCS2Encoding(txt);
		int msgCount = 1;
		msgCount += (textBytes.length - 1) / (MAX_MSG_LENGTH - BASIC_LENGTH);
		return msgCount;
	}

	public static void main(String[] str) {
		String tt = "信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A12345678";
		byte[][] conArr = SPLongMsgTool.getMsgContent(tt);
		System.out.println(conArr.length);
	}
}
