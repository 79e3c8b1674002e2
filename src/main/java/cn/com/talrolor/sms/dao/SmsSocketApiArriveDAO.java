/*
 * Reads and deletes status reports in the MariaDB table sms_socket_arrive, and looks up the latest
 * callmdn recorded for a number in sms_socket_task_sn. Each call takes its own connection from
 * DbUtil and closes it through try-with-resources. Reports come back as Mongo DBObject maps, so
 * callers can handle them the same way as documents read from MongoDB. A caller that has sent a
 * report can then remove it by its id with deleteReportFromMysql.
 */
package cn.com.talrolor.sms.dao;

import cn.com.talrolor.sms.cache.Constant;
import cn.com.talrolor.sms.util.DbUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * MariaDB 中的回执表 sms_socket_arrive 与上行接码表 sms_socket_task_sn。
 */
public class SmsSocketApiArriveDAO {

    /**
     * DateTimeFormatter is immutable, so this one static instance can be shared across threads.
     * The fixed-width yyyyMMddHHmmss form makes a string comparison on arrive_time give the same
     * order as the times themselves.
     */
    private static DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * The MariaDB twin of ReportHandler.getReports: reports of the last Constant.push_report_days
     * days, the type filter only when reportType is "1". Each row comes back with its columns as
     * fields and id as a String.
     */
    public List<DBObject> getReportsFromMysql(String spId, String type, String reportType, int limit) throws Exception {
        // The limit placeholder is always last, so its index depends on whether the type clause
        // was added.
        String sql = "select * from sms_socket_arrive where spId = ? and arrive_time > ?"
                + ("1".equals(reportType) ? " and type = ?" : "") + " limit ?";
        List<DBObject> list = new ArrayList<DBObject>();
        try (Connection conn = DbUtil.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // A running index keeps the placeholders aligned: with reportType "1" the limit is
            // parameter 4, otherwise it is parameter 3.
            int i = 1;
            ps.setString(i++, spId);
            // The cutoff is now minus Constant.push_report_days days, as text. With 3 days, only
            // rows whose arrive_time sorts after that 14-digit string are returned.
            ps.setString(i++, sdf.format(LocalDateTime.now().minusDays(Constant.push_report_days)));
            if ("1".equals(reportType)) {
                ps.setString(i++, type);
            }
            ps.setInt(i, limit);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    DBObject obj = new BasicDBObject();
                    // Every column becomes a field named by its label and read with getString, so
                    // numeric and date columns also arrive as strings, id included.
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        obj.put(meta.getColumnLabel(c), rs.getString(c));
                    }
                    list.add(obj);
                }
            }
        }
        return list;
    }

    /**
     * Errors are printed and swallowed, so the caller gets no sign of whether the row was deleted.
     * An id that matches no row does nothing.
     */
    public void deleteReportFromMysql(String id) {
        try (Connection conn = DbUtil.getConnection();
                PreparedStatement ps = conn.prepareStatement("delete from sms_socket_arrive where id = ?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The newest callmdn by time for spid and mdn, or null.
     */
    public String getCallMdnFromMysql(String spId, String mdn) throws Exception {
        return callMdn("select callmdn from sms_socket_task_sn where spid = ? and mdn = ? order by time desc limit 1",
                spId, mdn);
    }

    /**
     * The newest callmdn by time for spid and mdn that starts with accessNo, or null.
     */
    public String getCallMdnFromMysql(String spId, String mdn, String accessNo) throws Exception {
        return callMdn("select callmdn from sms_socket_task_sn where spid = ? and mdn = ? and callmdn like ?"
                + " order by time desc limit 1", spId, mdn, accessNo + "%");
    }

    /**
     * Binds each param as a string to the placeholders in order, starting at 1. Returns the first
     * column of the first row, or null when no row matches.
     */
    private String callMdn(String sql, String... params) throws Exception {
        try (Connection conn = DbUtil.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
