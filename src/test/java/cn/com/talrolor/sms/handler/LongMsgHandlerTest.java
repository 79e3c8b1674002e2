/*
 * Checks how LongMsgHandler splits a received payload into its user-data header fields and decoded
 * text, and how SPLongMsgTool frames outgoing text with the signature.
 */
package cn.com.talrolor.sms.handler;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.util.SPLongMsgTool;

import java.util.Arrays;

import org.junit.Test;

public class LongMsgHandlerTest {

    @Test
    public void sixByteHeaderWithUcs2() throws Exception {
        LongMsgHandler h = new LongMsgHandler();
        // The header 05 00 03 gives reference 0x2A, 3 parts and part 2; coding 8 reads 4E2D 6587
        // as UCS-2.
        h.parserMsg(new byte[] { 5, 0, 3, 0x2A, 3, 2, 0x4E, 0x2D, 0x65, (byte) 0x87 }, (byte) 8);
        assertTrue(h.isLongMsg());
        assertEquals(0x2A, h.getNum());
        assertEquals(3, h.getSize());
        assertEquals(2, h.getIndex());
        assertEquals("中文", h.getMsgContent());
    }

    @Test
    public void sevenByteHeaderReadsTwoByteReference() throws Exception {
        LongMsgHandler h = new LongMsgHandler();
        // Header length 6 with element 08 of length 4 gives a two-byte reference, so 00 9C reads
        // as 156.
        h.parserMsgSmpp(new byte[] { 6, 8, 4, 0, (byte) 0x9C, 2, 1, 'h', 'i' }, (byte) 0);
        assertEquals(156, h.getNum());
        assertEquals(2, h.getSize());
        assertEquals(1, h.getIndex());
        assertEquals("hi", h.getMsgContent());
    }

    @Test
    public void smppGsm7BitPayload() throws Exception {
        LongMsgHandler h = new LongMsgHandler();
        // "@£Ä€ ok": @ 00, £ 01, Ä 5B, € 1B 65
        h.parserMsgSmpp(new byte[] { 5, 0, 3, 1, 2, 1, 0x00, 0x01, 0x5B, 0x1B, 0x65, 0x20, 'o', 'k' }, (byte) 0);
        assertEquals("@£Ä€ ok", h.getMsgContent());
    }

    @Test
    public void splitTextEndsWithTheSignature() throws Exception {
        byte[][] parts = SPLongMsgTool.getMsgContent("hi", "【签名】");
        assertEquals(1, parts.length);
        // The first 6 bytes are skipped as the header, and the rest decodes as UTF-16BE text
        // followed by the signature.
        assertEquals("hi【签名】", new String(Arrays.copyOfRange(parts[0], 6, parts[0].length), "UTF-16BE"));
    }

    @Test
    public void shortMessageIsNotLong() throws Exception {
        LongMsgHandler h = new LongMsgHandler();
        h.parserMsg("hello".getBytes(), (byte) 0);
        assertFalse(h.isLongMsg());
        // A payload without a header counts as a single part.
        assertEquals(1, h.getSize());
    }
}
