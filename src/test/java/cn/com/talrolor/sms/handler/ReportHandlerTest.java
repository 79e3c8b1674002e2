/*
 * Inserts report documents into MongoDB and checks ReportHandler against them. The tests cover
 * reads by day window and type, batch deletion, and copies for pushing again, which carry a push
 * count and are returned only once their wait has passed.
 */
package cn.com.talrolor.sms.handler;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reports in the MongoDB stand-in: the platform's sms_socket_arrive and the re-push copies in
 * sms_socket_arrive_again.
 */
public class ReportHandlerTest {

    @BeforeClass
    public static void mongo() {
        // TestSupport starts the MongoDB listener at most once per JVM, before any insert.
        TestSupport.startMongo();
    }

    /**
     * sn joins spId, type and age, so an sp1 report of type 1 from today is sp110; arrive_time
     * lies daysAgo days back.
     */
    private static DBObject report(String spId, String type, int daysAgo) {
        DBObject r = new BasicDBObject("spId", spId).append("type", type).append("sn", spId + type + daysAgo)
                .append("arrive_time", ReportHandler.sdf.format(LocalDateTime.now().minusDays(daysAgo)));
        MongoDBHandler.getInstance().insert("sms_socket_arrive", r);
        return r;
    }

    @Test
    public void reportsWithinTheDayWindowFilteredByTypeOnlyForReportType1() throws Exception {
        report("sp1", "1", 0);
        report("sp1", "2", 1);
        report("sp1", "1", 8);
        report("sp2", "1", 0);

        // Flag 0 counts both sp1 reports aged 0 and 1 day; the 8-day-old one and sp2's report fall
        // outside.
        assertEquals(2, ReportHandler.getReports("sp1", "1", "0").size());
        List<DBObject> typed = ReportHandler.getReports("sp1", "1", "1");
        assertEquals(1, typed.size());
        assertEquals("sp110", typed.get(0).get("sn"));

        ReportHandler.deleteReportMongoBatch(ReportHandler.getReports("sp1", "1", "0"));
        assertEquals(0, ReportHandler.getReports("sp1", "1", "0").size());
        // The batch delete removed only the sp1 documents passed in, so sp2's report remains.
        assertEquals(1, ReportHandler.getReports("sp2", "1", "0").size());
    }

    @Test
    public void againCopiesCountPushesAndWaitTheirDuration() throws Exception {
        DBObject sent = report("sp3", "1", 0);
        ReportHandler.insertReport(sent);
        // A document without spId is copied too, and the sp3 queries below must not return it.
        ReportHandler.insertReport(new BasicDBObject("sn", "no-sp"));

        // The copy was just made, so a wait of 60 excludes it while -1 returns it.
        assertEquals(0, ReportHandler.getAgainReports("sp3", 0, 60).size());
        List<DBObject> again = ReportHandler.getAgainReports("sp3", 0, -1);
        assertEquals(1, again.size());
        // The copy gets its own _id, apart from the source document.
        assertNotEquals(sent.get("_id"), again.get(0).get("_id"));

        // Raising the push count moves the copy from the count-0 query to the count-1 query.
        ReportHandler.addReportPushNum(again.get(0));
        assertEquals(0, ReportHandler.getAgainReports("sp3", 0, -1).size());
        assertEquals(1, ReportHandler.getAgainReports("sp3", 1, -1).size());

        ReportHandler.deleteReportAgain("sp310");
        assertNull(ReportHandler.findReportAgain("sp310"));
    }
}
