/*
 * Tests SGIPServer over loopback. The singleton starts before the tests, and stopping it
 * afterwards must end its thread within 5 s. bind connects from a chosen source address and checks
 * the Bind_Resp status. seq makes random 12-byte sequence numbers, submit builds a coding-8
 * submit, and mdn makes a random 11-digit number. The tests cover a port clash, bind refusals,
 * short and concatenated submits reaching the Redis list hy_1, unbind, malformed lengths, and the
 * byte layout of report, submit, deliver and response PDUs.
 */
package cn.com.talrolor.sms.protocol.sgip.server;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;
import cn.com.talrolor.sms.protocol.sgip.*;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class SGIPServerTest {

    /**
     * A single Random is shared by seq and mdn.
     */
    private static final Random RND = new Random();

    @BeforeClass
    public static void start() {
        SGIPServer.getSingleton();
    }

    @AfterClass
    public static void stopServerEndsTheAcceptLoop() throws Exception {
        // @AfterClass runs once after every test, so the server stops only when the others have
        // finished with it.
        SGIPServer.getSingleton().stopServer();
        SGIPServer.getSingleton().join(5000);
        assertFalse(SGIPServer.getSingleton().isAlive());
    }

    @Test
    public void aSecondServerOnTheTakenPortFailsToStart() {
        try {
            // The singleton already holds the port, so a second server must fail with
            // IllegalStateException. Any other exception fails the test.
            new SGIPServer();
            fail("the port is taken by the running server");
        } catch (IllegalStateException expected) {
        }
    }

    /** Connects from localIp, binds, and returns the link after checking the Bind_Resp status. */
    static SGIPApi bind(String localIp, String name, String password, int status) throws Exception {
        // The four-argument Socket binds the local side to localIp on an ephemeral port, which is
        // the address the server checks.
        Socket s = new Socket(InetAddress.getByName("127.0.0.1"), Integer.parseInt(SystemMessage.getString("sgip_port")),
                InetAddress.getByName(localIp), 0);
        s.setSoTimeout(10000);
        SGIPApi link = new SGIPApi(s);
        SGIPLoginMessage login = new SGIPLoginMessage();
        login.setSequenceBytes(seq());
        login.setLoginType((byte) 1);
        login.setLoginName(name);
        login.setPassword(password);
        link.sendMsg(login);
        SGIPLoginRespMessage resp = (SGIPLoginRespMessage) link.receiveMsg();
        assertEquals(login.sequenceString(), resp.sequenceString());
        assertEquals(status, resp.getStatus());
        // On a refused bind the server closes the link, and a null read confirms this.
        if (status != 0) {
            assertNull("refused link closed", link.receiveMsg());
        }
        return link;
    }

    static byte[] seq() {
        // Twelve random bytes keep sequence numbers distinct between tests that share one server.
        byte[] b = new byte[12];
        RND.nextBytes(b);
        return b;
    }

    static SGIPSubmitMessage submit(String mdn, byte udhi, byte[] content) {
        SGIPSubmitMessage m = new SGIPSubmitMessage();
        m.setSequenceBytes(seq());
        m.setsPNumber("10690001");
        m.setUserNumber(mdn);
        m.settP_udhi(udhi);
        m.setMessageCoding((byte) 8);
        m.setBMsgContent(content);
        return m;
    }

    static String mdn() {
        // 10000000 + nextInt(89999999) spans 10000000 to 99999998, so the result is always 11
        // digits starting with 186.
        return "186" + (10000000 + RND.nextInt(89999999));
    }

    @Test
    public void bindChecksUserPasswordAndIp() throws Exception {
        bind("127.0.0.1", "test01", "secret", 0).close();
        // Refused links are returned and never closed here. An unknown name and a wrong password
        // both expect status 1, and a wrong source address expects 2.
        bind("127.0.0.1", "nobody", "secret", 1);
        bind("127.0.0.1", "test01", "wrong", 1);
        bind("127.0.0.2", "test01", "secret", 2);
    }

    @Test
    public void shortSubmitIsAnsweredAndQueued() throws Exception {
        SGIPApi link = bind("127.0.0.1", "test01", "secret", 0);
        String mdn = mdn();
        SGIPSubmitMessage m = submit(mdn, (byte) 0, "你好 sgip".getBytes("UTF-16BE"));
        m.setsPNumber(null); // sent empty: the account's callmdn is used
        link.sendMsg(m);
        SGIPSubmitRespMessage resp = (SGIPSubmitRespMessage) link.receiveMsg();
        assertEquals(m.sequenceString(), resp.sequenceString());
        assertEquals(0, resp.getResult());
        // Takes the JSON on the Redis list hy_1 whose "sn" equals this submit's sequence string.
        JSONObject json = TestSupport.takeQueued("hy_1", "sn", m.sequenceString());
        assertNotNull(json);
        assertEquals(mdn, json.getString("mdn"));
        assertEquals("你好 sgip", json.getString("content"));
        assertEquals("10690001", json.getString("accessNo"));
        link.close();
    }

    @Test
    public void longSubmitIsQueuedOnceJoined() throws Exception {
        SGIPApi link = bind("127.0.0.1", "test01", "secret", 0);
        String mdn = mdn();
        String[] parts = { "第一段", "第二段" };
        String sns = "";
        for (int i = 0; i < 2; i++) {
            byte[] text = parts[i].getBytes("UTF-16BE");
            // Each part gets a 6-byte header before its UTF-16BE text. Byte 3 holds reference 9,
            // shared by both parts, byte 4 the part count 2, and byte 5 the part number i + 1.
            byte[] content = new byte[6 + text.length];
            System.arraycopy(new byte[] { 5, 0, 3, 9, 2, (byte) (i + 1) }, 0, content, 0, 6);
            System.arraycopy(text, 0, content, 6, text.length);
            SGIPSubmitMessage m = submit(mdn, (byte) 1, content);
            link.sendMsg(m);
            assertEquals(m.sequenceString(), link.receiveMsg().sequenceString());
            // The joined message's sn is the parts' sequence strings joined by a comma, for
            // example "A,B".
            sns += (i == 0 ? "" : ",") + m.sequenceString();
        }
        JSONObject json = TestSupport.takeQueued("hy_1", "sn", sns);
        assertEquals("第一段第二段", json.getString("content"));
        try (Jedis jedis = TestSupport.redis()) {
            // No remaining entry in hy_1 mentions this mdn, so neither part was queued on its own.
            for (String s : jedis.lrange("hy_1", 0, -1)) {
                assertFalse("segment queued alone", s.contains(mdn));
            }
        }
        link.close();
    }

    @Test
    public void unbindIsAnsweredAndClosed() throws Exception {
        SGIPApi link = bind("127.0.0.1", "test01", "secret", 0);
        SGIPExitMessage exit = new SGIPExitMessage();
        exit.setSequenceBytes(seq());
        link.sendMsg(exit);
        SGIPBaseMessage resp = link.receiveMsg();
        assertTrue(resp instanceof SGIPExitRespMessage);
        assertEquals(exit.sequenceString(), resp.sequenceString());
        // After Unbind_Resp the server ends the stream.
        assertNull(link.receiveMsg());
    }

    @Test
    public void malformedPdusCloseTheLink() throws Exception {
        // A submit with 4 content bytes whose MessageLength is then raised to 50, which is more
        // than the body holds.
        byte[] beyond = submit(mdn(), (byte) 0, new byte[4]).toBytes();
        // MessageLength sits 4 + 8 + 4 bytes before the end (content, reserve)
        ByteUtil.int2byte(50, beyond, beyond.length - 16);
        // A 20-byte frame whose total-length field says 12, less than the 20-byte header that an
        // Unbind_Resp alone fills.
        byte[] shortHeader = new byte[20];
        ByteUtil.int2byte(12, shortHeader, 0);
        for (byte[] bytes : new byte[][] { beyond, shortHeader }) {
            SGIPApi link = bind("127.0.0.1", "test01", "secret", 0);
            // The anonymous message hands its raw bytes to sendMsg unchanged, so the server
            // receives exactly the malformed frame.
            link.sendMsg(new SGIPBaseMessage() {
                public byte[] toBytes() {
                    return bytes;
                }
            });
            assertNull(link.receiveMsg());
        }
    }

    @Test
    public void codecFollowsSgipLayout() throws Exception {
        SGIPReportMessage report = new SGIPReportMessage();
        byte[] sn = seq();
        report.setSequenceBytes(sn);
        report.setSubmitSequenceBytes(sn);
        report.setUserNumber("18600000001");
        report.setState((byte) 2);
        report.setErrorCode((byte) 7);
        byte[] bytes = report.toBytes();
        // The report PDU is 64 bytes long. Its first 4 bytes hold that total, and the next 4 hold
        // command id 5.
        assertEquals(64, bytes.length);
        assertEquals(64, ByteUtil.byte2int(bytes, 0));
        assertEquals(5, ByteUtil.byte2int(bytes, 4));
        SGIPReportMessage back = (SGIPReportMessage) SGIPConstants.fromBytes(bytes);
        // sequenceString is the hex form of the 12 sequence bytes.
        assertEquals(ByteUtil.byteArrayToHexString(sn), back.sequenceString());
        assertArrayEquals(sn, back.getSubmitSequenceBytes());
        assertEquals("18600000001", back.getUserNumber());
        assertEquals(2, back.getState());
        assertEquals(7, back.getErrorCode());

        SGIPSubmitMessage two = submit("18600000001,18600000002", (byte) 0, "ab".getBytes());
        bytes = two.toBytes();
        // 20 + 43 + 42 + 68 + 4 + 2 + 8 = 187 bytes, with 2 content bytes. Byte 20 + 42 holds the
        // user count 2 for the two comma-separated numbers.
        assertEquals(20 + 43 + 42 + 68 + 4 + 2 + 8, bytes.length);
        assertEquals(2, bytes[20 + 42]);
        SGIPSubmitMessage s = (SGIPSubmitMessage) SGIPConstants.fromBytes(bytes);
        assertEquals("18600000001,18600000002", s.getUserNumber());
        assertEquals(8, s.getMessageCoding());
        // Under coding 8 the bytes 0x61 0x62 of "ab" decode as UTF-16BE to the single character
        // U+6162.
        assertEquals("\u6162", s.getMessageContent());

        SGIPDeliverMessage d = new SGIPDeliverMessage();
        d.setSequenceBytes(seq());
        d.setUserNumber("18600000001");
        d.setsPNumber("10690001");
        d.setMessageCoding((byte) 8);
        d.setMsgContent("回复");
        assertEquals("回复", ((SGIPDeliverMessage) SGIPConstants.fromBytes(d.toBytes())).getMsgContent());

        assertEquals(29, new SGIPLoginRespMessage().toBytes().length);
        assertEquals(20, new SGIPExitRespMessage().toBytes().length);
        bytes[7] = 0x10;
        SGIPBaseMessage unknown = SGIPConstants.fromBytes(bytes);
        assertEquals(SGIPBaseMessage.class, unknown.getClass());
        assertEquals(0x10, unknown.getCommandId());
    }
}
