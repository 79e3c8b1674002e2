/*
 * Encodes CMPP 2.0 and 3.0 PDUs, checks their byte length against per-version field sizes and
 * decodes them again through CMPPConstants.fromBytes to check that the fields come back. Submit,
 * status-report Deliver, Connect_Resp, Submit_Resp, Deliver_Resp and Active_Test_Resp are covered.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.protocol.cmpp30.*;

import org.junit.Test;

/**
 * PDU sizes and field places of the CMPP 2.0 and 3.0 specifications.
 */
public class CMPPCodecTest {

    /**
     * Encodes, checks the exact frame length and decodes with the given version, because fromBytes
     * needs the version to pick the 2.0 or 3.0 class for the same command.
     */
    static CMPPBaseMessage roundTrip(CMPPBaseMessage m, int version, int length) throws Exception {
        byte[] b = m.toBytes();
        assertEquals(length, b.length);
        return CMPPConstants.fromBytes(b, version);
    }

    @Test
    public void sizesAndFieldsPerVersion() throws Exception {
        // The same steps run once per protocol version, and the ternaries pick the version's class
        // and size.
        for (int v : new int[] { 0x20, 0x30 }) {
            CMPPSubmitBase s = v == 0x30 ? new CMPPSubmitMessage30() : new CMPPSubmitMessage();
            s.setDestTermIdArray(new String[] { "13900000001", "13900000002" });
            s.setSrcId("1069000123");
            s.setMsgFmt((byte) 15);
            s.setBMsgContent("短信".getBytes("GBK"));
            // The expected length is the 12-byte header plus the body sizes for the version, and
            // the last term is the 4 GBK bytes of the two Chinese characters.
            CMPPSubmitBase s2 = (CMPPSubmitBase) roundTrip(s, v, v == 0x30 ? 12 + 183 + 32 + 4 : 12 + 147 + 21 + 4);
            assertEquals("13900000002", s2.getDestTermIdArray()[1]);
            assertEquals("1069000123", s2.getSrcId());
            assertEquals("短信", s2.getMsgContent());

            CMPPDeliverBase d = v == 0x30 ? new CMPPDeliverMessage30() : new CMPPDeliverMessage();
            CMPPReportData r = v == 0x30 ? new CMPPReportData30() : new CMPPReportData();
            r.setStat("DELIVRD");
            r.setDestTermId("13900000001");
            d.setBMsgContent(r.toBytes());
            d.setSrcTermId("13900000001");
            d.setIsReport((byte) 1);
            // The report body set as content is 60 bytes in 2.0 and 71 in 3.0, and that size makes
            // up the last term of each sum.
            int len = v == 0x30 ? 12 + 44 + 32 + 21 + 71 : 12 + 44 + 21 + 8 + 60;
            CMPPDeliverBase d2 = (CMPPDeliverBase) roundTrip(d, v, len);
            assertEquals("13900000001", d2.getSrcTermId());
            assertEquals(1, d2.getIsReport());
            assertEquals(v == 0x30 ? 71 : 60, d2.getBMsgContent().length);

            CMPPLoginRespBase l = v == 0x30 ? new CMPPLoginRespMessage30() : new CMPPLoginRespMessage();
            // A response built with no fields set still has its full fixed size: 30 or 33 bytes
            // for Connect_Resp and 21 or 24 for Submit_Resp.
            assertEquals(v == 0x30 ? 33 : 30, l.toBytes().length);
            CMPPMsgIdRespBase sr = v == 0x30 ? new CMPPSubmitRespMessage30() : new CMPPSubmitRespMessage();
            assertEquals(v == 0x30 ? 24 : 21, sr.toBytes().length);
        }
        // Active_Test_Resp has a single layout, so it is checked once, outside the version loop.
        assertEquals(13, new CMPPActiveTestRespMessage().toBytes().length);
    }

    @Test
    public void deliverRespIdAndStatus() throws Exception {
        CMPPDeliverRespMessage30 r = new CMPPDeliverRespMessage30();
        r.setMsgId(new byte[] { 0x0a, (byte) 0xbc, 0, 1, 2, 3, 4, (byte) 0xff });
        r.setStatus(9);
        // The 3.0 Deliver_Resp takes an int status and the 2.0 one a byte, so with the same 8-byte
        // Msg_Id the frames are 24 and 21 bytes long.
        CMPPDeliverRespMessage30 back = (CMPPDeliverRespMessage30) roundTrip(r, 0x30, 24);
        // msgIdString prints each of the 8 Msg_Id bytes as two upper-case hex digits, in order:
        // 0a,bc,00,01,02,03,04,ff gives "0ABC0001020304FF".
        assertEquals("0ABC0001020304FF", back.msgIdString());
        assertEquals(9, back.getStatus());
        CMPPDeliverRespMessage r2 = new CMPPDeliverRespMessage();
        r2.setMsgId(r.getMsgId());
        r2.setStatus((byte) 0xf0);
        // 0xf0 as a byte is -16, and it must come back unchanged after the round trip.
        assertEquals((byte) 0xf0, ((CMPPDeliverRespMessage) roundTrip(r2, 0x20, 21)).getStatus());
    }
}
