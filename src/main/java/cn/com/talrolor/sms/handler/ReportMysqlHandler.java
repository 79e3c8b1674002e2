/*
 * Passes report reads and deletes to SmsSocketApiArriveDAO, creating a new DAO for each call.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.dao.SmsSocketApiArriveDAO;

import com.mongodb.DBObject;

import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ReportMysqlHandler {

	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Passed to the DAO as the row cap for each report query.
	 */
	public static int LIMIT = 1000;
	
	public static List<DBObject> getReportsFromMysql(String spId, String type, String reportType) throws Exception{
		SmsSocketApiArriveDAO dao = new SmsSocketApiArriveDAO();
		return dao.getReportsFromMysql(spId, type, reportType, LIMIT);
	}
	
	public static void deleteReportFromMysql(String id){
		SmsSocketApiArriveDAO dao = new SmsSocketApiArriveDAO();
		dao.deleteReportFromMysql(id);
	}
}
