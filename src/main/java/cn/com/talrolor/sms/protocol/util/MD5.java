package cn.com.talrolor.sms.protocol.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * CMPP 与 SMGP 的登录鉴权码。
 */
public class MD5 {

    /**
     * CMPP AuthenticatorSource: MD5(Source_Addr + 9 bytes 0x00 + secret + timestamp).
     */
    public static byte[] md5Cmpp(String clientId, String password, String timestamp) {
        return md5(clientId, new byte[9], password, timestamp);
    }

    /**
     * SMGP AuthenticatorClient: MD5(ClientID + 7 bytes 0x00 + shared secret + timestamp).
     */
    public static byte[] md5Smgp(String clientId, String password, String timestamp) {
        return md5(clientId, new byte[7], password, timestamp);
    }

    /**
     * The timestamp is MMDDHHMMSS; callers pass String.valueOf(int), so January to September
     * arrive with 9 digits and are left-padded to 10.
     */
    private static byte[] md5(String clientId, byte[] zeros, String password, String timestamp) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(clientId.getBytes(StandardCharsets.US_ASCII));
            md.update(zeros);
            md.update((password == null ? "" : password).getBytes(StandardCharsets.US_ASCII));
            md.update(String.format("%10s", timestamp).replace(' ', '0').getBytes(StandardCharsets.US_ASCII));
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
