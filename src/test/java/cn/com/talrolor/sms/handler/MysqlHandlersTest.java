/*
 * Checks the MySQL-side report and caller-number lookups against real tables, through the pool
 * that DbUtil.configure sets up. Each test deletes rows for its own sp id, my1 or my2, before and
 * after it runs. This way leftovers from an earlier run don't change the counts, and the two tests
 * don't see each other's rows.
 */
package cn.com.talrolor.sms.handler;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.util.DbUtil;

import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reports and caller numbers in MariaDB, through ProxoolConf.xml as Main configures it.
 */
public class MysqlHandlersTest {

    @BeforeClass
    public static void configure() {
        // Runs once before the tests and ahead of every DbUtil.getConnection call in them.
        DbUtil.configure();
    }

    /**
     * Runs the statements in order on one connection; the first failure throws and fails the test.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection conn = DbUtil.getConnection(); Statement st = conn.createStatement()) {
            for (String s : statements) {
                st.executeUpdate(s);
            }
        }
    }

    @Test
    public void reportsReadByWindowAndTypeThenDeletedById() throws Exception {
        // now lies inside the read window and old 8 days back outside it, both formatted with
        // ReportHandler.sdf.
        String now = ReportHandler.sdf.format(LocalDateTime.now());
        String old = ReportHandler.sdf.format(LocalDateTime.now().minusDays(8));
        sql("delete from sms_socket_arrive where spId = 'my1'",
            "insert into sms_socket_arrive (spId, type, stat, mdn, sn, arrive_time) values "
                + "('my1', '1', 'DELIVRD', '13800000000', 'A1', '" + now + "'),"
                + "('my1', '2', 'UNDELIV', '13800000001', 'A2', '" + now + "'),"
                + "('my1', '1', 'DELIVRD', '13800000002', 'A3', '" + old + "')");

        // With flag 0, both fresh rows count whatever their type, and the 8-day-old row is left
        // out, giving 2.
        assertEquals(2, ReportMysqlHandler.getReportsFromMysql("my1", "1", "0").size());
        // With flag 1, only type 1 remains, which leaves the single fresh DELIVRD row.
        List<DBObject> typed = ReportMysqlHandler.getReportsFromMysql("my1", "1", "1");
        assertEquals(1, typed.size());
        assertEquals("DELIVRD", typed.get(0).get("stat"));
        assertEquals("13800000000", typed.get(0).get("mdn"));

        // Deleting by the returned id removes just that row, so the unfiltered count drops from 2
        // to 1.
        ReportMysqlHandler.deleteReportFromMysql((String) typed.get(0).get("id"));
        assertEquals(1, ReportMysqlHandler.getReportsFromMysql("my1", "1", "0").size());
        sql("delete from sms_socket_arrive where spId = 'my1'");
    }

    @Test
    public void newestCallerNumberWithOrWithoutAccessNumber() throws Exception {
        sql("delete from sms_socket_task_sn where spid = 'my2'",
            "insert into sms_socket_task_sn (spid, mdn, callmdn, time) values "
                + "('my2', '13800000000', '1069000101', '20260101000000'),"
                + "('my2', '13800000000', '1065500202', '20260102000000')");
        // The account caches are loaded before ReplyHandler is built for test01.
        UserInfoHandler.getInstance().process();
        SpInfoHandler.getInstance().process();
        ReplyHandler h = new ReplyHandler("test01");
        // Without an access number, the row with the latest time wins, 1065500202.
        assertEquals("1065500202", h.getCallMdnFromMysql("my2", "13800000000"));
        // With 10690001 given, only the callmdn 1069000101 qualifies, even though it is the older
        // row.
        assertEquals("1069000101", h.getCallMdnFromMysql("my2", "13800000000", "10690001"));
        // A number with no rows gives null.
        assertNull(h.getCallMdnFromMysql("my2", "13900000000"));
        sql("delete from sms_socket_task_sn where spid = 'my2'");
    }
}
