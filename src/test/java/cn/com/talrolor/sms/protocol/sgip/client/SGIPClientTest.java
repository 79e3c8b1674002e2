/*
 * Runs SGIPClient end to end against a loopback ServerSocket that plays the SP. The test writes
 * sp_file and seeds one report in sms_socket_arrive and one reply in ReplyApiStub, then calls
 * SGIPClient.main. It answers the client's Bind through acceptBind and reads PDUs until the report
 * and the deliver have both arrived. On the way it checks that a sent report moves from
 * sms_socket_arrive to sms_socket_arrive_again, and that the Report_Resp deletes that copy.
 * Finally it closes the link and waits for a second Bind. waitGone polls MongoDB for a document by
 * its sn.
 */
package cn.com.talrolor.sms.protocol.sgip.client;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;
import cn.com.talrolor.sms.handler.MongoDBHandler;
import cn.com.talrolor.sms.protocol.sgip.*;
import cn.com.talrolor.sms.util.SystemMessage;

import com.mongodb.BasicDBObject;

import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import stubs.ReplyApiStub;

public class SGIPClientTest {

    static {
        // reports from the MongoDB stand-in, so that the resend copy is kept there
        System.setProperty("userMongoFlag", "1");
    }

    /** Accepts the client's link as the SP and answers its Bind. */
    static SGIPApi acceptBind(ServerSocket sp) throws Exception {
        Socket s = sp.accept();
        s.setSoTimeout(130000); // a Redis push lock left by another run lasts up to 120 s
        SGIPApi link = new SGIPApi(s);
        SGIPLoginMessage bind = (SGIPLoginMessage) link.receiveMsg();
        // The client binds with login type 2 and the account's name and password.
        assertEquals(2, bind.getLoginType());
        assertEquals("test01", bind.getLoginName());
        assertEquals("secret", bind.getPassword());
        SGIPLoginRespMessage resp = new SGIPLoginRespMessage();
        // Bind_Resp reuses the Bind's sequence bytes, so the client can match the two.
        resp.setSequenceBytes(bind.getSequenceBytes());
        link.sendMsg(resp);
        return link;
    }

    /**
     * Polls for up to 100 x 100 ms = 10 s, then checks once more, so the result is true only once
     * no document with that sn remains.
     */
    static boolean waitGone(String collection, String sn) throws Exception {
        for (int i = 0; i < 100 && MongoDBHandler.getInstance().findOne(collection, new BasicDBObject("sn", sn)) != null; i++) {
            Thread.sleep(100);
        }
        return MongoDBHandler.getInstance().findOne(collection, new BasicDBObject("sn", sn)) == null;
    }

    @Test
    public void pushesReportAndReplyThenReconnects() throws Exception {
        TestSupport.startMongo();
        TestSupport.startReplyApi();
        ServerSocket sp = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        try (FileWriter w = new FileWriter(SystemMessage.getString("sp_file"))) {
            w.write("127.0.0.1," + sp.getLocalPort() + ",test01\n"); // no password: the account's own
        }
        String mdn = "186" + System.nanoTime() % 100000000;
        String sn = String.format("%024X", System.nanoTime());
        BasicDBObject report = new BasicDBObject("spId", "901234").append("stat", "DB:0007").append("mdn", mdn)
                .append("sn", sn).append("callmdn", "10690001").append("type", "1")
                .append("arrive_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        MongoDBHandler.getInstance().insert("sms_socket_arrive", report);
        ReplyApiStub.add("901234", "test01", mdn, "10690001", "回复内容");

        SGIPClient.main(new String[0]);
        SGIPApi link = acceptBind(sp);
        boolean gotReport = false, gotReply = false;
        while (!gotReport || !gotReply) {
            SGIPBaseMessage m = link.receiveMsg();
            if (m instanceof SGIPReportMessage) {
                SGIPReportMessage r = (SGIPReportMessage) m;
                assertEquals(sn, r.sequenceString());
                assertEquals(mdn, r.getUserNumber());
                assertEquals(2, r.getState());
                assertEquals(7, r.getErrorCode());
                // By the time the report has been read, the original document must be gone and a
                // resend copy must exist.
                assertTrue(waitGone("sms_socket_arrive", sn));
                assertNotNull(MongoDBHandler.getInstance().findOne("sms_socket_arrive_again", new BasicDBObject("sn", sn)));
                SGIPReportRespMessage resp = new SGIPReportRespMessage();
                // The Report_Resp carries the report's own sequence bytes, and that is how the
                // client finds the resend copy to delete.
                resp.setSequenceBytes(r.getSequenceBytes());
                link.sendMsg(resp);
                assertTrue("Report_Resp removes the resend copy", waitGone("sms_socket_arrive_again", sn));
                gotReport = true;
            } else if (m instanceof SGIPDeliverMessage) {
                SGIPDeliverMessage d = (SGIPDeliverMessage) m;
                assertEquals(mdn, d.getUserNumber());
                assertEquals("10690001", d.getsPNumber());
                assertEquals(8, d.getMessageCoding());
                assertEquals("回复内容", d.getMsgContent());
                SGIPDeliverRespMessage resp = new SGIPDeliverRespMessage();
                resp.setSequenceBytes(d.getSequenceBytes());
                link.sendMsg(resp);
                gotReply = true;
            } else {
                fail("unexpected " + m);
            }
        }
        link.close();
        // The first accept had no timeout and blocks until the client connects. The reconnect is
        // bounded to 15 s.
        sp.setSoTimeout(15000);
        acceptBind(sp).close();
        sp.close();
    }
}
