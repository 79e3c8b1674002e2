/*
 * Runs SMGPServer over real sockets as an SP would drive it. Reports are read from MongoDB and
 * replies come from ReplyApiStub, all under account spId 905678. Setup starts storage, the reply
 * API and the server once, and teardown stops the server and checks that its thread ends. login
 * sends an MD5-authenticated login in a chosen mode and checks the status, and submit, segment and
 * activeTest work on the SMGPApi it returns. The tests cover login modes and refusals, short and
 * joined submits, receive-only mode, report and reply push in mode 2, removal from the connection
 * list, a password change, and exit or bad frames ending the link.
 */
package cn.com.talrolor.sms.protocol.smgp.server;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;
import cn.com.talrolor.sms.handler.CloseConnetcHandler;
import cn.com.talrolor.sms.handler.MongoDBHandler;
import cn.com.talrolor.sms.handler.UserInfoHandler;
import cn.com.talrolor.sms.protocol.cmpp.server.ConnectManager;
import cn.com.talrolor.sms.protocol.smgp.*;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.MD5;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ReplyApiStub;

/**
 * SMGPServer as Main starts it, driven by an SP over a socket; storage is the MongoDB stand-in.
 */
public class SMGPServerTest {

    /**
     * "1390" plus nanoTime % 10^7 + 10^7, which lies between 10000000 and 19999999, gives a
     * 12-character number fixed for the whole class. Reports and replies are keyed to it.
     */
    static final String MDN = "1390" + (System.nanoTime() % 10000000 + 10000000);

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("userMongoFlag", "1");
        // own account (spId 905678): the push threads' Redis locks are per spId and shared by every JVM
        System.setProperty("sync_file_path", "target/test-classes/sync-smgp");
        TestSupport.startMongo();
        TestSupport.startReplyApi();
        SMGPServer.getSingleton();
        // The tests connect only after this one-second pause following server start.
        Thread.sleep(1000);
    }

    /** Connects and logs in; returns the client-side Api (it decodes the server's PDUs too). */
    static SMGPApi login(String clientId, String password, int mode, int expectStatus) throws Exception {
        Socket socket = new Socket("127.0.0.1", Integer.parseInt(SystemMessage.getString("smgp_port")));
        socket.setSoTimeout(15000);
        SMGPApi sp = new SMGPApi(socket);
        SMGPLoginMessage login = new SMGPLoginMessage();
        login.setSequenceNumber(7);
        login.setClientId(clientId);
        login.setTimestamp(101093000); // 01-01 09:30:00, nine digits
        // The MD5 uses the ten-digit form of the same timestamp, leading zero included.
        login.setClientAuth(MD5.md5Smgp(clientId, password, "0101093000"));
        login.setLoginMode((byte) mode);
        login.setVersion((byte) 0x30);
        sp.sendMsg(login);
        SMGPLoginRespMessage resp = (SMGPLoginRespMessage) sp.receiveMsg();
        assertEquals(7, resp.getSequenceNumber());
        assertEquals(expectStatus, resp.getStatus());
        return sp;
    }

    static SMGPSubmitRespMessage submit(SMGPApi sp, String src, byte fmt, byte[] content) throws Exception {
        SMGPSubmitMessage submit = new SMGPSubmitMessage();
        // Each submit gets a fresh sequence number, which the response must echo.
        submit.setSequenceNumber(SequenceGenerator.nextSequence());
        submit.setMsgFmt(fmt);
        submit.setSrcTermId(src);
        submit.setDestTermIdArray(new String[] { MDN });
        submit.setBMsgContent(content);
        sp.sendMsg(submit);
        SMGPSubmitRespMessage resp = (SMGPSubmitRespMessage) sp.receiveMsg();
        assertEquals(submit.getSequenceNumber(), resp.getSequenceNumber());
        return resp;
    }

    static byte[] segment(int size, int index, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] b = new byte[6 + t.length];
        // Bytes 0 to 2 start the header, byte 3 is a reference from the low 7 bits of nanoTime,
        // byte 4 the part count, and byte 5 the part number. Callers copy byte 3 between parts so
        // that they share one reference.
        b[0] = 5; b[2] = 3; b[3] = (byte) (System.nanoTime() & 0x7f); b[4] = (byte) size; b[5] = (byte) index;
        System.arraycopy(t, 0, b, 6, t.length);
        return b;
    }

    static void activeTest(SMGPApi sp) throws Exception {
        SMGPActiveTestMessage test = new SMGPActiveTestMessage();
        test.setSequenceNumber(99);
        sp.sendMsg(test);
        SMGPBaseMessage resp = sp.receiveMsg();
        assertTrue(resp instanceof SMGPActiveTestRespMessage);
        assertEquals(99, resp.getSequenceNumber());
    }

    /** Polls up to 5 s for the document to go; returns what is left. */
    static Object waitGone(String collection, BasicDBObject query) throws Exception {
        for (int i = 0; i < 50 && MongoDBHandler.getInstance().findOne(collection, query) != null; i++) {
            Thread.sleep(100);
        }
        return MongoDBHandler.getInstance().findOne(collection, query);
    }

    @Test
    public void loginInEachModeAndRefusals() throws Exception {
        // Login modes 0, 1 and 2 are each accepted with status 0, and the link answers an active
        // test.
        for (int mode = 0; mode <= 2; mode++) {
            SMGPApi sp = login("smgp01", "secret", mode, 0);
            activeTest(sp);
            sp.close();
        }
        // A refused login gets status 1, and then the link is closed.
        assertNull(login("smgp01", "wrong", 0, 1).receiveMsg()); // link closed
        assertNull(login("nobody", "secret", 0, 1).receiveMsg());
    }

    @Test
    public void submitShortAndLongQueued() throws Exception {
        SMGPApi sp = login("smgp01", "secret", 0, 0);
        SMGPSubmitRespMessage resp = submit(sp, "1069000188", (byte) 15, "hello 你好".getBytes("GBK"));
        assertEquals(0, resp.getStatus());
        String sn = ByteUtil.byteArrayToHexString(resp.getMsgId());
        JSONObject json = TestSupport.takeQueued("hy_1", "sn", sn);
        assertEquals("hello 你好", json.getString("content"));
        assertEquals(MDN, json.getString("mdn"));
        // "1069000188" minus the account's access number "10690001" leaves "88" as extendNo.
        assertEquals("88", json.getString("extendNo"));

        byte[] first = segment(2, 1, "第一段");
        byte[] second = segment(2, 2, "第二段");
        // Both parts must carry the same reference to be joined.
        second[3] = first[3];
        String sn1 = ByteUtil.byteArrayToHexString(submit(sp, null, (byte) 8, first).getMsgId());
        String sn2 = ByteUtil.byteArrayToHexString(submit(sp, null, (byte) 8, second).getMsgId());
        json = TestSupport.takeQueued("hy_1", "sn", sn1 + "," + sn2);
        assertEquals("第一段第二段", json.getString("content"));
        assertEquals("10690001", json.getString("accessNo")); // sent with SrcTermID empty
        sp.close();
    }

    @Test
    public void receiveModeRefusesSubmitAndKeepsTheLink() throws Exception {
        SMGPApi sp = login("smgp01", "secret", 1, 0);
        // In mode 1 a submit is answered with status 114, yet the following active test shows that
        // the link stays open.
        assertEquals(114, submit(sp, "1069000188", (byte) 0, "hi".getBytes()).getStatus());
        activeTest(sp);
        sp.close();
    }

    @Test
    public void reportAndReplyPushedInMode2() throws Exception {
        MongoDBHandler mongo = MongoDBHandler.getInstance();
        String sn = ByteUtil.byteArrayToHexString(SequenceGenerator.generatSMGPSequence());
        BasicDBObject report = new BasicDBObject("spId", "905678").append("sn", sn).append("stat", "DELIVRD")
                .append("mdn", MDN).append("callmdn", "10690001").append("type", "3")
                .append("arrive_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        SMGPApi sp = login("smgp01", "secret", 2, 0);
        Thread.sleep(300); // push threads of earlier links see them closed
        // The report is inserted only after the mode-2 login, so this link is the one that pushes
        // it.
        mongo.insert("sms_socket_arrive", report);

        SMGPDeliverMessage deliver = (SMGPDeliverMessage) sp.receiveMsg();
        assertEquals(1, deliver.getIsReport());
        assertEquals(sn, ByteUtil.byteArrayToHexString(deliver.getMsgId()));
        // In the report deliver, the user number is the source and the account's callmdn is the
        // destination.
        assertEquals(MDN, deliver.getSrcTermId());
        assertEquals("10690001", deliver.getDestTermId());
        String text = new String(deliver.getBMsgContent(), StandardCharsets.ISO_8859_1);
        // Read as ISO-8859-1, the report body is 122 characters. It starts with "id:" and carries
        // the stat and a three-digit err.
        assertEquals(122, text.length());
        assertTrue(text, text.startsWith("id:") && text.contains(" stat:DELIVRD err:000 "));
        BasicDBObject bySn = new BasicDBObject("sn", sn);
        // Once pushed, the report leaves sms_socket_arrive, and a copy waits in
        // sms_socket_arrive_again until it is acknowledged.
        assertNull(waitGone("sms_socket_arrive", bySn));
        assertNotNull(mongo.findOne("sms_socket_arrive_again", bySn));

        SMGPDeliverRespMessage ack = new SMGPDeliverRespMessage();
        ack.setSequenceNumber(deliver.getSequenceNumber());
        ack.setMsgId(deliver.getMsgId());
        sp.sendMsg(ack);
        // A DeliverResp with the deliver's sequence number and MsgId deletes that copy within 5 s.
        assertNull(waitGone("sms_socket_arrive_again", bySn));

        // 75 copies of one Chinese character arrive as two parts with TpUdhi 1. Byte 5 of each
        // part's content is its part number, 1 and then 2, and the UTF-16BE text after the 6-byte
        // header is appended in order.
        String longText = new String(new char[75]).replace('\0', '回');
        ReplyApiStub.add("905678", "smgp01", MDN, "10690001", longText);
        StringBuilder got = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            SMGPDeliverMessage mo = (SMGPDeliverMessage) sp.receiveMsg();
            assertEquals(0, mo.getIsReport());
            assertEquals(1, mo.getTpUdhi());
            assertEquals(MDN, mo.getSrcTermId());
            assertEquals(i, mo.getBMsgContent()[5]);
            got.append(new String(mo.getBMsgContent(), 6, mo.getBMsgContent().length - 6, StandardCharsets.UTF_16BE));
        }
        assertEquals(longText, got.toString());
        sp.close();
    }

    @AfterClass
    public static void stopServerEndsTheAcceptLoop() throws Exception {
        SMGPServer.getSingleton().stopServer();
        SMGPServer.getSingleton().join(5000);
        assertFalse(SMGPServer.getSingleton().isAlive());
    }

    @Test
    public void closedLinkLeavesTheConnectionList() throws Exception {
        SMGPApi sp = login("smgp01", "secret", 0, 0);
        activeTest(sp); // the link is registered once its login is handled
        // The outer map is keyed by spId and holds this account's open connections. Its size is
        // taken only after the active test, once this link has been registered.
        Map<String, ConnectManager> conns = CloseConnetcHandler.getMap().get("905678");
        int open = conns.size();
        sp.close();
        // Waits for up to 5 s for the count to drop by exactly one.
        for (int i = 0; i < 50 && conns.size() == open; i++) {
            Thread.sleep(100);
        }
        assertEquals(open - 1, conns.size());
    }

    @Test
    public void changedPasswordClosesTheLink() throws Exception {
        SMGPApi sp = login("smgp01", "secret", 0, 0);
        // Changing the cached password makes the server close the link on the next PDU. The
        // finally block restores it because the other tests log in with "secret".
        Map<String, String> user = UserInfoHandler.getInstance().getUserInfoMap().get("api_user_smgp01");
        user.put("password", "changed");
        try {
            sp.sendMsg(new SMGPActiveTestMessage());
            assertNull(sp.receiveMsg());
        } finally {
            user.put("password", "secret");
        }
    }

    @Test
    public void exitAndBadFramesEndTheLink() throws Exception {
        SMGPApi sp = login("smgp01", "secret", 0, 0);
        // A bare message with command id 6 and sequence 5, answered with id 0x80000006 and the
        // same sequence before the link closes.
        SMGPBaseMessage exit = new SMGPBaseMessage() {
            { commandId = 6; sequenceNumber = 5; }
        };
        sp.sendMsg(exit);
        SMGPBaseMessage resp = sp.receiveMsg();
        assertEquals(0x80000006, resp.getCommandId());
        assertEquals(5, resp.getSequenceNumber());
        assertNull(sp.receiveMsg());

        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(SystemMessage.getString("smgp_port")))) {
            OutputStream out = s.getOutputStream();
            out.write(new byte[] { 0, 0, 0, 8, 0, 0, 0, 4 }); // length below the 12-byte header
            // A read of -1 shows that the server closed the socket without replying.
            assertEquals(-1, s.getInputStream().read());
        }
    }
}
