/*
 * Drives the Netty CMPP server with CmppClient against MariaDB, MongoDB, Redis queues and a reply
 * API stub. The tests cover login status codes, bad frames, routing of submits to queues,
 * long-message merging, active tests, report push and acknowledgement, replies and system-info
 * loading. Several tests change shared cached state (account type, password, special SP) and
 * restore it in finally. The report and reply tests first wait for push threads left by earlier
 * logins to end.
 */
package cn.com.talrolor.sms.protocol.cmpp.server;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;
import cn.com.talrolor.sms.cache.Constant;
import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.MongoDBHandler;
import cn.com.talrolor.sms.handler.SystemInfoHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.handler.UserInfoHandler;
import cn.com.talrolor.sms.netty.Thread.ReplyPushThread;
import cn.com.talrolor.sms.netty.Thread.ReportPushThread;
import cn.com.talrolor.sms.protocol.cmpp.*;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.util.DbUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ReplyApiStub;

/**
 * The Netty CMPP server as Main starts it, in MariaDB mode, driven by a CMPP SP.
 */
public class CMPPServer2Test {

    /**
     * Both server tests use this port; the Mongo test imports it from here.
     */
    static final int PORT = Integer.parseInt(SystemMessage.getString("cmpp_port"));

    @BeforeClass
    public static void start() throws Exception {
        // Order matters: the stores and the reply stub come up first, then the system info file is
        // written before SystemInfoHandler starts, and the server singleton is obtained last.
        TestSupport.startMongo();
        TestSupport.startReplyApi();
        DbUtil.configure();
        File dir = new File(SystemMessage.getString("sync_file_path"), "system");
        dir.mkdirs();
        // The info.done file written next to info acts as a completion marker; the later
        // system-info test waits for CON_LIMIT=99 from this file.
        Files.write(new File(dir, "info").toPath(), "CON_LIMIT=99".getBytes());
        Files.write(new File(dir, "info.done").toPath(), new byte[0]);
        SystemInfoHandler.getInstance();
        CMPPServer2.getSingleton();
    }

    @AfterClass
    public static void removeSystemInfo() {
        // Deleting both files keeps later runs from starting with this limit already on disk.
        new File(SystemMessage.getString("sync_file_path"), "system/info").delete();
        new File(SystemMessage.getString("sync_file_path"), "system/info.done").delete();
    }

    static CmppClient login(int version) throws Exception {
        CmppClient c = new CmppClient(PORT, version, null);
        // Status 0 is success; any other value fails the caller's test at once.
        assertEquals(0, c.login("test01", "secret"));
        return c;
    }

    static String mdn() {
        // Eight zero-padded digits from the microsecond clock always give 11 digits; for example,
        // 123456789012 µs leaves 56789012, which gives 13956789012.
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
    }

    /** Push threads are kept per spId with the version of their first link: wait for old ones to end. */
    static void awaitNoPushThreads() throws Exception {
        // 901234 is the spId behind the test01 account.
        await(() -> ReportPushThread.getReportPushThread("901234") == null && ReplyPushThread.getReplyPushThread("901234") == null);
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls for up to 200 × 100 ms = 20 s, then checks once more, so a timeout fails the test
        // with an assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    static int sql(String sql, Object... args) throws Exception {
        try (Connection conn = DbUtil.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            // A query returns the first column of its first row, or 0 when there is no row; an
            // insert, update or delete returns its update count.
            return ps.execute() ? (ps.getResultSet().next() ? ps.getResultSet().getInt(1) : 0) : ps.getUpdateCount();
        }
    }

    @Test
    public void loginStatuses() throws Exception {
        for (int v : new int[] { 0x20, 0x30 }) {
            login(v).close();
            // Each row lists login, password, local source address and expected status: an unknown
            // account gives 1, a source address the account doesn't allow gives 2 and a wrong
            // password gives 3.
            String[][] bad = { { "nobody", "secret", null, "1" }, { "test01", "secret", "127.0.0.2", "2" }, { "test01", "wrong", null, "3" } };
            for (String[] b : bad) {
                try (CmppClient c = new CmppClient(PORT, v, b[2])) {
                    assertEquals(Integer.parseInt(b[3]), c.login(b[0], b[1]));
                    // After a failed login the server must close the link, and read then returns
                    // null.
                    assertNull("closed after status " + b[3], c.read());
                }
            }
        }
    }

    @Test
    public void badFramesCloseTheLink() throws Exception {
        // The first header claims 5000 bytes for a login but only 12 are sent; the second is a
        // complete 12-byte frame with the unknown command 0x99.
        int[][] headers = { { 5000, CMPPConstants.CMPP_LOGIN }, { 12, 0x99 } };
        for (int[] h : headers) {
            try (CmppClient c = new CmppClient(PORT, 0x20, null)) {
                java.io.DataOutputStream out = new java.io.DataOutputStream(c.socket.getOutputStream());
                // Total_Length, Command_Id and Sequence_Id, written raw with no body.
                out.writeInt(h[0]);
                out.writeInt(h[1]);
                out.writeInt(1);
                out.flush();
                assertNull(c.read());
            }
        }
    }

    @Test
    public void submitQueuesJson() throws Exception {
        // The cached UserInfo is changed below and shared by other tests, so finally puts the type
        // back.
        UserInfo sp = SpInfoCache.getSpByCode("test01");
        try (CmppClient c = login(0x20); CmppClient c3 = login(0x30)) {
            String mdn = mdn();
            CMPPSubmitRespMessage r = (CMPPSubmitRespMessage) c.submit(mdn, 0, 0, "hello".getBytes());
            assertEquals(0, r.getStatus());
            // The queued JSON's sn is the Submit_Resp Msg_Id in hex, which ties the queue entry to
            // this submit.
            JSONObject json = TestSupport.takeQueued("hy_1", "sn", r.msgIdString());
            assertEquals("hello", json.getString("content"));
            assertEquals(mdn, json.getString("mdn"));
            // The extension "23" is what is left of the Src_Id 1069000123 after the account's
            // number 10690001.
            assertEquals("23", json.getString("extendNo"));
            // special content goes to priority 5; an empty Src_Id falls back to the account's callmdn
            c3.srcId = null;
            CMPPMsgIdRespBase r3 = c3.submit(mdn(), 8, 0, "您的验证码1234".getBytes("UTF-16BE"));
            json = TestSupport.takeQueued("hy_5", "sn", r3.msgIdString());
            assertEquals("您的验证码1234", json.getString("content"));
            assertEquals("10690001", json.getString("accessNo"));
            // With account type "2", the same kind of submit lands on the yx_1 list instead of
            // hy_1.
            sp.setSp_type("2");
            r = (CMPPSubmitRespMessage) c.submit(mdn(), 15, 0, "营销".getBytes("GBK"));
            assertEquals("营销", TestSupport.takeQueued("yx_1", "sn", r.msgIdString()).getString("content"));
        } finally {
            sp.setSp_type("1");
        }
    }

    @Test
    public void longMessageQueuedOnce() throws Exception {
        try (CmppClient c = login(0x30)) {
            String mdn = mdn();
            StringBuilder sn = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                byte[] part = ("part" + i + ",").getBytes();
                byte[] content = new byte[6 + part.length];
                // Each part starts with a 6-byte header: 05 00 03, reference 77, total 3 and part
                // number i, with TP_udhi set to 1.
                System.arraycopy(new byte[] { 5, 0, 3, 77, 3, (byte) i }, 0, content, 0, 6);
                System.arraycopy(part, 0, content, 6, part.length);
                // The expected sn is the three Msg_Ids joined by commas in part order.
                sn.append(i > 1 ? "," : "").append(c.submit(mdn, 0, 1, content).msgIdString());
            }
            JSONObject json = TestSupport.takeQueued("hy_1", "mdn", mdn);
            assertEquals("part1,part2,part3,", json.getString("content"));
            assertEquals(sn.toString(), json.getString("sn"));
            // Only one merged entry may be queued, so a second take for the number finds nothing.
            assertNull(TestSupport.takeQueued("hy_1", "mdn", mdn));
        }
    }

    @Test
    public void activeTestAndChangedPassword() throws Exception {
        // The cached account map is edited in place, which changes the password the server checks
        // on the live link.
        java.util.Map<String, String> user = UserInfoHandler.getInstance().getUserInfoMap().get("api_user_test01");
        try (CmppClient c = login(0x20)) {
            CMPPActiveTestMessage t = new CMPPActiveTestMessage();
            t.setSequenceNumber(42);
            c.send(t);
            assertNotNull(c.next(CMPPActiveTestRespMessage.class, r -> r.getSequenceNumber() == 42));
            user.put("password", "changed");
            c.send(t);
            // Once the password has changed, the next active test gets no response and the link is
            // closed, so next returns null.
            assertNull(c.next(CMPPActiveTestRespMessage.class, r -> true));
        } finally {
            user.put("password", "secret");
        }
    }

    @Test
    public void reportPushedRemovedAndAcknowledged() throws Exception {
        // A push thread keeps the version of its first link, so an old 2.0 thread must end before
        // this 3.0 login.
        awaitNoPushThreads();
        // 0A1B, the 8 number digits and CDEF make 16 hex characters, which is exactly an 8-byte
        // Msg_Id.
        String mdn = mdn(), sn = "0A1B" + mdn.substring(3) + "CDEF";
        // The row is inserted before login, so the push started by the login has it to send.
        insertReport(mdn, sn);
        try (CmppClient c = login(0x30)) {
            CMPPDeliverBase d = c.next(CMPPDeliverBase.class, x -> x.getIsReport() == 1 && ByteUtil.byteArrayToHexString(x.getMsgId()).equals(sn));
            CMPPReportData r = c.report(d);
            assertEquals(71, d.getBMsgContent().length);
            assertEquals("DELIVRD", r.getStat());
            assertEquals(mdn, r.getDestTermId());
            // SubTime matches the first ten characters of the row's taskId, 2401021530123.
            assertEquals("2401021530", r.getSubTime());
            assertEquals(sn, ByteUtil.byteArrayToHexString(r.getMsgId()));
            assertEquals(mdn, d.getSrcTermId());
            assertEquals("1069000123", d.getDestTermId());
            // Once pushed, the row leaves sms_socket_arrive but stays in sms_socket_arrive_again
            // until the Deliver_Resp, and only then is it removed.
            await(() -> arriveRows(sn) == 0);
            BasicDBObject bySn = new BasicDBObject("sn", sn);
            assertNotNull(MongoDBHandler.getInstance().findOne("sms_socket_arrive_again", bySn));
            c.deliverResp(d.getMsgId());
            await(() -> MongoDBHandler.getInstance().findOne("sms_socket_arrive_again", bySn) == null);
            // sent once, not again on the next passes
            c.socket.setSoTimeout(1500);
            try {
                c.next(CMPPDeliverBase.class, x -> ByteUtil.byteArrayToHexString(x.getMsgId()).equals(sn));
                fail("report sent twice");
            } catch (java.net.SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void reportStoredWhileOfflineWaitsForNextLogin() throws Exception {
        awaitNoPushThreads();
        CmppClient first = login(0x20);
        // The first login must have started a push thread before it is closed, or the restart
        // being checked would not be tested.
        await(() -> ReportPushThread.getReportPushThread("901234") != null);
        ReportPushThread pushing = ReportPushThread.getReportPushThread("901234");
        first.close();
        pushing.join(20000); // a pass already under way when the link closed may still take a row
        try (redis.clients.jedis.Jedis jedis = TestSupport.redis()) {
            jedis.del("lock_report_901234"); // one left by an earlier JVM would hide a wrong restart
        }
        String mdn = mdn(), sn = "0B1C" + mdn.substring(3) + "DEF0";
        insertReport(mdn, sn);
        // the daemon monitor of the closed link wakes within 10 s and must start nothing
        Thread.sleep(12000);
        // Twelve seconds after the closed link's monitor has woken, the row is still unsent.
        assertEquals(1, arriveRows(sn));
        try (CmppClient c = login(0x20)) {
            c.next(CMPPDeliverBase.class, x -> x.getIsReport() == 1 && ByteUtil.byteArrayToHexString(x.getMsgId()).equals(sn));
            // The next login starts the push again, and the stored report is sent and removed.
            await(() -> arriveRows(sn) == 0);
        }
    }

    /** A DELIVRD report row for the account, arrived now. */
    static void insertReport(String mdn, String sn) throws Exception {
        // callmdn 1069000123 is what comes back as the Deliver's Dest_Id, and arrive_time is the
        // current time as yyyyMMddHHmmss.
        sql("insert into sms_socket_arrive (spId, type, stat, mdn, sn, callmdn, taskId, arrive_time) values (?,?,?,?,?,?,?,?)",
                "901234", "2", "DELIVRD", mdn, sn, "1069000123", "2401021530123", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }

    /**
     * Wraps the checked exception because it is called inside BooleanSupplier lambdas, which
     * cannot throw one.
     */
    static int arriveRows(String sn) {
        try {
            return sql("select count(*) from sms_socket_arrive where sn = ?", sn);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void repliesPushedWithCallerRewritten() throws Exception {
        awaitNoPushThreads();
        // "回复" plus 80 digits is 82 characters, or 164 bytes in UTF-16BE, too long for one
        // Deliver, so it comes in two parts.
        String mdn = mdn(), longText = "回复" + "0123456789".repeat(8);
        // This row ties the number to the caller 1069000177, and both replies reach the SP with
        // that as Dest_Id, including the one sent from 106900019.
        sql("insert into sms_socket_task_sn (spid, mdn, callmdn, time) values (?,?,?,?)", "901234", mdn, "1069000177", "20240101000000");
        try (CmppClient c = login(0x20)) {
            ReplyApiStub.add("901234", "test01", mdn, "106900019", "hi there");
            ReplyApiStub.add("901234", "test01", mdn, "1069000177", longText);
            CMPPDeliverBase d = c.next(CMPPDeliverBase.class, x -> mdn.equals(x.getSrcTermId()));
            assertEquals("hi there", new String(d.getBMsgContent(), "UTF-16BE"));
            assertEquals("1069000177", d.getDestTermId());
            assertEquals(0, d.getIsReport());
            StringBuilder text = new StringBuilder();
            for (int i = 1; i <= 2; i++) {
                d = c.next(CMPPDeliverBase.class, x -> mdn.equals(x.getSrcTermId()));
                byte[] b = d.getBMsgContent();
                assertEquals(1, d.getTpUdhi());
                // The byte at index 5 of the UDH is the part number, and the text starts after the
                // 6-byte header.
                assertEquals(i, b[5]);
                text.append(new String(b, 6, b.length - 6, "UTF-16BE"));
            }
            assertEquals(longText, text.toString());
        } finally {
            // Removes the mapping so that later replies to other numbers are not rewritten.
            sql("delete from sms_socket_task_sn where mdn = ?", mdn);
        }
    }

    @Test
    public void replyKeepsACallerNumberNoOwnPrefixStarts() throws Exception {
        // test02 has only a unicom number, test03 only a mobile one, and neither a default
        for (String login : new String[] { "test02", "test03" }) {
            try (CmppClient c = new CmppClient(PORT, 0x20, null)) {
                assertEquals(0, c.login(login, "secret"));
                String mdn = mdn();
                ReplyApiStub.add("901234", login, mdn, "10690001", "hi");
                // The caller 10690001 starts with neither account's own number, and with no
                // default to fall back on it is passed through unchanged.
                assertEquals("10690001", c.next(CMPPDeliverBase.class, x -> mdn.equals(x.getSrcTermId())).getDestTermId());
            }
        }
    }

    @Test
    public void systemInfoApplied() throws Exception {
        // SystemInfoHandler reads the file a minute after it starts
        for (int i = 0; i < 80 && Constant.con_limit != 99; i++) {
            Thread.sleep(1000);
        }
        assertEquals(99, Constant.con_limit.intValue());
    }

    @Test
    public void specialSpGetsDb0007() throws Exception {
        // Marking this account special makes the server answer with a DB:0007 report instead of
        // queuing the submit, which is checked below.
        Constant.special_sp = "901234";
        try (CmppClient c = login(0x20)) {
            String mdn = mdn();
            CMPPMsgIdRespBase r = c.submit(mdn, 0, 0, "x".getBytes());
            CMPPDeliverBase d = c.next(CMPPDeliverBase.class, x -> x.getIsReport() == 1 && mdn.equals(x.getSrcTermId()));
            assertEquals("DB:0007", c.report(d).getStat());
            // The report carries the same Msg_Id that the Submit_Resp returned.
            assertEquals(r.msgIdString(), ByteUtil.byteArrayToHexString(d.getMsgId()));
            assertNull(TestSupport.takeQueued("hy_1", "mdn", mdn));
        } finally {
            // Reset to the empty value so other tests are not affected by the special routing.
            Constant.special_sp = "";
        }
    }
}
