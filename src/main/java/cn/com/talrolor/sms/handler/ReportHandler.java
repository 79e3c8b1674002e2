/*
 * Reads, retries and deletes SMS status reports kept in MongoDB, using static methods only. Fresh
 * reports come from sms_socket_arrive. Reports queued for another push live in
 * sms_socket_arrive_again, where pushnum counts attempts and inserttime, in epoch seconds, marks
 * the last one. insertReport queues a record with pushnum 0. getAgainReports and
 * getLastAgainReports select records whose wait has passed, and addReportPushNum advances a record
 * to its next attempt.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.cache.Constant;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportHandler {
	/**
	 * This formatter builds fixed-width yyyyMMddHHmmss strings, so the $gt filters on arrive_time
	 * compare correctly as strings.
	 */
	public static DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final Logger logger = LoggerFactory.getLogger(ReportHandler.class);
	
	public static List<DBObject> getReports(String spId, String type, String reportType) throws Exception{
		BasicDBObject map = new BasicDBObject();
		map.put("spId", spId);
		BasicDBObject time = new BasicDBObject();
		time.put("$gt", sdf.format(LocalDateTime.now().minusDays(Constant.push_report_days)));
		map.put("arrive_time", time);
		// The type filter is added only when reportType is "1". Any other value returns every type
		// for the SP.
		if("1".equals(reportType)){
			map.put("type", type);
		}
		
		return MongoDBHandler.getInstance().find("sms_socket_arrive", map, Constant.report_limit);
	}
	
	public static List<DBObject> getAgainReports(String spId, int pushnum, int duration) throws Exception{
		BasicDBObject map = new BasicDBObject();
		map.put("spId", spId);
		map.put("pushnum", pushnum);
		BasicDBObject inserttime = new BasicDBObject();
		// A record qualifies once its last push is more than duration seconds old. Example: with
		// duration 60 at 1000000 s, inserttime must be below 999940.
		inserttime.put("$lt", System.currentTimeMillis()/1000 - duration);
		map.put("inserttime", inserttime);
		BasicDBObject time = new BasicDBObject();
		time.put("$gt", sdf.format(LocalDateTime.now().minusDays(5)));
		map.put("arrive_time", time);
		
		return MongoDBHandler.getInstance().find("sms_socket_arrive_again", map, Constant.report_limit);
	}
	
	public static List<DBObject> getLastAgainReports(String spId, int pushnum, int duration) throws Exception{
		BasicDBObject map = new BasicDBObject();
		map.put("spId", spId);
		BasicDBObject pushnumobj = new BasicDBObject();
		// Unlike getAgainReports, which needs an exact pushnum, this matches every record that has
		// reached pushnum attempts or more.
		pushnumobj.put("$gte", pushnum);
		map.put("pushnum", pushnumobj);
		BasicDBObject inserttime = new BasicDBObject();
		inserttime.put("$lt", System.currentTimeMillis()/1000 - duration);
		map.put("inserttime", inserttime);
		BasicDBObject time = new BasicDBObject();
		time.put("$gt", sdf.format(LocalDateTime.now().minusDays(5)));
		map.put("arrive_time", time);
		
		return MongoDBHandler.getInstance().find("sms_socket_arrive_again", map, Constant.report_limit);
	}
	
	public static void deleteReport(DBObject obj){
		MongoDBHandler manager = MongoDBHandler.getInstance();
		
		BasicDBObject criteria = new BasicDBObject();
		criteria.put("_id", obj.get("_id"));
		
		manager.delete("sms_socket_arrive", criteria);
	}
	
	/**
	 * Increments pushnum and resets inserttime to now in one update. The record then moves to the
	 * next pushnum stage and must wait a full duration again before getAgainReports returns it.
	 */
	public static void addReportPushNum(DBObject obj){
		MongoDBHandler manager = MongoDBHandler.getInstance();
		DBObject whereFields = new BasicDBObject();
		whereFields.put("_id", obj.get("_id"));
		DBObject setFields = new BasicDBObject();
		setFields.put("$inc", new BasicDBObject("pushnum", 1));
		setFields.put("$set", new BasicDBObject("inserttime", System.currentTimeMillis()/1000));
		manager.update("sms_socket_arrive_again", setFields, whereFields);
	}
	
	public static void deleteReportAgain(DBObject obj){
		MongoDBHandler manager = MongoDBHandler.getInstance();
		
		BasicDBObject criteria = new BasicDBObject();
		criteria.put("_id", obj.get("_id"));
		
		manager.delete("sms_socket_arrive_again", criteria);
	}
	
	public static void deleteReportAgain(String sn){
		MongoDBHandler manager = MongoDBHandler.getInstance();
		
		BasicDBObject criteria = new BasicDBObject();
		criteria.put("sn", sn);
		
		manager.delete("sms_socket_arrive_again", criteria);
	}
	//按smpp seqId删除补推重试集合中的记录
	public static void deleteSmppReportAgain(int seqId){
		MongoDBHandler manager = MongoDBHandler.getInstance();
		
		BasicDBObject criteria = new BasicDBObject();
		// Retry records from SMPP store the sequence id as text with a prefix, so seqId 17 matches
		// "smpp:17".
		criteria.put("seqId", "smpp:" + seqId);
		
		manager.delete("sms_socket_arrive_again", criteria);
	}
	
	public static DBObject findReportAgain(String sn){
		MongoDBHandler manager = MongoDBHandler.getInstance();
		
		BasicDBObject criteria = new BasicDBObject();
		criteria.put("sn", sn);
		return manager.findOne("sms_socket_arrive_again", criteria);
	}
	
	public static void insertReport(DBObject obj){
		MongoDBHandler manager = MongoDBHandler.getInstance();
		
		BasicDBObject record = new BasicDBObject();
		Object _id = record.get("_id");
		
		//将原始对象中的所有字段拷贝一份;
		record.putAll(obj);
		// record was just created empty, so _id is null here and the copied _id is removed. The
		// insert therefore adds a new document instead of reusing the source's id.
		if(_id != null){
			record.put("_id", _id);
		}else{
			record.removeField("_id");
		}
		// A first-time report starts at pushnum 0, so it matches a getAgainReports query for
		// pushnum 0.
		Integer pushnum = (Integer) obj.get("pushnum");
		if(pushnum == null){
			record.put("pushnum", 0);
		}
		record.put("inserttime", System.currentTimeMillis()/1000);
		String spId = (String) record.get("spId");
		//sp号为空，不进行保存
		if(spId != null && !"".equals(spId)){
			manager.insert("sms_socket_arrive_again", record);
		}
	}
	
	/**
	 * The list is inserted as given, without the pushnum, inserttime or spId handling that
	 * insertReport applies.
	 */
	public static void insertBatchReport(List<DBObject> objs) throws Exception{
		MongoDBHandler manager = MongoDBHandler.getInstance();
		manager.insertBatch("sms_socket_arrive_again", objs);
	}
	
	
	/**
	 * A single object is deleted by _id alone. Two or more are deleted with one $in query. An
	 * empty list leaves an empty $in with spId "", which matches nothing.
	 */
	public static void deleteReportMongoBatch(List<DBObject> ids) throws Exception{
		MongoDBHandler manager = MongoDBHandler.getInstance();
		if(ids != null){
			if(ids.size() == 1){
				deleteReport(ids.get(0));
			}else{
				String spId = "";
				List<ObjectId> list = new ArrayList<ObjectId>();
				for(DBObject dbObject : ids){
					ObjectId oid = (ObjectId) dbObject.get("_id");
					spId = (String) dbObject.get("spId");
					list.add(oid);
				}
				BasicDBObject criteria = new BasicDBObject();
				BasicDBObject query = new BasicDBObject();
				query.put("$in", list);
				criteria.put("_id", query);
				// spId takes the value from the last object in the loop, so every id is deleted
				// only if it belongs to that SP.
				criteria.put("spId", spId);
				manager.delete("sms_socket_arrive", criteria);
			}
		}
		
	}
	
}
