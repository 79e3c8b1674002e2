/*
 * Pulls inbound SMS replies for one SP account and confirms each batch, and looks up reply data
 * kept in MongoDB and MySQL. The constructor copies the SP's code and credentials from
 * SpInfoCache. getReplys posts those credentials to the configured reply URL and turns the
 * response into a JSON array through parse and parseReplyString, which keep the batch ID in
 * replyId. confirmReplys later posts that ID back through postReplyConfirm. The HTTP client and
 * its connection pool are static and shared by every instance, while replyId belongs to each
 * instance.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.dao.SmsSocketApiArriveDAO;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyHandler {
	private static final Logger log = LoggerFactory.getLogger(ReplyHandler.class);
	/**
	 * Matches one key=value pair. The key holds no '=' or '&', and the value stops at the next '&'
	 * and may be empty.
	 */
	private static String parsePattern = "([^=&]+)=([^&]*)";
	private static Pattern pattern = Pattern.compile(parsePattern);
	
	private String spCode;
	private String loginName;
	private String password;
	/**
	 * The batch getReplys returned last, confirmed by confirmReplys once its replies are sent.
	 */
	private String replyId;
	/**
	 * One pooled client serves every ReplyHandler, so the pool limits below apply across all SP
	 * accounts together.
	 */
	private static HttpClient hc = null;
	//每次从mongo查询回复的最大条数
	public static int LIMIT = 1000;
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	static {
		MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = manager.getParams();
		//每个主机的最大连接数
		params.setDefaultMaxConnectionsPerHost(500);
		//最大总连接数
		params.setMaxTotalConnections(500);
		//设置客户端和服务器建立连接超时
		params.setConnectionTimeout(5000);
		//设置socket通讯数据超时
		params.setSoTimeout(10000);
		hc = new HttpClient(manager);
	}
	
	/**
	 * The SP is looked up by clientId, and its SP code, user name and password are kept for every
	 * later request this handler makes.
	 */
	public ReplyHandler(String clientId) {
		UserInfo sp = SpInfoCache.getSpByCode(clientId);
		this.spCode = sp.getSpCode();
		this.loginName = sp.getUser_name();
		this.password = sp.getPassword();
	}

	
	/**
	 * Posts the SP credentials and passes ip on as X-Forwarded-For. Any failure is logged and
	 * yields an empty array, never an exception. The batch stays unconfirmed until confirmReplys.
	 */
	public JSONArray getReplys(String ip) {
		PostMethod post = new PostMethod(SystemMessage.getString("http_reply_url"));
		JSONArray array = new JSONArray();
		try {
			post.getParams().setParameter("http.protocol.content-charset", "utf-8");
			post.addRequestHeader("X-Forwarded-For", ip);
			post.addParameter("SpCode", spCode);
			post.addParameter("LoginName", loginName);
			post.addParameter("Password", password);
			hc.executeMethod(post);
			String resp_str = new String(post.getResponseBody(), "utf-8");
			log.debug(spCode + "," + loginName + "," + resp_str);
			array = parseReplyString(resp_str);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(spCode + "," + loginName + "," + e);
		} finally {
			// Returns the connection to the shared pool on both success and failure, so repeated
			// polls do not hold pooled connections.
			post.releaseConnection();
		}
		return array;
	}
	
	/**
	 * Removes exactly one stored reply, matched only by the _id of the given object.
	 */
	public void deleteReply(DBObject obj){
		MongoDBHandler manager = MongoDBHandler.getInstance();
		
		BasicDBObject criteria = new BasicDBObject();
		criteria.put("_id", obj.get("_id"));
		manager.delete("sms_socket_reply", criteria);
	}
	
	public List<DBObject> getReplysFromMongo() throws Exception{
		BasicDBObject map = new BasicDBObject();
		map.put("spId", spCode);
		BasicDBObject time = new BasicDBObject();
		// 259200000 ms is 3 × 24 × 3600 × 1000, so only replies created in the last three days
		// match. The yyyyMMddHHmmss strings have a fixed width, which makes string comparison
		// follow time order.
		time.put("$gt", sdf.format(new Date(System.currentTimeMillis() - 259200000L)));
		map.put("createtime", time);
		
		return MongoDBHandler.getInstance().find("sms_socket_reply", map, LIMIT);
	}
	
	/**
	 * The batch ID is kept for confirmReplys only after REPLYS has parsed as JSON. If parsing
	 * throws, the caller returns an empty array.
	 */
	private JSONArray parseReplyString(String reply_str) throws Exception{
		JSONArray array = new JSONArray();
		Properties props = parse(reply_str);
		// With no replys= part, the result is an empty array and replyId keeps its earlier value.
		if(props.containsKey("REPLYS")){
			String replys = (String) props.get("REPLYS");
			array = JSON.parseArray(replys);
			// The key is upper case because parse upper-cases every key, so a response field sent
			// as "id" is read here.
			replyId = (String) props.get("ID");
		}
		return array;
	}

	/**
	 * Confirms the batch getReplys returned last, once its replies are sent. A missing or empty ID
	 * skips confirmation. A batch left unconfirmed, as when the link drops part way, comes again.
	 */
	public void confirmReplys(){
		if(replyId != null && !"".equals(replyId)){
			postReplyConfirm(replyId);
			// replyId is cleared whether or not postReplyConfirm succeeded, so a second call does
			// not send the same ID again.
			replyId = null;
		}
	}
	
	
	/**
	 * Example: "result=0&id=77&replys=[{...}]" gives REPLYS "[{...}]", and its head
	 * "result=0&id=77&" gives RESULT "0" and ID "77". Keys and values are trimmed, and keys are
	 * upper-cased.
	 */
	private Properties parse(String line) {
		Properties result = new Properties();
		String str = "";
        if(line.contains("replys=")){
        	// The limit of 2 splits only at the first "replys=" and keeps everything after it as
        	// reply text. The pairs in front of that marker are the only ones read as keys.
        	String[] tmp = line.split("replys=", 2);
        	result.put("REPLYS", tmp[1]);
        	log.debug(spCode + "," + loginName + "," +tmp[1]);
        	str = tmp[0];
        }else{
        	str = line;
        }
        Matcher m = pattern.matcher(str);
        while (m.find()) {
            String key = m.group(1).trim();
            String value = m.group(2).trim();
            result.put(key.toUpperCase(), value);
        }
        return result;
	}
	
	/**
	 * Sends SP credentials plus the batch id. A failure only prints a stack trace, and the
	 * response text is logged without being checked.
	 */
	private void postReplyConfirm(String id){
		String info = null;
		PostMethod post = new PostMethod(SystemMessage.getString("http_replyConfirm_url"));
		try {
			post.getParams().setParameter("http.protocol.content-charset", "utf-8");
			post.addParameter("SpCode", spCode);
			post.addParameter("LoginName", loginName);
			post.addParameter("Password", password);
			post.addParameter("id", id);
			hc.executeMethod(post);
			info = new String(post.getResponseBody(), "utf-8");
			log.info("postReplyConfirm,id:" + id + ",result:" + info);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			post.releaseConnection();
		}
	}
	
	/**
	 * Each call creates a new DAO and returns whatever it finds for this SP and mobile number.
	 */
	public String getCallMdnFromMysql(String spId, String mdn) throws Exception{
		SmsSocketApiArriveDAO dao = new SmsSocketApiArriveDAO();
		return dao.getCallMdnFromMysql(spId, mdn);
	}
	
	public String getCallMdnFromMysql(String spId, String mdn, String accessNo) throws Exception{
		SmsSocketApiArriveDAO dao = new SmsSocketApiArriveDAO();
		return dao.getCallMdnFromMysql(spId, mdn, accessNo);
	}
	
	/**
	 * Finds the task record for this SP and mobile number, keeps only callmdn and takes the one
	 * with the greatest time. It returns null when nothing matches.
	 */
	public String getCallMdnFromMongo(String spId, String mdn) throws Exception{
		String  callmdn = null;
		BasicDBObject reply_json = new BasicDBObject();
		reply_json.put("mdn", mdn);
		reply_json.put("spid", spId);
		
		BasicDBObject projection = new BasicDBObject();
		projection.put("callmdn", 1);
		BasicDBObject sort = new BasicDBObject();
		sort.put("time", -1);
		
		DBObject obj = MongoDBHandler.getInstance().findOneSort("sms_socket_task_sn", reply_json, projection, sort);
		if(obj != null){
			callmdn = (String) obj.get("callmdn");
		}
		
		return callmdn;
	}
	//通过新的上行接码根据手机号查询到第一次通知返回的原始上行接码
	public String getOldCallMdnFromMongo(String spId, String mdn, String newCallmdn) throws Exception{
		String  callmdn = null;
		BasicDBObject reply_json = new BasicDBObject();
		reply_json.put("mdn", mdn);
		reply_json.put("spid", spId);
		reply_json.put("newcallmdn", newCallmdn);
		
		BasicDBObject projection = new BasicDBObject();
		projection.put("oldcallmdn", 1);
		BasicDBObject sort = new BasicDBObject();
		// Sorting on _id in descending order takes the most recently inserted mapping.
		sort.put("_id", -1);
		
		DBObject obj = MongoDBHandler.getInstance().findOneSort("sms_socket_callmdn", reply_json, projection, sort);
		if(obj != null){
			callmdn = (String) obj.get("oldcallmdn");
		}
		
		return callmdn;
	}
	
	public String getCallMdnFromMongo(String spId, String mdn, String accessNo) throws Exception{
		String  callmdn = null;
		BasicDBObject reply_json = new BasicDBObject();
		reply_json.put("mdn", mdn);
		reply_json.put("spid", spId);
		// This local pattern hides the static one. It matches any callmdn that starts with
		// accessNo, ignoring case, and the newest such record by time wins.
		Pattern pattern=Pattern.compile("^" + accessNo+ ".*$", Pattern.CASE_INSENSITIVE );
		reply_json.put("callmdn", pattern);
		
		BasicDBObject projection = new BasicDBObject();
		projection.put("callmdn", 1);
		BasicDBObject sort = new BasicDBObject();
		sort.put("time", -1);
		
		DBObject obj = MongoDBHandler.getInstance().findOneSort("sms_socket_task_sn", reply_json, projection, sort);
		if(obj != null){
			callmdn = (String) obj.get("callmdn");
		}
		
		return callmdn;
	}
}
