/*
 * Runs the blocking CMPPServer with MongoDB as its store, in its own JVM because the mode property
 * is read only once. A single test logs in, submits, receives a stored report and a resend-queue
 * report and acknowledges both, then receives a two-part reply, answers an active test, merges a
 * long submit with a repeated part and finally stops the server thread.
 */
package cn.com.talrolor.sms.protocol.cmpp.server;

import static cn.com.talrolor.sms.protocol.cmpp.server.CMPPServer2Test.await;
import static cn.com.talrolor.sms.protocol.cmpp.server.CMPPServer2Test.mdn;
import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;
import cn.com.talrolor.sms.handler.MongoDBHandler;
import cn.com.talrolor.sms.protocol.cmpp.*;
import cn.com.talrolor.sms.protocol.util.ByteUtil;

import com.mongodb.BasicDBObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import stubs.ReplyApiStub;

/**
 * The blocking CMPPServer in MongoDB mode (its own JVM, since the mode is read once).
 */
public class CMPPServerMongoTest {

    static {
        // Set in the static initializer so it is in place before any server or handler code reads
        // it.
        System.setProperty("userMongoFlag", "1");
    }

    /**
     * Builds an UNDELIV report document; its crc "c1" comes back as the Deliver's Reserve field.
     */
    static BasicDBObject report(String mdn, String sn) {
        return new BasicDBObject("spId", "901234").append("type", "2").append("stat", "UNDELIV").append("mdn", mdn)
                .append("sn", sn).append("callmdn", "1069000123").append("crc", "c1")
                .append("arrive_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }

    @Test
    public void loginSubmitReportsAgainAndReplies() throws Exception {
        TestSupport.startMongo();
        TestSupport.startReplyApi();
        CMPPServer.getSingleton();
        MongoDBHandler mongo = MongoDBHandler.getInstance();
        String mdn = mdn(), sn = "0B1C" + mdn.substring(3) + "DEF0", again = "0C1D" + mdn.substring(3) + "EF01";
        mongo.insert("sms_socket_arrive", report(mdn, sn));
        // The resend copy starts with pushnum 0 and an inserttime in epoch seconds set two minutes
        // in the past.
        mongo.insert("sms_socket_arrive_again", report(mdn, again).append("pushnum", 0).append("inserttime", System.currentTimeMillis() / 1000 - 120));
        try (CmppClient c = new CmppClient(CMPPServer2Test.PORT, 0x20, null)) {
            assertEquals(0, c.login("test01", "secret"));
            CMPPMsgIdRespBase r = c.submit(mdn, 0, 0, "blocking".getBytes());
            assertEquals("blocking", TestSupport.takeQueued("hy_1", "sn", r.msgIdString()).getString("content"));
            for (String id : new String[] { sn, again }) {
                // Both the stored report and the resend copy must arrive as status reports, each
                // acknowledged by Msg_Id.
                CMPPDeliverMessage d = c.next(CMPPDeliverMessage.class, x -> x.getIsReport() == 1 && ByteUtil.byteArrayToHexString(x.getMsgId()).equals(id));
                assertEquals("UNDELIV", c.report(d).getStat());
                // 60 bytes is the CMPP 2.0 report body size.
                assertEquals(60, d.getBMsgContent().length);
                assertEquals("c1", d.getReserve());
                c.deliverResp(d.getMsgId());
            }
            BasicDBObject bySn = new BasicDBObject("sn", sn);
            // Both reports have been acknowledged, so neither collection may still hold any of the
            // three documents.
            await(() -> mongo.findOne("sms_socket_arrive", bySn) == null && mongo.findOne("sms_socket_arrive_again", bySn) == null
                    && mongo.findOne("sms_socket_arrive_again", new BasicDBObject("sn", again)) == null);
            // 90 digits come to 180 bytes in UTF-16BE, so the reply is split into two parts, each
            // with a 6-byte UDH.
            String longText = "0123456789".repeat(9);
            ReplyApiStub.add("901234", "test01", mdn, "1069000123", longText);
            StringBuilder text = new StringBuilder();
            for (int i = 1; i <= 2; i++) {
                // The filter excludes status reports, so only reply parts are collected.
                CMPPDeliverMessage d = c.next(CMPPDeliverMessage.class, x -> mdn.equals(x.getSrcTermId()) && x.getIsReport() == 0);
                byte[] b = d.getBMsgContent();
                assertEquals(1, d.getTpUdhi());
                text.append(new String(b, 6, b.length - 6, "UTF-16BE"));
            }
            assertEquals(longText, text.toString());
            CMPPActiveTestMessage t = new CMPPActiveTestMessage();
            t.setSequenceNumber(7);
            c.send(t);
            assertNotNull(c.next(CMPPActiveTestRespMessage.class, x -> x.getSequenceNumber() == 7));
            String longMdn = mdn();
            // Each submit carries a UDH with reference 0x33, a total of 3 and the part number,
            // followed by one letter 'a' + part − 1. The repeated part 1 must be merged only once,
            // giving "abc".
            for (int part : new int[] { 1, 1, 2, 3 }) { // part 1 sent twice
                c.submit(longMdn, 0, 1, new byte[] { 5, 0, 3, 0x33, 3, (byte) part, (byte) ('a' + part - 1) });
            }
            assertEquals("abc", TestSupport.takeQueued("hy_1", "mdn", longMdn).getString("content"));
        }
        // The server runs as a thread: after stopServer, join waits up to 5 s and the thread must
        // no longer be alive.
        CMPPServer.getSingleton().stopServer();
        CMPPServer.getSingleton().join(5000);
        assertFalse(CMPPServer.getSingleton().isAlive());
    }
}
