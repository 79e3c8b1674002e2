package cn.com.talrolor.sms.util;

/**
 * 长短信组帧用的数值转换。
 */
public class SpvMessageUtility {

    /**
     * The low len bytes of value, big-endian.
     */
    public static byte[] intToBytes(int value, int len) {
        byte[] b = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            b[i] = (byte) value;
            value >>>= 8;
        }
        return b;
    }
}
