/*
 * Serves one SMPP client connection. run reads PDUs in a loop and answers binds through login,
 * which checks the client and fills the per-connection fields. After a successful bind, run starts
 * a report push thread and a reply push thread. Submits go through parserSubmit to sendSubmit,
 * which picks the carrier with isValid and derives the access and extension numbers. A short
 * message is queued as one JSON message to MQ; long-message segments are cached in Redis until all
 * of them have arrived. run closes the connection when isBinded() is 0 for any non-bind PDU, so
 * the fields login sets are in place before a submit reads them.
 */
package cn.com.talrolor.sms.protocol.smpp.server;

import cn.com.talrolor.sms.Thread.ReplyPushThread;
import cn.com.talrolor.sms.Thread.ReportPushThread;
import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.ChannelAccessNumHandler;
import cn.com.talrolor.sms.handler.LongMsgHandler;
import cn.com.talrolor.sms.handler.ReportHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.sms.mq.SendToRedisHandler;
import cn.com.talrolor.sms.protocol.smpp.SMPPActiveTestMessage;
import cn.com.talrolor.sms.protocol.smpp.SMPPActiveTestMessageResp;
import cn.com.talrolor.sms.protocol.smpp.SMPPApi;
import cn.com.talrolor.sms.protocol.smpp.SMPPBaseMessage;
import cn.com.talrolor.sms.protocol.smpp.SMPPBindReceiver;
import cn.com.talrolor.sms.protocol.smpp.SMPPBindReceiverResp;
import cn.com.talrolor.sms.protocol.smpp.SMPPBindTransmitter;
import cn.com.talrolor.sms.protocol.smpp.SMPPBindTransmitterResp;
import cn.com.talrolor.sms.protocol.smpp.SMPPDeliverMessageResp;
import cn.com.talrolor.sms.protocol.smpp.SMPPSubmitMessage;
import cn.com.talrolor.sms.protocol.smpp.SMPPSubmitMessageResp;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SystemMessage;
import cn.com.talrolor.sms.util.ValidUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * One instance is created for each accepted socket and runs on its own thread. Its instance fields
 * hold the login state of that one connection.
 */
public class SMPPListener implements Runnable{
	private static final Logger log = LoggerFactory.getLogger(SMPPListener.class);
	private SMPPApi api;
	/**
	 * Overwritten with the system id of every bind attempt, including failed ones.
	 */
	private String clientId = "";
	private String spId;
	/**
	 * These three access numbers are set only by a successful login and stay null until then.
	 * sendSubmit strips them as prefixes from the source address.
	 */
	private String unicom_num; //联通的接入号
	private String mobile_num; //移动的接入号
	private String telcom_num; //电信的接入号
	private String ip;
	/**
	 * Set from the SP record on any bind whose client id is found, before the IP and password
	 * checks. It is handed to ReportPushThread.
	 */
	private String reportType = null; //是否需要状态报告、上行等
	/**
	 * Set only on a successful login; sendSubmit dereferences it.
	 */
	private UserInfo sp = null;
	
	/**
	 * These patterns are static and shared by every listener. They start from configuration, and
	 * isValid may replace them with patterns read from Redis.
	 */
	private static volatile String lt_regexp = SystemMessage.getString("lt_mdn");
	private static volatile String dx_regexp = SystemMessage.getString("dx_mdn");
	private static volatile String yd_regexp = SystemMessage.getString("yd_mdn");
	private static volatile Pattern lt = Pattern.compile(lt_regexp);
	private static volatile Pattern dx = Pattern.compile(dx_regexp);
	private static volatile Pattern yd = Pattern.compile(yd_regexp);
	
	/**
	 * Defaults to "1". Then sendSubmit prefixes "00" to any destination that lacks it, for example
	 * "8612345" becomes "008612345".
	 */
	private static String guojiadd00 = SystemMessage.getString("guojiadd00","1");
	
	/**
	 * The remote IP is read once here. It is used for the IP check in login and is passed to the
	 * reply thread and into each queued JSON message.
	 */
	public SMPPListener(SMPPApi api) {
		this.api = api;
		this.ip =api.getRemoteIp();
	}

	public void run(){
		// MDC is per-thread. This entry is set on the session's own thread.
		MDC.put("ip",api.getRemoteIp());
		try {
			// The loop ends only through a return (peer gone, failed bind, unbound traffic) or an
			// exception.
			while (true) {
				SMPPBaseMessage baseMsg = api.receiveMsg();
				// A null PDU is treated as the peer having closed the connection.
				if (baseMsg == null) {
					log.info("receiveMsg:" + baseMsg+",close connection");
					api.close();
					return;
				}
				if(baseMsg instanceof SMPPActiveTestMessage){
					log.debug("receiveMsg:" + baseMsg);
				}else{
					log.info("receiveMsg:" + baseMsg);
				}
				
				// A transmitter bind is handled only when the connection is not already bound as a
				// transmitter (state 1). A repeated transmitter bind gets no response. A
				// connection bound as receiver goes through login again.
				if(baseMsg instanceof SMPPBindTransmitter){
					if(api.isBinded() != 1){
						SMPPBindTransmitter loginMsg = (SMPPBindTransmitter)baseMsg;
						SMPPBindTransmitterResp loginRespMsg = new SMPPBindTransmitterResp();
						// The response is sent before the binding state is checked, so the client
						// gets the status even when its bind fails.
						int status = login(loginMsg);
						loginRespMsg.setSequenceNumber(baseMsg.getSequenceNumber());
						loginRespMsg.setSystemId(loginMsg.getSystemId());
						loginRespMsg.setCommandStatus(status);
						api.sendMsg(loginRespMsg);
						// This tests the binding state, not the status. A failed transmitter bind
						// therefore closes even a connection that was already bound as receiver
						// (state 2).
						if (api.isBinded() != 1) {
							log.info("login fail:" + loginRespMsg);
							api.close();
							return;
						} else {
							MDC.put("clientId", this.clientId);
							log.info("login succ!");
							//启动状态报告获取线程
						  ReportPushThread report = new ReportPushThread(api, spId,"2", reportType);
							report.start();
							log.info("start report Thread!");
							//启动上行回复取线程
							ReplyPushThread reply = new ReplyPushThread(api, clientId, spId,this.ip);
						  reply.start();
							log.info("start reply Thread!");
						}
					}
					
				}else if(baseMsg instanceof SMPPBindReceiver){
					// This mirrors the transmitter branch, using state 2 and the receiver overload
					// of login.
					if(api.isBinded() != 2){
						SMPPBindReceiver loginMsg = (SMPPBindReceiver)baseMsg;
						SMPPBindReceiverResp loginRespMsg = new SMPPBindReceiverResp();
						int status = login(loginMsg);
						loginRespMsg.setSequenceNumber(baseMsg.getSequenceNumber());
						loginRespMsg.setSystemId(loginMsg.getSystemId());
						loginRespMsg.setCommandStatus(status);
						api.sendMsg(loginRespMsg);
						if (api.isBinded() != 2) {
							log.info("login fail:" + loginRespMsg);
							api.close();
							return;
						} else {
							MDC.put("clientId", this.clientId);
							log.info("login succ!");
								//启动状态报告获取线程
						  ReportPushThread report = new ReportPushThread(api,spId,"2", reportType);
							report.start();
							log.info("start report Thread!");
							//启动上行回复取线程
							ReplyPushThread reply = new ReplyPushThread(api, clientId , spId,this.ip);
						  reply.start();
							log.info("start reply Thread!");
						}
					}
				}else{
					// State 0 means no bind has succeeded. Any non-bind PDU in that state closes
					// the session.
					if(api.isBinded() == 0){
						api.close();
						log.info("not bind,close the connection!");
						return;
					}
					if(baseMsg instanceof SMPPSubmitMessage){
						parserSubmit(baseMsg);
					}else if (baseMsg instanceof SMPPDeliverMessageResp){
							SMPPDeliverMessageResp deliver = (SMPPDeliverMessageResp)baseMsg;
							log.info( this.ip +" ,Deliver resp:"+deliver);
							String msgId = deliver.getMsgId();
							if(msgId==null ||"".equals(msgId)){
								ReportHandler.deleteSmppReportAgain(deliver.getSequenceNumber());
							}else{
								ReportHandler.deleteReportAgain(msgId);
							}
					}else if(baseMsg instanceof SMPPActiveTestMessage){
						SMPPActiveTestMessageResp resp = new SMPPActiveTestMessageResp();
						resp.setSequenceNumber(baseMsg.getSequenceNumber());
						api.sendMsg(resp);
					}
				}
			}
		} catch(Exception e) {
			log.error("接收消息异常:" + e.getMessage());
			api.close();
		}
	}
	
	/**
	 * One sequence value is generated per submit. It becomes the msgId of the response and the id
	 * of the queued or cached segment. Status 0 means accepted and 1 means not accepted. For a
	 * long-message segment, the status reflects the Redis write or the final MQ send.
	 */
	public void parserSubmit(SMPPBaseMessage baseMsg)  throws Exception {
		SMPPSubmitMessage submitmsg = (SMPPSubmitMessage)baseMsg;
		byte[] bMsgContent = submitmsg.getbMsgContent();
		String msgContent = submitmsg.getMsgContent();
		byte msgFmt = submitmsg.getDataCoding();
		//流水号
		String sn = SequenceGenerator.generatSMPPSequence();
		String mdn = submitmsg.getDestinationAddr();
		String srcId = submitmsg.getSourceAddr();
		
		boolean send_result = sendSubmit(bMsgContent,msgContent,mdn,srcId,msgFmt,sn);
		
		SMPPSubmitMessageResp resp = new SMPPSubmitMessageResp();
		resp.setSequenceNumber(baseMsg.getSequenceNumber());
		if(send_result){
			resp.setCommandStatus(0);
		}else{
			resp.setCommandStatus(1);
		}
		resp.setMsgId(sn);
		api.sendMsg(resp);
	}
	
	/**
	 * Returns true when the message was queued to MQ or the segment was cached in Redis. Returns
	 * false on a rejected segment header or a failed createJson on the short path.
	 */
	public boolean sendSubmit(byte[] bMsgContent,String msgContent,String mdn, String srcId,byte msgFmt,String sn_str) throws Exception{
		LongMsgHandler longMsgHandler = new LongMsgHandler();
		// From the raw bytes and data coding, this decides whether the submit is a long-message
		// segment and fills its reference number, segment count, index and text.
		longMsgHandler.parserMsgSmpp(bMsgContent, msgFmt);
		boolean isLongMsg = longMsgHandler.isLongMsg();
		longMsgHandler.setMsgId(sn_str);
		boolean send_result = false;
		String extendNo = "";
		// 1 is unicom, 2 is mobile, 3 is telecom and -1 is none of these. With -1 and a source
		// address present, extendNo stays "" and accessNo is the whole source address.
		int mdn_type = isValid(mdn);
		String accessNo = "";
		// When a source address is given, accessNo is all of it and extendNo is whatever follows
		// the SP's access number. For example, unicom_num "10690" and srcId "1069012" give
		// extendNo "12".
		if(srcId!=null){
			 accessNo = srcId;
			 if(mdn_type == 1){
				
				if(unicom_num!=null && !"".equals(unicom_num) && srcId.startsWith(unicom_num) && srcId.length()>unicom_num.length()){
					extendNo = srcId.substring(unicom_num.length());
				}else{
					String[] unicom_prefixs = ChannelAccessNumHandler.getUnicom();
					String srcId_suffix = null;
					String sp_suffix = null;
					if(unicom_prefixs!=null){
						// In both loops, the first prefix in array order that matches and is
						// strictly shorter wins.
						for(int i=0;i<unicom_prefixs.length;i++){
							String unicom_prefix = unicom_prefixs[i];
							if(unicom_prefix!=null && srcId.startsWith(unicom_prefix) && srcId.length()>unicom_prefix.length()){
								srcId_suffix = srcId.substring(unicom_prefix.length());
								break;
							}
						}
					}
					if(unicom_num!=null && unicom_prefixs!=null){
						for(int i=0;i<unicom_prefixs.length;i++){
							String unicom_prefix = unicom_prefixs[i];
							if(unicom_prefix!=null && unicom_num.startsWith(unicom_prefix) && unicom_num.length()>unicom_prefix.length()){
								sp_suffix = unicom_num.substring(unicom_prefix.length());
								break;
							}
						}
					}
					// extendNo is set only when the remainder is strictly longer than the SP
					// suffix; otherwise it stays "".
					if(srcId_suffix!=null && sp_suffix!=null && srcId_suffix.startsWith(sp_suffix) && srcId_suffix.length()>sp_suffix.length()){
						extendNo = srcId_suffix.substring(sp_suffix.length());
					}
					log.info("srcId_suffix:"+srcId_suffix+",sp_suffix:"+sp_suffix);
				}
			}else if(mdn_type == 2){
				// Same two-step derivation as the unicom branch, using the mobile access number
				// and channel prefixes.
				if(mobile_num!=null && !"".equals(mobile_num) && srcId.startsWith(mobile_num) && srcId.length()>mobile_num.length()){
					extendNo = srcId.substring(mobile_num.length());
				}else{
					String[] mobile_prefixs = ChannelAccessNumHandler.getMobile();
					String srcId_suffix = null;
					String sp_suffix = null;
					if(mobile_prefixs!=null){
						for(int i=0;i<mobile_prefixs.length;i++){
							String mobile_prefix = mobile_prefixs[i];
							if(mobile_prefix!=null && srcId.startsWith(mobile_prefix) && srcId.length()>mobile_prefix.length()){
								srcId_suffix = srcId.substring(mobile_prefix.length());
								break;
							}
						}
					}
					if(mobile_num!=null && mobile_prefixs!=null){
						for(int i=0;i<mobile_prefixs.length;i++){
							String mobile_prefix = mobile_prefixs[i];
							if(mobile_prefix!=null && mobile_num.startsWith(mobile_prefix) && mobile_num.length()>mobile_prefix.length()){
								sp_suffix = mobile_num.substring(mobile_prefix.length());
								break;
							}
						}
					}
					if(srcId_suffix!=null && sp_suffix!=null && srcId_suffix.startsWith(sp_suffix) && srcId_suffix.length()>sp_suffix.length()){
						extendNo = srcId_suffix.substring(sp_suffix.length());
					}
					log.info("srcId_suffix:"+srcId_suffix+",sp_suffix:"+sp_suffix);
				}
			}else if(mdn_type == 3){
				// Same two-step derivation as the unicom branch, using the telecom access number
				// and channel prefixes.
				if(telcom_num!=null && !"".equals(telcom_num) && srcId.startsWith(telcom_num) && srcId.length()>telcom_num.length()){
					extendNo = srcId.substring(telcom_num.length());
				}else{
					String[] telecom_prefixs = ChannelAccessNumHandler.getTelecom();
					String srcId_suffix = null;
					String sp_suffix = null;
					if(telecom_prefixs!=null){
						for(int i=0;i<telecom_prefixs.length;i++){
							String telecom_prefix = telecom_prefixs[i];
							if(telecom_prefix!=null && srcId.startsWith(telecom_prefix) && srcId.length()>telecom_prefix.length()){
								srcId_suffix = srcId.substring(telecom_prefix.length());
								break;
							}
						}
					}
					if(telcom_num!=null && telecom_prefixs!=null){
						for(int i=0;i<telecom_prefixs.length;i++){
							String telecom_prefix = telecom_prefixs[i];
							if(telecom_prefix!=null && telcom_num.startsWith(telecom_prefix) && telcom_num.length()>telecom_prefix.length()){
								sp_suffix = telcom_num.substring(telecom_prefix.length());
								break;
							}
						}
					}
					if(srcId_suffix!=null && sp_suffix!=null && srcId_suffix.startsWith(sp_suffix) && srcId_suffix.length()>sp_suffix.length()){
						extendNo = srcId_suffix.substring(sp_suffix.length());
					}
					log.info("srcId_suffix:"+srcId_suffix+",sp_suffix:"+sp_suffix);
				}
			}
		}else{
			// With no source address, accessNo is the SP's number for the detected carrier and
			// extendNo stays "". A -1 carrier leaves accessNo "".
			if(mdn_type == 1){
				accessNo = this.unicom_num;
			}else if(mdn_type == 2) {
				accessNo = this.mobile_num;
			}else if(mdn_type == 3){
				accessNo = this.telcom_num;
			}
		}
		// This runs after carrier detection, so isValid saw the number without the added "00". The
		// long-message cache key uses the prefixed form.
		if("1".equals(guojiadd00) && !mdn.startsWith("00")){
			mdn = "00" + mdn;
		}
		
		log.info("accessNo:"+accessNo+",extendNo:"+extendNo+",isLongMsg:"+isLongMsg);
		String sp_type = sp.getSp_type();
		String send_priority = sp.getSend_priority();
		// An empty priority becomes "1". The topic is "hy_" or "yx_" followed by the priority.
		if(send_priority==null || "".equals(send_priority)){
			send_priority ="1";
		}
		if(!isLongMsg){
			JSONObject object = new JSONObject();
			try{
				object = SendToRedisHandler.getInstance().createJson(sp, mdn, msgContent,extendNo, sn_str,clientId,accessNo,this.ip,"1",msgFmt);
			}catch(Exception e){
				e.printStackTrace();
				log.error("send object:"+e.getMessage(),e);
				// nothing is queued, and the submit is answered as not accepted
				return false;
			}
			// If createJson returned no id, the MQ message id falls back to this submit's
			// sequence number.
			String id = object.getString("id");
			if(id ==null) id =sn_str;
			// The configured list is comma-separated and empty entries are skipped, so an empty
			// setting never matches. A match raises the priority to "5" (topic "hy_5") only when
			// sp_type is "1".
			String bigTopicContents = SystemMessage.getString("big_topic_sgip_special_content", "");
			List<String> bigTopicContentsList = Arrays.asList(bigTopicContents.split(","));
			boolean special_content_flag =false;
			for(String content:bigTopicContentsList){
				if(!content.isEmpty() && msgContent.contains(content)){
					special_content_flag =true;
					break;
				}
			}
			if("1".equals(sp_type)){
				if(special_content_flag){
					send_priority = "5";
				}
				String topic ="hy_"+send_priority;
				// The MQ send result becomes the status of the submit response.
				send_result = MQFactory.getInstance().send(object.toJSONString(),topic,"smpp",id);
			}else{
				String topic ="yx_"+send_priority;
				send_result = MQFactory.getInstance().send(object.toJSONString(),topic,"smpp",id);
			}
		}else{
			//长短信分段先缓存，收齐后合并发送
			int num = longMsgHandler.getNum();
			int seg_size = longMsgHandler.getSize();
			int seg_index = longMsgHandler.getIndex();
			// A bad segment header (count below 1, or index outside 1..count) is answered with
			// status 1 and nothing is cached.
			if(seg_size < 1 || seg_index < 1 || seg_index > seg_size){
				log.info("invalid long msg,size:"+seg_size+",index:"+seg_index);
				return false;
			}
			// The key combines destination and reference number, so segments with the same pair
			// share one cached array even across connections. Each write gives it a one-hour
			// expiry.
			String key = "lm_"+mdn+"_"+num;
			JSONArray longArrays = null;
			String longArrayStr = JedisUtil.get(key);
			
			// For the first segment seen, an array holding just this segment is stored; the result
			// of the Redis write is returned.
			if(StringUtils.isBlank(longArrayStr)){
				longArrays = new JSONArray();
				JSONObject longObject = new JSONObject();
				longObject.put("mdn", longMsgHandler.getMdn());
				longObject.put("msgContent", longMsgHandler.getMsgContent());
				longObject.put("size", longMsgHandler.getSize());
				longObject.put("index", longMsgHandler.getIndex());
				longObject.put("num", longMsgHandler.getNum());
				longObject.put("isLongMsg", longMsgHandler.isLongMsg());
				// msgId is sn_str, set at the start of sendSubmit. Storing it lets the merged
				// message list every segment's id.
				longObject.put("msgId", longMsgHandler.getMsgId()==null ?"":longMsgHandler.getMsgId());
				longArrays.add(longObject);
				send_result = JedisUtil.set(key, longArrays.toJSONString(),3600l,TimeUnit.SECONDS);
				log.info("wait long msg,add index:"+longMsgHandler.getIndex()+",content:"+longMsgHandler.getMsgContent());
			}else {
				longArrays = JSONArray.parseArray(longArrayStr);
				// A resent segment replaces its cached copy, so only distinct segments count.
				for(int i=longArrays.size()-1;i>=0;i--){
					if(longArrays.getJSONObject(i).getIntValue("index")==longMsgHandler.getIndex()){
						longArrays.remove(i);
					}
				}
				// After dropping any cached copy of this index, having size-1 cached entries means
				// this segment completes the set. Example: size 3 with indexes 1 and 2 cached
				// gives 2 ≥ 2, so the message is merged.
				int size = longMsgHandler.getSize();
				if(longArrays.size()>=size-1){
					// Slots are indexed by index-1. The current segment fills its slot first, then
					// the cached ones fill theirs, and cached indexes outside 1..size are skipped.
					String[] str = new String[size];
					String[] sn_array = new String[size];
					int index = longMsgHandler.getIndex();
					str[index-1] = longMsgHandler.getMsgContent();
					sn_array[index-1] = sn_str;
					for (int i = 0; i < longArrays.size(); i++) {
						JSONObject tmpJson = longArrays.getJSONObject(i);
						index = tmpJson.getIntValue("index");
						if(index < 1 || index > size){
							continue;
						}
						str[index-1] = tmpJson.getString("msgContent");
						sn_array[index-1] = tmpJson.getString("msgId");
					}
					StringBuffer buff = new StringBuffer();
					StringBuffer sn_buff = new StringBuffer();
					// Text is joined in index order, with empty slots adding nothing. Ids are
					// comma-joined in the same order, for example "a,b,c".
					for(int i=0;i<str.length;i++){
						if(str[i]==null) str[i]="";
						buff.append(str[i]);
						if(i>0) sn_buff.append(",");
						sn_buff.append(sn_array[i]);
					} 
					// Unlike the short path, an exception here is not caught. It propagates
					// through parserSubmit to run, which closes the connection.
					JSONObject object= SendToRedisHandler.getInstance().createJson(sp, mdn, buff.toString(), extendNo,sn_buff.toString(),clientId,accessNo,this.ip,"1",msgFmt);
					log.info("send long msg:"+key);
					String bigTopicContents = SystemMessage.getString("big_topic_sgip_special_content", "");
					List<String> bigTopicContentsList = Arrays.asList(bigTopicContents.split(","));
					boolean special_content_flag =false;
					for(String content:bigTopicContentsList){
						if(!content.isEmpty() && buff.toString().contains(content)){
							special_content_flag =true;
							break;
						}
					}
					String id = object.getString("id");
					// The fallback id is the sequence value of segment 1.
					if(id ==null) id =sn_array[0];
					if("1".equals(sp_type)){
						if(special_content_flag){
							send_priority = "5";
						}
						String topic ="hy_"+send_priority;
						send_result = MQFactory.getInstance().send(object.toJSONString(),topic,"smpp",id); 
					}else{
						String topic = "yx_"+send_priority;
						send_result = MQFactory.getInstance().send(object.toJSONString(),topic,"smpp",id);
					}
					// The cache key is removed whether or not the MQ send succeeded.
					JedisUtil.del(key);
				}else {
					// Not complete yet: the segment is appended and the whole array is rewritten,
					// which restarts the one-hour expiry.
					JSONObject longObject = new JSONObject();
					longObject.put("mdn", longMsgHandler.getMdn());
					longObject.put("msgContent", longMsgHandler.getMsgContent());
					longObject.put("size", longMsgHandler.getSize());
					longObject.put("index", longMsgHandler.getIndex());
					longObject.put("num", longMsgHandler.getNum());
					longObject.put("isLongMsg", longMsgHandler.isLongMsg());
					longObject.put("msgId", longMsgHandler.getMsgId()==null ?"":longMsgHandler.getMsgId());
					longArrays.add(longObject);
					send_result =JedisUtil.set(key, longArrays.toJSONString(),3600l,TimeUnit.SECONDS);
					log.info("wait long msg,add index:"+longMsgHandler.getIndex());
				}
			}
		}
		
		return send_result;
	}
	
	/**
	 * Returns 0 on success, 1 for an unknown client id or a wrong password, and 2 when
	 * ValidUtil.validIp returns a non-null string. Only success sets binding state 1 and loads the
	 * SP fields used by sendSubmit.
	 */
	public int login(SMPPBindTransmitter loginMsg){
		clientId = loginMsg.getSystemId();
		UserInfo sp = SpInfoCache.getSpByCode(clientId);
		if(sp==null){
			return 1;
		}
		String passwd = sp.getPassword();
		reportType = sp.getReporttype();
		String remote_password = loginMsg.getPassword();
		//比对IP地址
		String return_str = ValidUtil.validIp(sp, this.ip);
		if(return_str != null){
			return 2;
		}
		log.info("login:"+clientId);
		if(remote_password.equals(passwd)){
			api.setBinded(1);
			api.setClientId(clientId);
			this.spId = sp.getSpId();
			this.sp = sp;
			unicom_num = sp.getUnicom_num();
			mobile_num = sp.getMobil_num();
			telcom_num = sp.getTel_num(); 
			return 0;
		}
		else
			return 1;
	}
	
	/**
	 * Same checks as the transmitter overload, but success sets binding state 2.
	 */
	public int login(SMPPBindReceiver loginMsg){
		clientId = loginMsg.getSystemId();
		UserInfo sp = SpInfoCache.getSpByCode(clientId);
		if(sp==null){
			return 1;
		}
		String passwd = sp.getPassword();
		reportType = sp.getReporttype();
		String remote_password = loginMsg.getPassword();
		//比对IP地址
		String return_str = ValidUtil.validIp(sp, this.ip);
		if(return_str != null){
			return 2;
		}
		log.info("login:"+clientId);
		if(remote_password.equals(passwd)){
			api.setBinded(2);
			api.setClientId(clientId);
			this.spId = sp.getSpId();
			this.sp = sp;
			unicom_num = sp.getUnicom_num();
			mobile_num = sp.getMobil_num();
			telcom_num = sp.getTel_num(); 
			return 0;
		}
		else
			return 1;
	}
	
	// 判断号码为移动还是联通还是电信
	public static int isValid(String mdn) {
		// Segment patterns are reloaded from Redis on every call. A non-empty value that differs
		// from the current one replaces the shared static pattern for all connections; the
		// pattern is set before its text, so a thread that sees the new text sees its pattern.
		String unicomRegex = JedisUtil.get("unicom_segment_number");
		if (unicomRegex != null && !"".equals(unicomRegex) && !unicomRegex.equals(lt_regexp)) {
			lt = Pattern.compile(unicomRegex);
			lt_regexp = unicomRegex;
		}
		String mobileRegex = JedisUtil.get("mobile_segment_number");
		if (mobileRegex != null && !"".equals(mobileRegex) && !mobileRegex.equals(yd_regexp)) {
			yd = Pattern.compile(mobileRegex);
			yd_regexp = mobileRegex;
		}
		String telecomRegex = JedisUtil.get("telecom_segment_number");
		if (telecomRegex != null && !"".equals(telecomRegex) && !telecomRegex.equals(dx_regexp)) {
			dx = Pattern.compile(telecomRegex);
			dx_regexp = telecomRegex;
		}
		
		// The country code is stripped before matching: "+86", then "86", then "0086". For
		// example, "+8613…" is matched as "13…".
		if(mdn.startsWith("+86")){
			mdn = mdn.substring(3);
		}else if(mdn.startsWith("86")){
			mdn = mdn.substring(2);
		}else if(mdn.startsWith("0086")){
			mdn = mdn.substring(4);
		}
		
		// Patterns are tried in the order unicom, telecom, mobile, so a number matching several
		// gets the first match. -1 means no match.
		if (lt.matcher(mdn).matches()) {
			return 1;
		} else if(dx.matcher(mdn).matches()) {
			return 3;
		} else if(yd.matcher(mdn).matches()) {
			return 2;
		} else {
			return -1;
		}
	}
}
