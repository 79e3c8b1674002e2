/*
 * Fetches pending replies for one SP account over HTTP and confirms each batch after it has been
 * forwarded. getReplys posts the account's credentials to the http_reply_url setting. It parses
 * the body into key=value pairs plus a "replys=" JSON array, and remembers the batch ID.
 * confirmReplys then posts that ID to http_replyConfirm_url and forgets it, so the two calls must
 * alternate in that order. All instances share one pooled HttpClient.
 */
package cn.com.talrolor.sms.protocol.custom.client;

import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyHandler {
	private static final Logger log = LoggerFactory.getLogger(ReplyHandler.class);
	private static String parsePattern = "([^=&]+)=([^&]*)";
	private static Pattern pattern = Pattern.compile(parsePattern);
	
	private String spCode;//帐号
	private String loginName;
	private String password;
	/**
	 * The batch getReplys returned last, confirmed by confirmReplys once its replies are sent.
	 */
	private String replyId;
	
	private static HttpClient hc = null;

	static {
		MultiThreadedHttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = httpConnectionManager
				.getParams();
		params.setDefaultMaxConnectionsPerHost(50);
		params.setMaxTotalConnections(100);
		params.setConnectionTimeout(5000);// 设置请求超时时间
		params.setSoTimeout(10000);//设置读取超时时间
		hc = new HttpClient(httpConnectionManager);
	}
	
	
	public ReplyHandler(String clientId,String spCode) {
		UserInfo sp = SpInfoCache.getSpByCode(spCode,clientId);
		// spCode is replaced by the value stored in the cached record, not the argument.
		this.spCode=sp.getSpCode();
		this.loginName=sp.getUser_name();
		this.password=sp.getPassword();
	}
	
	/**
	 * 调研api,上行获取回复信息
	 */
	public JSONArray getReplys(){
		PostMethod post = new PostMethod(SystemMessage.getString("http_reply_url"));
		String resp_str=null;
		JSONArray array=new JSONArray();
		// Any failure, including a body that is not valid JSON, is logged, and the result is an
		// empty array rather than null. releaseConnection returns the connection to the shared
		// pool in every case.
		try{
			post.addParameter("SpCode", spCode);
			post.addParameter("LoginName", loginName);
			post.addParameter("Password", password);
			hc.executeMethod(post);
			resp_str = new String(post.getResponseBody(), "utf-8");
			log.debug(spCode+","+loginName+","+resp_str);
			array=parseReplyString(resp_str);
		}catch (Exception e) {
			e.printStackTrace();
			log.error(spCode +","+loginName+","+ e);
		}finally{
			post.releaseConnection();
		}
		return array;
	}
	
	private JSONArray parseReplyString(String reply_str)throws Exception {
		JSONArray array=new JSONArray();
		Map record = parse(reply_str);
		// The batch ID is kept for confirmReplys only after REPLYS has parsed as JSON.
		if(record.containsKey("REPLYS")){
			String replys = (String)record.get("REPLYS");
			array=JSON.parseArray(replys);
			
			replyId=(String)record.get("ID");
		}
		return array;
	}
	
	/**
	 * Confirms the batch getReplys returned last, once its replies are sent. A batch left
	 * unconfirmed, as when the link drops part way, comes again.
	 */
	public void confirmReplys(){
		if(replyId!=null && !"".equals(replyId)){
			postReplyConfirm(replyId);
			replyId=null;
		}
	}
	
	/**
	 * Example: "id=42&result=0&replys=[{"t":"a=b&c"}]" splits at the first "replys=". The JSON
	 * goes to REPLYS untouched, so its '=' and '&' create no keys. The prefix "id=42&result=0&"
	 * yields ID=42 and RESULT=0, with keys upper-cased and values trimmed.
	 */
	private Properties parse(String line) {
		Properties result = new Properties();
		String str="";
		if(line.contains("replys=")){
			String[] tmp=line.split("replys=",2);
			result.put("REPLYS", tmp[1]);
			log.debug(spCode+","+loginName+","+tmp[1]);
			str=tmp[0];
		}else{
			str=line;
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
	 * The request is sent as UTF-8 but the response is decoded as GBK. Errors are only printed,
	 * and confirmReplys clears the ID regardless, so this instance does not retry a failed
	 * confirmation.
	 */
	private void postReplyConfirm(String id) {
		String info = null;
		PostMethod post = new PostMethod(SystemMessage.getString("http_replyConfirm_url"));
		try {
			post.getParams().setParameter("http.protocol.content-charset","utf-8");
			post.addParameter("SpCode", spCode);
			post.addParameter("LoginName", loginName);
			post.addParameter("Password", password);
			post.addParameter("id", id);
			hc.executeMethod(post);
			info = new String(post.getResponseBody(),"gbk");
			log.info("postReplyConfirm,id:"+id+",result:"+info);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
	}
	   
}
