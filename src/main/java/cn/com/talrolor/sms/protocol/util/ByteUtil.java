package cn.com.talrolor.sms.protocol.util;

/**
 * 字节与数值、十六进制字符串之间的转换，均为大端序。
 */
public class ByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Reads 4 bytes big-endian at offset.
     */
    public static int byte2int(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    /**
     * Reads the whole array as an unsigned big-endian number, e.g. 00 9C gives 156.
     */
    public static int byte2int(byte[] b) {
        int v = 0;
        for (byte x : b) {
            v = (v << 8) | (x & 0xff);
        }
        return v;
    }

    public static byte[] int2byte(int v) {
        byte[] b = new byte[4];
        int2byte(v, b, 0);
        return b;
    }

    public static void int2byte(int v, byte[] dest, int offset) {
        dest[offset] = (byte) (v >>> 24);
        dest[offset + 1] = (byte) (v >>> 16);
        dest[offset + 2] = (byte) (v >>> 8);
        dest[offset + 3] = (byte) v;
    }

    public static byte[] long2byte(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        return b;
    }

    /**
     * Upper-case hex, two characters a byte.
     */
    public static String byteArrayToHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(HEX[(x >> 4) & 0x0f]).append(HEX[x & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Either letter case; an odd length reads as if a leading 0 stood before it.
     */
    public static byte[] hexStringToByte(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    /**
     * Copies src into dest[offset, offset+len), truncating a longer src and padding a shorter one
     * with 0x00.
     */
    public static void rfillBytes(byte[] src, int len, byte[] dest, int offset) {
        int n = Math.min(src.length, len);
        System.arraycopy(src, 0, dest, offset, n);
        for (int i = n; i < len; i++) {
            dest[offset + i] = 0;
        }
    }

    /**
     * Strips trailing 0x00 and spaces.
     */
    public static byte[] rtrimBytes(byte[] b) {
        int end = b.length;
        while (end > 0 && (b[end - 1] == 0 || b[end - 1] == ' ')) {
            end--;
        }
        byte[] r = new byte[end];
        System.arraycopy(b, 0, r, 0, end);
        return r;
    }
}
