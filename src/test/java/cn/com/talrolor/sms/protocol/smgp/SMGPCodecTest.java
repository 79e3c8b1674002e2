/*
 * Checks SMGP encoding and decoding byte by byte, without sockets. The tests cover the submit
 * layout with two destinations and a TP_udhi TLV, skipping an unknown TLV, refusing a TLV or a
 * MsgLength that runs past the body, and keeping MsgId as 10 right-aligned bytes through a round
 * trip. assertRefused passes only if fromBytes throws.
 */
package cn.com.talrolor.sms.protocol.smgp;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

import java.util.Arrays;

import org.junit.Test;

public class SMGPCodecTest {

    @Test
    public void submitLayoutAndOptionalParameters() throws Exception {
        SMGPSubmitMessage submit = new SMGPSubmitMessage();
        submit.setSequenceNumber(3);
        submit.setMsgFmt((byte) 15);
        submit.setSrcTermId("10690001");
        submit.setDestTermIdArray(new String[] { "13900000001", "13900000002" });
        submit.setBMsgContent("短信".getBytes("GBK"));
        submit.setTpUdhi((byte) 1);
        byte[] pdu = submit.toBytes();
        // 12 header + 105 fixed + 2 x 21 numbers + 1 length + 4 content + 8 reserve + TP_udhi TLV 5
        assertEquals(177, pdu.length);
        assertEquals(177, ByteUtil.byte2int(pdu, 0));
        // The test expects MsgFmt 15 at body offset 27 and the destination count 2 at body offset
        // 104.
        assertEquals(15, pdu[12 + 27]);
        assertEquals(2, pdu[12 + 104]);

        // an unknown TLV (LinkID) after TP_udhi is skipped
        byte[] more = Arrays.copyOf(pdu, pdu.length + 6);
        // The 6 appended bytes form one TLV: 2 bytes of tag 0x0003, 2 bytes of length 2, and 2
        // value bytes.
        more[pdu.length + 1] = 0x03;
        more[pdu.length + 3] = 2;
        SMGPSubmitMessage back = new SMGPSubmitMessage();
        back.fromBytes(more);
        assertEquals(3, back.getSequenceNumber());
        assertEquals("10690001", back.getSrcTermId());
        assertArrayEquals(new String[] { "13900000001", "13900000002" }, back.getDestTermIdArray());
        assertEquals("短信", back.getMsgContent());
        assertEquals(1, back.getTpUdhi());

        // a TLV running past the body, and a MsgLength past the body, are refused
        more[pdu.length + 3] = 3;
        // The length is now 3 but only 2 value bytes remain, so decoding must fail.
        assertRefused(back, more);
        // 172 bytes drop the 5-byte TLV. The byte at 12 + 105 + 42 is MsgLength, and 200 claims
        // far more content than the remaining body holds.
        byte[] longer = Arrays.copyOf(pdu, 172);
        longer[12 + 105 + 42] = (byte) 200;
        assertRefused(back, longer);
    }

    @Test
    public void msgIdIsTenBytesRightAligned() throws Exception {
        SMGPDeliverRespMessage resp = new SMGPDeliverRespMessage();
        resp.setMsgId(ByteUtil.hexStringToByte("0091000112171951100000")); // BigInteger sign byte
        SMGPDeliverRespMessage back = new SMGPDeliverRespMessage();
        back.fromBytes(resp.toBytes());
        // 0x80000003 is the command id this response encodes and decodes with.
        assertEquals(0x80000003, back.getCommandId());
        // The leading 00 of the 11 input bytes is dropped, leaving the 10-byte id.
        assertEquals("91000112171951100000", ByteUtil.byteArrayToHexString(back.getMsgId()));

        SMGPDeliverMessage deliver = new SMGPDeliverMessage();
        deliver.setMsgId(ByteUtil.hexStringToByte("010001121719"));
        deliver.setBMsgContent(new byte[] { 0, 'h' });
        deliver.setMsgFmt((byte) 8);
        SMGPDeliverMessage d = new SMGPDeliverMessage();
        d.fromBytes(deliver.toBytes());
        // A 6-byte id is left-padded with zeros to 10 bytes.
        assertEquals("00000000010001121719", ByteUtil.byteArrayToHexString(d.getMsgId()));
        // With MsgFmt 8 the bytes {0, 'h'} decode as the one character "h".
        assertEquals("h", d.getMsgContent());
    }

    static void assertRefused(SMGPBaseMessage msg, byte[] pdu) {
        try {
            msg.fromBytes(pdu);
            fail("accepted " + ByteUtil.byteArrayToHexString(pdu));
        } catch (Exception expected) {
        }
    }
}
