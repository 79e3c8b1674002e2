/*
 * Holds one received short message segment and parses its user data header to find whether it is
 * part of a concatenated message. parserMsg handles the header that starts 05 00 03, with a
 * one-byte reference. parserMsgSmpp handles that header and also the one that starts 06 08 04,
 * with a two-byte reference. Both decode the text after the header according to the message format
 * code. The parsed reference, part count and part index go into num, size and index, and the
 * decoded text into msgContent.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.protocol.smpp.server.Gsm7BitCharsetProvider;
import cn.com.talrolor.sms.protocol.util.ByteUtil;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongMsgHandler implements Serializable {

    private static final long serialVersionUID = 6499824999977502387L;

    private static final Logger log = LoggerFactory.getLogger(LongMsgHandler.class);

    /**
     * Static and shared by every instance, so the GSM 7-bit charset is looked up once and not
     * serialized; it decodes format 0 content in the SMPP parser.
     */
    private static CharsetProvider charsetProvider = new Gsm7BitCharsetProvider();

    private static Charset charset = charsetProvider.charsetForName("X-Gsm7Bit");

    private String mdn;

    private String msgContent;

    /**
     * Starts at 1 so that a message without a concatenation header counts as a single part.
     */
    private int size = 1;

    private int index;

    private int num;

    private boolean isLongMsg;

    private String msgId;

    /**
     * 解析长短信头（05 00 03 参考编号 共几条 第几条），设置长短信标志、编号、条数、序号和内容
     * 
     * @param bMsgContent 短信内容字节
     * @param msgFmt 信息格式编码
     */
    public void parserMsg(byte[] bMsgContent, byte msgFmt) throws Exception {
        // A message shorter than six bytes, or one without the 05 00 03 header, leaves every field
        // as it was, so a fresh instance keeps isLongMsg false, size 1 and msgContent null.
        if (bMsgContent.length >= 6) {
            byte[] head = new byte[6];
            System.arraycopy(bMsgContent, 0, head, 0, 6);
            if (head[0] == 5 && head[1] == 0 && head[2] == 3) {
                isLongMsg = true;
                // Header bytes are read as signed Java bytes, so a reference of 0x9C is stored as
                // -100, while part counts and indexes up to 127 keep their value.
                num = head[3];
                size = head[4];
                index = head[5];
                if (bMsgContent.length > 6) {
                    byte[] end_buff = new byte[bMsgContent.length - 6];
                    System.arraycopy(bMsgContent, 6, end_buff, 0, bMsgContent.length - 6);
                    // isLongMsg, num, size and index are already set when decoding starts. A
                    // decoding exception is therefore logged and rethrown with those fields filled
                    // and msgContent unchanged.
                    try {
                        // Format 8 decodes as UCS-2 and 15 as GBK. Formats 0xF6 and 4 become a hex
                        // string of the raw bytes, 0 is ASCII, and any other code falls back to
                        // ISO-8859-1.
                        if (msgFmt == (byte) 8) {
                            msgContent = new String(end_buff, "iso-10646-ucs-2");
                        } else if (msgFmt == (byte) 15) {// GBK编码
                            msgContent = new String(end_buff, "gbk");
                        } else if (msgFmt == (byte) 0xf6) {// 信息格式编码，0xF6表示二进制编码
                            msgContent = ByteUtil.byteArrayToHexString(end_buff);
                        } else if (msgFmt == (byte) 4) {// 二进制编码
                            msgContent = ByteUtil.byteArrayToHexString(end_buff);
                        } else if (msgFmt == (byte) 0) {
                            msgContent = new String(end_buff, "ascii");
                        } else {
                            msgContent = new String(end_buff, "iso-8859-1");
                        }
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                        throw ex;
                    }
                } else {
                    // A header with no text after it gives an empty string rather than null.
                    msgContent = "";
                }
            }
        }
    }
    
    /**
     * 解析SMPP长短信头（05 00 03 或 06 08 04），设置长短信标志、编号、条数、序号和内容
     * 
     * @param bMsgContent 短信内容字节
     * @param msgFmt 信息格式编码
     * <br>例<br>
     *         06 08 04 00 9c 02 02：00 9c 为短消息的参考编号（高位字节 低位字节），即第156条长短信<br>
     *         02 共两条<br>
     *         02 第二条
     */
    public void parserMsgSmpp(byte[] bMsgContent, byte msgFmt) throws Exception {
        if (bMsgContent.length >= 6) {
            byte[] head = new byte[6];
            System.arraycopy(bMsgContent, 0, head, 0, 6);
            if (head[0] == 5 && head[1] == 0 && head[2] == 3) {
                isLongMsg = true;
                num = head[3];
                size = head[4];
                index = head[5];
                if (bMsgContent.length > 6) {
                    byte[] end_buff = new byte[bMsgContent.length - 6];
                    System.arraycopy(bMsgContent, 6, end_buff, 0, bMsgContent.length - 6);
                    try {
                        if (msgFmt == (byte) 8) {
                            msgContent = new String(end_buff, "iso-10646-ucs-2");
                        } else if (msgFmt == (byte) 15) {// GBK编码
                            msgContent = new String(end_buff, "gbk");
                        } else if (msgFmt == (byte) 0xf6) {// 信息格式编码，0xF6表示二进制编码
                            msgContent = ByteUtil.byteArrayToHexString(end_buff);
                        } else if (msgFmt == (byte) 4) {// 二进制编码
                            msgContent = ByteUtil.byteArrayToHexString(end_buff);
                        } else if (msgFmt == (byte) 0) {
                            // Format 0 here uses the GSM 7-bit charset instead of ASCII; otherwise
                            // the decoding is the same as in parserMsg.
                            msgContent = new String(end_buff, charset);
                        } else {
                            msgContent = new String(end_buff, "iso-8859-1");
                        }
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                        throw ex;
                    }
                } else {
                    msgContent = "";
                }
            } else if (head[0] == 6 && head[1] == 8 && head[2] == 4) {
                byte[] head1 = new byte[7];
                System.arraycopy(bMsgContent, 0, head1, 0, Math.min(7, bMsgContent.length));
                // Six or seven bytes give empty content, but isLongMsg, num, size and index are left
                // unchanged.
                if (bMsgContent.length > 7) {
                    isLongMsg = true;
                    byte[] numByte = new byte[]{head1[3], head1[4]};
                    num = ByteUtil.byte2int(numByte);
                    size = head1[5];// 长短信共几条
                    index = head1[6];// 长短信这是第几条
                    byte[] end_buff = new byte[bMsgContent.length - 7];
                    System.arraycopy(bMsgContent, 7, end_buff, 0, bMsgContent.length - 7);
                    
                    try {
                        if (msgFmt == (byte) 8) {
                            msgContent = new String(end_buff, "iso-10646-ucs-2");
                        } else if (msgFmt == (byte) 15) {// GBK编码
                            msgContent = new String(end_buff, "gbk");
                        } else if (msgFmt == (byte) 0xf6) {// 信息格式编码，0xF6表示二进制编码
                            msgContent = ByteUtil.byteArrayToHexString(end_buff);
                        } else if (msgFmt == (byte) 4) {// 二进制编码
                            msgContent = ByteUtil.byteArrayToHexString(end_buff);
                        } else if (msgFmt == (byte) 0) {
                            msgContent = new String(end_buff, charset);
                        } else {
                            msgContent = new String(end_buff, "iso-8859-1");
                        }
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                        throw ex;
                    }
                } else {
                    msgContent = "";
                }
            }
        }
    }

    /**
     * Decodes the bytes before the first zero byte with the named charset. A buffer with no zero
     * byte, or an unknown charset name, gives an empty string.
     */
    private String tostr(byte[] buffer, String charset) {
        try {
            int length = 0;
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] == 0) {
                    length = i;
                    break;
                }
            }
            return new String(buffer, 0, length, charset);
        } catch (Exception e) {
            return "";
        }
    }

    public String getMdn() {
        return mdn;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public boolean isLongMsg() {
        return isLongMsg;
    }

    public void setLongMsg(boolean isLongMsg) {
        this.isLongMsg = isLongMsg;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
