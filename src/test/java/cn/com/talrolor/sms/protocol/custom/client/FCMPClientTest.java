/*
 * Runs FCMPClient end to end against a loopback ServerSocket that plays the SP. The sp_file is
 * rewritten to point the client at that socket, two reports are seeded in sms_socket_arrive and
 * one reply in ReplyApiStub, and only then is FCMPClient.main called. The first test reads PDUs
 * until both reports and a deliver arrive, checks how each report status maps and that pushed
 * reports are deleted, then drops the link and expects a fresh login. The second test drives
 * ReplyPushThread with an FCMPApi whose first send throws, to show that a failed batch is sent
 * again in full.
 */
package cn.com.talrolor.sms.protocol.custom.client;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;
import cn.com.talrolor.sms.handler.MongoDBHandler;
import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.ReportHandler;
import cn.com.talrolor.sms.protocol.custom.*;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import stubs.ReplyApiStub;

/**
 * FCMPClient as its main starts it (sp_file line "ip port clientId spCode"), against a test SP
 * played by a ServerSocket. Reports come from the MongoDB stand-in (userMongoFlag=1).
 */
public class FCMPClientTest {

    /**
     * Accepts the client's connection within sp's 15 s accept timeout and reads its first PDU as a
     * login. It answers with result "0", then returns the login so its fields can be asserted. The
     * open link goes back through link[0] so that the caller can keep reading from it and later
     * close it. The cast fails if the first PDU is anything other than a login.
     */
    private static FCMPLoginMessage acceptLogin(ServerSocket sp, FCMPApi[] link) throws Exception {
        Socket s = sp.accept();
        s.setSoTimeout(15000);
        link[0] = new FCMPApi(s);
        FCMPLoginMessage login = (FCMPLoginMessage) link[0].receiveMsg();
        FCMPLoginRespMessage resp = new FCMPLoginRespMessage();
        // The response reuses the login's sequence number so that the client can pair it with its
        // request.
        resp.setSequenceNumber(login.getSequenceNumber());
        resp.setResult("0");
        link[0].sendMsg(resp);
        return login;
    }

    @Test
    public void pushesReportAndReplyAndReconnects() throws Exception {
        System.setProperty("userMongoFlag", "1");
        TestSupport.startMongo();
        TestSupport.startReplyApi();
        // Port 0 takes any free port, which is then written into sp_file. The 15 s timeout bounds
        // each accept, including the one for the reconnect.
        ServerSocket sp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        sp.setSoTimeout(15000);
        try (FileWriter w = new FileWriter(SystemMessage.getString("sp_file"))) {
            w.write("127.0.0.1 " + sp.getLocalPort() + " test01 901234\n");
        }
        String sn = String.valueOf(System.nanoTime() % 1000000000000000L);
        for (String stat : new String[] { "DELIVRD", "UNDELIV" }) {
            MongoDBHandler.getInstance().insert("sms_socket_arrive", new BasicDBObject("spId", "901234")
                    .append("type", "1").append("stat", stat).append("mdn", "13800138000").append("sn", sn + stat.charAt(0))
                    .append("arrive_time", ReportHandler.sdf.format(LocalDateTime.now())));
        }
        ReplyApiStub.add("901234", "test01", "13900139000", "10690001", "回复ok");

        FCMPClient.main(new String[0]);
        FCMPApi[] link = new FCMPApi[1];
        FCMPLoginMessage login = acceptLogin(sp, link);
        assertEquals("901234", login.getSpCode());
        assertEquals("test01", login.getLoginName());
        // The sp_file line carries no password field, so "secret" has to come from the client's
        // own account data.
        assertEquals("secret", login.getPassword());

        Map<String, FCMPReportMessage> reports = new HashMap<>();
        FCMPDeliverMessage deliver = null;
        // Runs until both seeded reports and one deliver have arrived. Other reports are ignored,
        // and the link's 15 s read timeout bounds each wait.
        while (reports.size() < 2 || deliver == null) {
            FCMPBaseMessage msg = link[0].receiveMsg();
            if (msg instanceof FCMPReportMessage && ((FCMPReportMessage) msg).getSubmitSequenceNumber().startsWith(sn)) {
                reports.put(((FCMPReportMessage) msg).getSubmitSequenceNumber(), (FCMPReportMessage) msg);
            } else if (msg instanceof FCMPDeliverMessage) {
                deliver = (FCMPDeliverMessage) msg;
            }
        }
        FCMPReportMessage ok = reports.get(sn + "D");
        FCMPReportMessage failed = reports.get(sn + "U");
        assertEquals("13800138000", ok.getUserNumber());
        // DELIVRD is expected as state 0 with error 0, and UNDELIV as state 2 with error "IV".
        assertEquals("0/0", ok.getState() + "/" + ok.getErrorCode());
        assertEquals("2/IV", failed.getState() + "/" + failed.getErrorCode());
        BasicDBObject stored = new BasicDBObject("spId", "901234");
        // Polls for up to 50 x 100 ms = 5 s, because the deletion may land after the PDUs have
        // been read.
        for (int i = 0; i < 50 && MongoDBHandler.getInstance().findOne("sms_socket_arrive", stored) != null; i++) {
            Thread.sleep(100);
        }
        assertNull("pushed reports are removed", MongoDBHandler.getInstance().findOne("sms_socket_arrive", stored));
        assertEquals("13900139000", deliver.getUserNumber());
        assertEquals("回复ok", deliver.getMsgContent());

        // The SP drops the link: the client wakes, sleeps 30 s (cut short here), and logs in again.
        link[0].close();
        // FCMPClient is a Thread subclass, so its running instance is found among the live
        // threads. get() throws if no such thread exists.
        Thread client = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof FCMPClient)
                .findFirst().get();
        // Waits until the client is in its timed sleep, so that the interrupt cuts that sleep
        // short rather than landing earlier.
        while (client.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(20);
        }
        client.interrupt();
        assertEquals("test01", acceptLogin(sp, link).getLoginName());
        link[0].close();
        sp.close();
    }

    /** A batch whose send fails part way is not confirmed, so it comes again, whole. */
    @Test
    public void repliesOfAFailedSendComeAgain() throws Exception {
        TestSupport.startReplyApi();
        SpInfoHandler.getInstance().process();
        ReplyApiStub.add("901234", "test02", "13900139000", "10690001", "one");
        ReplyApiStub.add("901234", "test02", "13900139000", "10690001", "two");
        List<String> sent = new CopyOnWriteArrayList<>();
        // This link reports itself connected until three sends are recorded, and that is what
        // stops the push thread. Its first sendReply throws, so the batch is not confirmed. Trace:
        // "one" fails, the whole batch comes again as "one" and "two", and sent becomes [one, one,
        // two], at which point isConnected turns false.
        FCMPApi link = new FCMPApi() {
            @Override
            public boolean isConnected() {
                return sent.size() < 3;
            }

            @Override
            public void sendReply(JSONObject reply) throws Exception {
                sent.add(reply.getString("content"));
                if (sent.size() == 1) {
                    throw new java.io.IOException("link dropped");
                }
            }
        };
        new ReplyPushThread(link, "test02", "901234").start();
        // Waits for up to 200 x 100 ms = 20 s for the three sends.
        for (int i = 0; i < 200 && sent.size() < 3; i++) {
            Thread.sleep(100);
        }
        // The order shows that the whole batch was resent, starting again from its first reply.
        assertEquals(Arrays.asList("one", "one", "two"), sent);
    }
}
