/*
 * Formats bytes for packet logs as upper-case hex pairs joined by single spaces; an empty array
 * gives an empty string.
 */
package cn.com.talrolor.sms.protocol.util;

/**
 * 报文日志输出。
 */
public class Entity {

    /**
     * Hex bytes separated by spaces, e.g. "00 00 00 0C".
     */
    public static String getByteString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // No space goes before the first byte, so the result neither starts nor ends with one.
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(ByteUtil.byteArrayToHexString(new byte[] { b[i] }));
        }
        return sb.toString();
    }
}
