/*
 * Checks the SMPP PDU codec: messages filled through setters are encoded by toBytes and decoded
 * again by SMPPConstants.fromBytes, which picks the message class from the command_id in the
 * header. The cases cover an sm_length above 127, text decoding chosen by data_coding, the
 * fallback for command ids with no class of their own, and rejection of a body shorter than the
 * sm_length it declares.
 */
package cn.com.talrolor.sms.protocol.smpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

import java.util.Arrays;

import org.junit.Test;

public class SMPPCodecTest {

    @Test
    public void shortMessageRoundTripsWithUnsignedLength() throws Exception {
        // 200 bytes is above 127, so the one-byte sm_length only round-trips if it is read as
        // unsigned; a signed read would give -56.
        byte[] sm = new byte[200];
        Arrays.fill(sm, (byte) 0x41);
        // A leading zero byte must survive as content, so short_message is not treated as a
        // NUL-terminated string.
        sm[0] = 0;
        SMPPDeliverMessage out = new SMPPDeliverMessage();
        // A sequence number near the top of the positive int range checks that all four header
        // bytes are carried.
        out.setSequenceNumber(0x7ffffff0);
        out.setSourceAddr("8613012345678");
        out.setDestinationAddr("10690001");
        out.setEsmClass((byte) 4);
        out.setDataCoding((byte) 0xf6);
        out.setbMsgContent(sm);
        byte[] bytes = out.toBytes();
        // The command_length at offset 0 must equal the full encoded size.
        assertEquals(bytes.length, ByteUtil.byte2int(bytes, 0));
        // 16 header bytes, then the deliver_sm body: empty service_type (1), source ton/npi (2),
        // 13 digits plus NUL (14), destination ton/npi (2), 8 digits plus NUL (9),
        // esm_class/protocol_id/priority (3), two empty time strings (1 + 1), four one-byte fields
        // (4), sm_length (1) and 200 content bytes.
        assertEquals(16 + 1 + 2 + 14 + 2 + 9 + 3 + 1 + 1 + 4 + 1 + 200, bytes.length);

        SMPPBaseMessage in = SMPPConstants.fromBytes(bytes);
        assertTrue(in instanceof SMPPDeliverMessage);
        SMPPDeliverMessage deliver = (SMPPDeliverMessage) in;
        assertEquals(0x7ffffff0, deliver.getSequenceNumber());
        assertEquals("8613012345678", deliver.getSourceAddr());
        assertEquals("10690001", deliver.getDestinationAddr());
        assertEquals(4, deliver.getEsmClass());
        assertArrayEquals(sm, deliver.getbMsgContent());
        // With this data_coding the text form is expected to open with the first two bytes, 0x00
        // and 0x41, as hex digits.
        assertTrue(deliver.getMsgContent().startsWith("0041"));

        // Only the command_id at offset 4 is rewritten; fromBytes must then yield a submit message
        // from the same body bytes.
        ByteUtil.int2byte(SMPPConstants.SMPP_SUBMIT, bytes, 4);
        assertTrue(SMPPConstants.fromBytes(bytes) instanceof SMPPSubmitMessage);
    }

    @Test
    public void decodesByDataCoding() throws Exception {
        SMPPSubmitMessage msg = new SMPPSubmitMessage();
        // With data_coding left at its default, five bytes are expected to give four characters,
        // so one two-byte sequence stands for a single character.
        msg.setbMsgContent(new byte[] { 0x00, 0x02, 0x1b, 0x65, 0x11 });
        assertEquals("@$€_", msg.getMsgContent());
        msg.setDataCoding((byte) 8);
        msg.setbMsgContent("短信".getBytes("UTF-16BE"));
        assertEquals("短信", msg.getMsgContent());
        msg.setDataCoding((byte) 15);
        msg.setbMsgContent("短信".getBytes("GBK"));
        assertEquals("短信", msg.getMsgContent());
    }

    @Test
    public void bindReceiverIsNotTransmitterAndUnknownIdsStayPlain() throws Exception {
        SMPPBindReceiver bind = new SMPPBindReceiver();
        bind.setSystemId("test01");
        bind.setPassword("secret");
        bind.setSequenceNumber(3);
        SMPPBaseMessage in = SMPPConstants.fromBytes(bind.toBytes());
        assertFalse(in instanceof SMPPBindTransmitter);
        assertEquals("test01", ((SMPPBindReceiver) in).getSystemId());
        assertEquals("secret", ((SMPPBindReceiver) in).getPassword());

        // An enquire_link PDU is reused as a header, with its command_id replaced by one the codec
        // is expected not to map, and its sequence_number set at offset 12.
        byte[] bytes = new SMPPActiveTestMessage().toBytes();
        ByteUtil.int2byte(0x103, bytes, 4);
        ByteUtil.int2byte(5, bytes, 12);
        in = SMPPConstants.fromBytes(bytes);
        // An unmapped id decodes to the plain base class, reported as SMPP_NACK, with the sequence
        // number kept.
        assertEquals(SMPPBaseMessage.class, in.getClass());
        assertEquals(SMPPConstants.SMPP_NACK, in.getCommandId());
        assertEquals(5, in.getSequenceNumber());
    }

    @Test
    public void truncatedSubmitIsRejected() throws Exception {
        SMPPSubmitMessage msg = new SMPPSubmitMessage();
        msg.setbMsgContent(new byte[] { 1, 2, 3 });
        byte[] bytes = msg.toBytes();
        // Dropping the last byte and rewriting command_length keeps the header consistent; only
        // sm_length (3) now exceeds the 2 content bytes left, and fromBytes must throw.
        byte[] cut = Arrays.copyOf(bytes, bytes.length - 1);
        ByteUtil.int2byte(cut.length, cut, 0);
        try {
            SMPPConstants.fromBytes(cut);
            fail("truncated short_message accepted");
        } catch (Exception expected) {
        }
    }
}
