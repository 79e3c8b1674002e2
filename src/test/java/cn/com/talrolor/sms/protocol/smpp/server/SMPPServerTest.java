package cn.com.talrolor.sms.protocol.smpp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cn.com.talrolor.sms.TestSupport;
import cn.com.talrolor.sms.handler.ChannelAccessNumHandler;
import cn.com.talrolor.sms.protocol.smpp.SMPPActiveTestMessage;
import cn.com.talrolor.sms.protocol.smpp.SMPPApi;
import cn.com.talrolor.sms.protocol.smpp.SMPPBaseMessage;
import cn.com.talrolor.sms.protocol.smpp.SMPPBindReceiver;
import cn.com.talrolor.sms.protocol.smpp.SMPPBindTransmitter;
import cn.com.talrolor.sms.protocol.smpp.SMPPConstants;
import cn.com.talrolor.sms.protocol.smpp.SMPPSubmitMessage;
import cn.com.talrolor.sms.protocol.smpp.SMPPSubmitMessageResp;
import cn.com.talrolor.sms.protocol.smpp.SMPPUnbindMessage;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SMPPServerTest {
    @BeforeClass
    public static void start() throws Exception {
        // reports from the MongoDB stand-in, never from the shared MariaDB
        System.setProperty("userMongoFlag", "1");
        TestSupport.startMongo();
        TestSupport.startReplyApi();
        SMPPServer.getSingleton();
    }

    /** Lets the push threads of closed links finish their pass, so no Redis lock outlives this JVM. */
    @AfterClass
    public static void settle() throws Exception {
        // Waits about 1 s, then stops the accept thread and allows it up to 5 s to end.
        Thread.sleep(1000);
        SMPPServer.getSingleton().stopServer();
        SMPPServer.getSingleton().join(5000);
        assertFalse("stopServer ends the accept loop", SMPPServer.getSingleton().isAlive());
    }

    static SMPPApi connect(String localIp) throws Exception {
        Socket s = new Socket(InetAddress.getByName("127.0.0.1"), SystemMessage.getInteger("smpp_port", 0),
                InetAddress.getByName(localIp), 0);
        // long enough to outlast a report lock another test JVM left behind (120 s)
        s.setSoTimeout(150000);
        return new SMPPApi(s);
    }

    /** Sends a bind and returns the response's command_status. */
    static int bind(SMPPApi c, boolean receiver, String systemId, String password) throws Exception {
        SMPPBaseMessage msg;
        if (receiver) {
            SMPPBindReceiver bind = new SMPPBindReceiver();
            bind.setSystemId(systemId);
            bind.setPassword(password);
            msg = bind;
        } else {
            SMPPBindTransmitter bind = new SMPPBindTransmitter();
            bind.setSystemId(systemId);
            bind.setPassword(password);
            msg = bind;
        }
        msg.setSequenceNumber(7);
        c.sendMsg(msg);
        SMPPBaseMessage resp = c.receiveMsg();
        // The response id must match the bind type that was sent, and the fixed sequence number 7
        // must be echoed.
        assertEquals(receiver ? SMPPConstants.SMPP_BIND_RECEIVER_RESP : SMPPConstants.SMPP_BIND_TRANSMITTER_RESP, resp.getCommandId());
        assertEquals(7, resp.getSequenceNumber());
        return resp.getCommandStatus();
    }

    private static void refused(boolean receiver, String localIp, String systemId, String password, int status) throws Exception {
        SMPPApi c = connect(localIp);
        assertEquals(status, bind(c, receiver, systemId, password));
        // After a refused bind the server is expected to close the link, so the next read returns
        // null.
        assertNull(c.receiveMsg());
        c.close();
    }

    @Test
    public void bindEnquireLinkAndUnbind() throws Exception {
        // Status 1 is expected for an unknown system_id and for a wrong password, and status 2 for
        // a known account connecting from a different local address.
        refused(false, "127.0.0.1", "nobody", "secret", 1);
        refused(true, "127.0.0.1", "test01", "wrong", 1);
        refused(false, "127.0.0.2", "test01", "secret", 2);
        // The same enquire_link and unbind sequence is run once as transmitter and once as
        // receiver.
        for (boolean receiver : new boolean[] { false, true }) {
            SMPPApi c = connect("127.0.0.1");
            assertEquals(0, bind(c, receiver, "test01", "secret"));
            SMPPActiveTestMessage enquire = new SMPPActiveTestMessage();
            enquire.setSequenceNumber(42);
            c.sendMsg(enquire);
            SMPPBaseMessage resp = c.receiveMsg();
            assertEquals(SMPPConstants.SMPP_ACTIVE_TEST_RESP, resp.getCommandId());
            assertEquals(42, resp.getSequenceNumber());
            c.sendMsg(new SMPPUnbindMessage());
            assertEquals(SMPPConstants.SMPP_UNBIND_RESP, c.receiveMsg().getCommandId());
            assertNull(c.receiveMsg());
            c.close();
        }
    }

    private static String submit(SMPPApi c, String source, String mdn, int coding, byte[] sm) throws Exception {
        SMPPSubmitMessage msg = new SMPPSubmitMessage();
        msg.setSourceAddr(source);
        msg.setDestinationAddr(mdn);
        msg.setDataCoding((byte) coding);
        // A first byte of 5 or 6 is taken as a user data header length, so esm_class gets the 0x40
        // UDHI bit; bodies in these tests are chosen so plain text never starts with those bytes.
        msg.setEsmClass((byte) (sm[0] == 5 || sm[0] == 6 ? 0x40 : 0));
        msg.setbMsgContent(sm);
        msg.setSequenceNumber(9);
        c.sendMsg(msg);
        SMPPSubmitMessageResp resp = (SMPPSubmitMessageResp) c.receiveMsg();
        assertEquals(9, resp.getSequenceNumber());
        assertEquals(0, resp.getCommandStatus());
        assertNotNull(resp.getMsgId());
        return resp.getMsgId();
    }

    private static byte[] join(byte[] head, String text, String charset) throws Exception {
        byte[] body = text.getBytes(charset);
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    private static JSONObject assertQueued(String sn, String mdn, String content) throws Exception {
        // Takes from queue "hy_1" the entry whose sn equals the returned message id, or the
        // comma-joined ids of a concatenated message; the queued mdn carries a "00" prefix.
        JSONObject json = TestSupport.takeQueued("hy_1", "sn", sn);
        assertNotNull(json);
        assertEquals("00" + mdn, json.getString("mdn"));
        assertEquals(content, json.getString("content"));
        return json;
    }

    @Test
    public void submitShortAndLongMessages() throws Exception {
        SMPPApi c = connect("127.0.0.1");
        assertEquals(0, bind(c, false, "test01", "secret"));
        // nanoTime % 9000000 + 1000000 lies between 1000000 and 9999999 for a non-negative
        // nanoTime, so the number has 4 + 7 = 11 digits.
        String mdn = "1301" + (System.nanoTime() % 9000000 + 1000000);
        // an empty source_addr falls back to the account's number for the mdn's carrier
        JSONObject json = assertQueued(submit(c, null, mdn, 0, "hello smpp".getBytes(StandardCharsets.ISO_8859_1)), mdn, "hello smpp");
        assertEquals("10690001", json.getString("accessNo"));

        // A reference from 0 to 127 that changes between runs keeps these segments apart from any
        // stored by earlier runs.
        int ref = (int) (System.nanoTime() & 0x7f);
        // Header 5, 0, 3, ref, 2, n is a concatenation header with a one-byte reference: part n of
        // 2.
        String sn1 = submit(c, "10690001", mdn, 8, join(new byte[] { 5, 0, 3, (byte) ref, 2, 1 }, "第一段", "UTF-16BE"));
        String sn2 = submit(c, "10690001", mdn, 8, join(new byte[] { 5, 0, 3, (byte) ref, 2, 2 }, "第二段", "UTF-16BE"));
        // Once both parts are in, one entry is queued whose sn lists the part ids in segment order
        // and whose content joins the texts.
        assertQueued(sn1 + "," + sn2, mdn, "第一段第二段");

        // This 7-byte header uses a two-byte reference, 1 then ref, and the second part is sent
        // first.
        submit(c, "10690001", mdn, 0, join(new byte[] { 6, 8, 4, 1, (byte) ref, 2, 2 }, " world", "ISO-8859-1"));
        // the second segment resent: it replaces its copy and does not complete the message
        String sn3 = submit(c, "10690001", mdn, 0, join(new byte[] { 6, 8, 4, 1, (byte) ref, 2, 2 }, " world", "ISO-8859-1"));
        String sn4 = submit(c, "10690001", mdn, 0, join(new byte[] { 6, 8, 4, 1, (byte) ref, 2, 1 }, "hello", "ISO-8859-1"));
        // The ids follow segment order, part 1 then part 2, and part 2 is the resent copy sn3, not
        // the first submit.
        assertQueued(sn4 + "," + sn3, mdn, "hello world");

        // a source number off the account's own, with no channel prefix lists loaded
        String[][] lists = { ChannelAccessNumHandler.getUnicom(), ChannelAccessNumHandler.getMobile(), ChannelAccessNumHandler.getTelecom() };
        ChannelAccessNumHandler.setUnicom(null);
        ChannelAccessNumHandler.setMobile(null);
        ChannelAccessNumHandler.setTelecom(null);
        try {
            // Three numbers that differ only in their first four digits must each still be queued
            // with a source number that is not the account's own.
            for (String to : new String[] { mdn, "1390" + mdn.substring(4), "1330" + mdn.substring(4) }) {
                assertQueued(submit(c, "1065512345", to, 0, "x".getBytes()), to, "x");
            }
        } finally {
            ChannelAccessNumHandler.setUnicom(lists[0]);
            ChannelAccessNumHandler.setMobile(lists[1]);
            ChannelAccessNumHandler.setTelecom(lists[2]);
        }
        c.close();
    }

    @Test
    public void badLengthOrPduBeforeBindClosesLink() throws Exception {
        SMPPApi c = connect("127.0.0.1");
        // An enquire_link before any bind gets no answer; the link is just closed.
        c.sendMsg(new SMPPActiveTestMessage());
        assertNull(c.receiveMsg());
        c.close();
        Socket s = new Socket("127.0.0.1", SystemMessage.getInteger("smpp_port", 0));
        s.setSoTimeout(20000);
        // A raw socket sends a header whose command_length, 8, is below the 16-byte header size,
        // which SMPPApi would never produce; the server must close, so read returns -1.
        s.getOutputStream().write(new byte[] { 0, 0, 0, 8, 0, 0, 0, 21 });
        assertEquals(-1, s.getInputStream().read());
        s.close();
    }
}
