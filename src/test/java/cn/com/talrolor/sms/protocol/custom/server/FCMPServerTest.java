/*
 * Drives FCMPServer over loopback sockets using the FCMP message classes. The server singleton
 * starts once for the class, and each test opens its own link. ask pairs a request with its
 * response by sequence number, and login and loggedIn build on it. The tests cover login refusals
 * by SP code, password and source address, submits that land on the queue, active test, exit,
 * framing of PDUs split across writes, and FCMPApi's own connect and close on the client side.
 */
package cn.com.talrolor.sms.protocol.custom.server;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;
import cn.com.talrolor.sms.protocol.custom.*;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FCMPServer as its main starts it, driven over real sockets with the FCMP message classes.
 */
public class FCMPServerTest {

    private static final int PORT = Integer.parseInt(SystemMessage.getString("fcmp_port"));

    @BeforeClass
    public static void start() {
        // getSingleton starts the listener, and every test needs it to be listening on PORT.
        FCMPServer.getSingleton();
    }

    private static FCMPApi open(String localIp) throws Exception {
        Socket s = new Socket();
        s.bind(new InetSocketAddress(localIp, 0));
        s.connect(new InetSocketAddress("127.0.0.1", PORT));
        s.setSoTimeout(10000);
        return new FCMPApi(s);
    }

    /**
     * The unchecked cast returns whatever type the caller assigns to. A response of the wrong type
     * therefore fails with a ClassCastException at the call site.
     */
    private static <T extends FCMPBaseMessage> T ask(FCMPApi peer, FCMPBaseMessage msg, String seq) throws Exception {
        msg.setSequenceNumber(seq);
        peer.sendMsg(msg);
        FCMPBaseMessage resp = peer.receiveMsg();
        assertEquals(seq, resp.getSequenceNumber());
        return (T) resp;
    }

    /** Logs in from localIp and returns the result code; the link stays open only on "0". */
    private static String login(FCMPApi peer, String spCode, String name, String password) throws Exception {
        FCMPLoginMessage login = new FCMPLoginMessage();
        login.setSpCode(spCode);
        login.setLoginName(name);
        login.setPassword(password);
        FCMPLoginRespMessage resp = ask(peer, login, "L1");
        return resp.getResult();
    }

    private static FCMPApi loggedIn() throws Exception {
        FCMPApi peer = open("127.0.0.1");
        assertEquals("0", login(peer, "901234", "test01", "secret"));
        return peer;
    }

    @Test
    public void login() throws Exception {
        loggedIn().close();
        String[][] refused = { { "127.0.0.1", "999999", "test01", "secret", "1" },
                { "127.0.0.1", "901234", "test01", "wrong", "1" }, { "127.0.0.2", "901234", "test01", "secret", "2" } };
        for (String[] r : refused) {
            FCMPApi peer = open(r[0]);
            assertEquals(r[1] + "/" + r[3] + "@" + r[0], r[4], login(peer, r[1], r[2], r[3]));
            // A null from receiveMsg is read as the server having ended the stream.
            assertNull("refused login closes the link", peer.receiveMsg());
        }
    }

    @Test
    public void submitIsAnsweredAndQueued() throws Exception {
        FCMPApi peer = loggedIn();
        // Up to 16 digits from nanoTime serve as both the PDU sequence number and the key used to
        // find the queued JSON.
        String sn = String.valueOf(System.nanoTime() % 10000000000000000L);
        FCMPSubmitMessage submit = new FCMPSubmitMessage();
        submit.setUserCount("1");
        submit.setUserNumber("13800138000");
        submit.setMessageCoding("1");
        submit.setMessageContent("FCMP测试短信");
        FCMPSubmitRespMessage resp = ask(peer, submit, sn);
        assertEquals("0", resp.getResult());
        // Takes the JSON on the configured topic whose "sn" matches. spId, loginName and accessNo
        // were not set in the submit, so they must come from the logged-in account.
        JSONObject json = TestSupport.takeQueued(SystemMessage.getString("topic"), "sn", sn);
        assertNotNull(json);
        assertEquals("13800138000", json.getString("mdn"));
        assertEquals("FCMP测试短信", json.getString("content"));
        assertEquals("901234", json.getString("spId"));
        assertEquals("test01", json.getString("loginName"));
        assertEquals("10690001", json.getString("accessNo"));
        peer.close();
    }

    @Test
    public void activeTestIsAnswered() throws Exception {
        FCMPApi peer = loggedIn();
        assertTrue(ask(peer, new FCMPActiveTestMessage(), "A1") instanceof FCMPActiveTestRespMessage);
        peer.close();
    }

    @Test
    public void exitIsAnsweredAndLinkClosed() throws Exception {
        FCMPApi peer = loggedIn();
        assertTrue(ask(peer, new FCMPExitMessage(), "E1") instanceof FCMPExitRespMessage);
        // After the exit response, the next read hits the end of the stream.
        assertNull(peer.receiveMsg());
    }

    /** Two PDUs in one write, the second split across writes, are read as two whole PDUs. */
    @Test
    public void pdusAreFramedByTheirLength() throws Exception {
        Socket s = new Socket("127.0.0.1", PORT);
        s.setSoTimeout(10000);
        FCMPApi peer = new FCMPApi(s);
        assertEquals("0", login(peer, "901234", "test01", "secret"));
        FCMPActiveTestMessage a = new FCMPActiveTestMessage();
        a.setSequenceNumber("A2");
        // The same message is serialised twice with different sequence numbers, so the two PDUs
        // have the same length.
        byte[] one = a.toBytes();
        a.setSequenceNumber("A3");
        byte[] two = a.toBytes();
        OutputStream out = s.getOutputStream();
        // The first write holds all of PDU one plus the first 4 bytes of PDU two. The rest follows
        // 300 ms later, so the server has to keep the partial bytes until PDU two is complete.
        byte[] first = new byte[one.length + 4];
        System.arraycopy(one, 0, first, 0, one.length);
        System.arraycopy(two, 0, first, one.length, 4);
        out.write(first);
        out.flush();
        Thread.sleep(300);
        out.write(two, 4, two.length - 4);
        out.flush();
        assertEquals("A2", peer.receiveMsg().getSequenceNumber());
        assertEquals("A3", peer.receiveMsg().getSequenceNumber());
        peer.close();
    }

    /** The client side against the server: a refused login throws; close() wakes a waiter. */
    @Test
    public void clientApiLogin() throws Exception {
        // The no-argument FCMPApi is configured through setters, and connect() opens the socket
        // and logs in.
        FCMPApi api = new FCMPApi();
        api.setHost("127.0.0.1");
        api.setPort(PORT);
        api.setClientId("test01");
        api.setSpCode("901234");
        api.setPassword("wrong");
        try {
            api.connect();
            fail("refused login must throw");
        } catch (Exception e) {
            // A refused connect must leave the API reporting itself as not connected.
            assertFalse(api.isConnected());
        }
        api.setPassword("secret");
        api.connect();
        assertTrue(api.isConnected());
        // The waiter blocks on api's monitor, so this test shows that close() notifies threads
        // waiting on it.
        Thread waiter = new Thread(() -> {
            synchronized (api) {
                try {
                    api.wait();
                } catch (InterruptedException e) {
                }
            }
        });
        waiter.start();
        // Spins until the waiter is actually WAITING, so that the notify cannot come before the
        // wait.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        api.close();
        // The second close must not throw.
        api.close();
        waiter.join(2000);
        assertFalse(waiter.isAlive());
        assertFalse(api.isConnected());
    }
}
