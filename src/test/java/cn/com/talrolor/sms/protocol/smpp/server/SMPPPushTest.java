package cn.com.talrolor.sms.protocol.smpp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.cache.Constant;
import cn.com.talrolor.sms.handler.MongoDBHandler;
import cn.com.talrolor.sms.handler.ReportHandler;
import cn.com.talrolor.sms.protocol.smpp.SMPPApi;
import cn.com.talrolor.sms.protocol.smpp.SMPPDeliverMessage;
import cn.com.talrolor.sms.protocol.smpp.SMPPDeliverMessageResp;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.time.LocalDateTime;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ReplyApiStub;

/** Report and reply push to a bound receiver, and the SP's deliver_sm_resp. */
public class SMPPPushTest {
    @BeforeClass
    public static void start() throws Exception {
        SMPPServerTest.start();
    }

    private static String insertReport() {
        // The hex form of nanoTime gives each report its own sn, so rows left by earlier runs are
        // not matched.
        String sn = Long.toHexString(System.nanoTime());
        BasicDBObject report = new BasicDBObject("spId", "901234").append("arrive_time", ReportHandler.sdf.format(LocalDateTime.now()))
                .append("stat", "DELIVRD").append("mdn", "13012345678").append("callmdn", "10690001").append("sn", sn)
                .append("taskId", "2401021530xyz");
        MongoDBHandler.getInstance().insert("sms_socket_arrive", report);
        return sn;
    }

    /** Checks a receipt, answers it with an empty message_id and waits for its copy to go. */
    private static void receipt(SMPPApi c, SMPPDeliverMessage deliver, String sn) throws Exception {
        MongoDBHandler mongo = MongoDBHandler.getInstance();
        String text = deliver.getMsgContent();
        // The submit date field is expected to equal the first ten characters of the taskId set in
        // insertReport, and the done date field only has to be ten digits.
        assertTrue(text, text.matches("id:" + sn + " sub:001 dlvrd:001 submit date:2401021530 done date:\\d{10} stat:DELIVRD err:000 text:"));
        assertEquals("10690001", deliver.getDestinationAddr());
        // The copy awaiting an answer is keyed by "smpp:" plus the deliver_sm sequence number, so
        // the resp below must echo that number.
        BasicDBObject copy = new BasicDBObject("seqId", "smpp:" + deliver.getSequenceNumber());
        DBObject again = mongo.findOne("sms_socket_arrive_again", copy);
        assertEquals(sn, again.get("sn"));
        SMPPDeliverMessageResp resp = new SMPPDeliverMessageResp();
        resp.setSequenceNumber(deliver.getSequenceNumber());
        c.sendMsg(resp);
        // Polls up to 50 times at 100 ms, giving the server about 5 s to drop the copy once the
        // resp arrives.
        for (int i = 0; i < 50 && again != null; i++) {
            Thread.sleep(100);
            again = mongo.findOne("sms_socket_arrive_again", copy);
        }
        assertNull(again);
        assertNull(mongo.findOne("sms_socket_arrive", new BasicDBObject("sn", sn)));
    }

    @Test
    public void pushesReceiptAndReply() throws Exception {
        SMPPApi c = SMPPServerTest.connect("127.0.0.1");
        assertEquals(0, SMPPServerTest.bind(c, true, "test01", "secret"));
        String sn = insertReport();
        ReplyApiStub.add("901234", "test01", "13012345678", "106900012", "回复 reply");

        boolean receipt = false;
        boolean reply = false;
        // The receipt and the reply may arrive in either order, so the loop runs until both have
        // been seen.
        while (!receipt || !reply) {
            SMPPDeliverMessage deliver = (SMPPDeliverMessage) c.receiveMsg();
            assertEquals("13012345678", deliver.getSourceAddr());
            // An esm_class of 4 marks a delivery receipt; any other deliver_sm here is the queued
            // reply.
            if (deliver.getEsmClass() == 4) {
                receipt(c, deliver, sn);
                receipt = true;
            } else {
                // The reply carries non-Latin text, so it is expected with data_coding 8, and its
                // destination is the stub's callmdn.
                assertEquals(8, deliver.getDataCoding());
                assertEquals("回复 reply", deliver.getMsgContent());
                assertEquals("106900012", deliver.getDestinationAddr());
                reply = true;
            }
        }

        // a batch as large as report_limit goes through the thread pool, with the same seqId
        Constant.report_limit = 1;
        sn = insertReport();
        receipt(c, (SMPPDeliverMessage) c.receiveMsg(), sn);
        c.close();
    }

    @Test
    public void replyToAnSpWithOnlyAUnicomNumberKeepsAnOtherCallerNumber() throws Exception {
        SMPPApi c = SMPPServerTest.connect("127.0.0.1");
        assertEquals(0, SMPPServerTest.bind(c, true, "test02", "secret"));
        // The reply's callmdn, 10690001, is expected to reach the client unchanged as
        // destination_addr.
        ReplyApiStub.add("901234", "test02", "13012345678", "10690001", "reply");
        SMPPDeliverMessage deliver = (SMPPDeliverMessage) c.receiveMsg();
        assertEquals("reply", deliver.getMsgContent());
        assertEquals("10690001", deliver.getDestinationAddr());
        c.close();
    }
}
