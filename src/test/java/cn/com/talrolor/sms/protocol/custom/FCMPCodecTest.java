/*
 * Round-trips FCMP submits through toBytes and FCMPConstants.fromBytes, once with two
 * comma-separated numbers and Chinese content and once with no content set at all.
 */
package cn.com.talrolor.sms.protocol.custom;

import static org.junit.Assert.*;

import org.junit.Test;

public class FCMPCodecTest {

    @Test
    public void submitRoundTripsWithSeveralNumbersOrNoContent() throws Exception {
        FCMPSubmitMessage s = new FCMPSubmitMessage();
        s.setSequenceNumber("S1");
        s.setUserCount("2");
        // The numbers travel as one comma-separated string, whose count matches the user count of
        // 2.
        s.setUserNumber("13800138000,13900139000");
        s.setMessageCoding("2");
        s.setMessageContent("两个号码");
        FCMPSubmitMessage back = (FCMPSubmitMessage) FCMPConstants.fromBytes(s.toBytes());
        assertEquals("13800138000,13900139000", back.getUserNumber());
        assertEquals("两个号码", back.getMessageContent());

        FCMPSubmitMessage empty = new FCMPSubmitMessage();
        empty.setSequenceNumber("S2");
        empty.setUserCount("1");
        empty.setUserNumber("13800138000");
        empty.setMessageCoding("0");
        // With no content set, decoding gives a message length of "0" and a null content, not an
        // empty string.
        back = (FCMPSubmitMessage) FCMPConstants.fromBytes(empty.toBytes());
        assertEquals("13800138000", back.getUserNumber());
        assertEquals("0", back.getMessageLength());
        assertNull(back.getMessageContent());
    }
}
