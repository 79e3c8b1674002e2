/*
 * Serves one accepted CMPP connection on its own thread: it reads messages in a loop,
 * authenticates the first login, then queues submitted short messages and records delivery
 * responses. A successful login starts report and reply push threads. When userMongoFlag is "1" it
 * also starts three re-push threads that share the lock object; the listener calls notifyAll on
 * that lock when it closes after a credential change or an exception. Every message after login
 * first re-checks the cached SP password and IP. A submit then refreshes the SP fields, is
 * answered with a generated message id, and goes to sendSubmit, which queues it at once or first
 * joins long-message parts in Redis.
 */
package cn.com.talrolor.sms.protocol.cmpp.server;

import cn.com.talrolor.sms.Thread.ReplyPushThread;
import cn.com.talrolor.sms.Thread.ReportPushAgainThread;
import cn.com.talrolor.sms.Thread.ReportPushThread;
import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.LongMsgHandler;
import cn.com.talrolor.sms.handler.ReportHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.sms.mq.SendToRedisHandler;
import cn.com.talrolor.sms.protocol.cmpp.CMPPActiveTestMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPActiveTestRespMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPApi;
import cn.com.talrolor.sms.protocol.cmpp.CMPPBaseMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPDeliverRespMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPLoginMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPLoginRespMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPSubmitMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPSubmitRespMessage;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPDeliverRespMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPLoginRespMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPSubmitMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPSubmitRespMessage30;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.Entity;
import cn.com.talrolor.sms.protocol.util.MD5;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.FileIntervalWriter;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SystemMessage;
import cn.com.talrolor.sms.util.ValidUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class CMPPListener implements Runnable  {
	private static final Logger log = LoggerFactory.getLogger(CMPPListener.class);
	private CMPPApi api;
	/**
	 * Taken from the login message in login() and used as the key for every SpInfoCache lookup
	 * afterwards.
	 */
	private String clientId = "";//ClientId 帐号
	private String spId;//spId 企业代码 
	private String unicom_num;//unicom_num 联通接入号
	private String mobile_num;
	private String telcom_num;
	private String default_callmdn;
	private String ip;
	/**
	 * Copied from the SP record during login, even when login then fails, and passed to
	 * ReportPushThread.
	 */
	private String reportType = "";
	private UserInfo sp = null;
    /**
     * The regex strings and compiled patterns start from configuration; isValid replaces them
     * whenever Redis holds a different non-empty regex.
     */
    private static volatile String lt_regexp = SystemMessage.getString("lt_mdn");
    private static volatile String dx_regexp = SystemMessage.getString("dx_mdn");
    private static volatile String yd_regexp = SystemMessage.getString("yd_mdn");
    private static volatile Pattern lt = Pattern.compile(lt_regexp);
    private static volatile Pattern dx = Pattern.compile(dx_regexp);
    private static volatile Pattern yd = Pattern.compile(yd_regexp);
    
    private static String cmpp_report_resp_backup_path = SystemMessage.getString("cmpp_report_resp_backup_path");
    private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
    /**
     * Receives the msgId of each deliver response, writing to files with prefix cmpp_reportresp_,
     * suffix .txt and date pattern yyyyMMdd.
     */
    private static FileIntervalWriter writer = new FileIntervalWriter(
	    cmpp_report_resp_backup_path, "cmpp_reportresp_", ".txt", "yyyyMMdd");
    private static String retrypush = SystemMessage.getString("retrypush");
    private static String writelog = SystemMessage.getString("writelog");
    
 	/**
 	 * Shared with the three ReportPushAgainThread instances, which are woken through notifyAll on
 	 * this object when the connection is closed on a credential change or an exception.
 	 */
 	private   Object lock = new Object();
    
	public CMPPListener(CMPPApi api) {
		this.api = api;
		// Captured once; both login and isPasswordOrIpChanged validate this address against the
		// SP's allowed IPs.
		this.ip = api.getRemoteIp();
	}
	
	public void run() {
		MDC.put("ip", api.getRemoteIp());
		try {
			while(true){
				CMPPBaseMessage baseMsg = api.receiveMsg();
				   
				// A null message ends the listener and closes the connection, without notifying
				// the lock.
				if (baseMsg == null) {
					log.info(spId + ",receiveMsg:" + baseMsg+",close connection");
					api.close();	
					return;
				}else {
					if(baseMsg instanceof CMPPActiveTestMessage){
						log.debug("receiveMsg:" + baseMsg);
					}else{
						log.info(spId + ",receiveMsg:" + baseMsg);
						if(log.isDebugEnabled())
							log.debug(Entity.getByteString(baseMsg.toBytes()));
					}
					
				}
					
				// A login is handled only while the connection is unbound, so a second login after
				// a successful bind gets no response.
				if (baseMsg instanceof CMPPLoginMessage) {
					if(!api.isBinded()){
						CMPPLoginMessage loginMsg = (CMPPLoginMessage)baseMsg;
						int  status = login(loginMsg);
						// Version byte 0x30 selects the 3.0 response, whose status is an int; any
						// other version gets the 2.0 response with a byte status.
						if(loginMsg.getVersion() == (byte)0x30){
							//版本3.0
							CMPPLoginRespMessage30 loginRespMsg = new CMPPLoginRespMessage30();
							loginRespMsg.setSequenceNumber(baseMsg.getSequenceNumber());
							loginRespMsg.setServerAuth(loginMsg.getClientAuth());
							loginRespMsg.setStatus(status);
							loginRespMsg.setVersion(loginMsg.getVersion());
							
							// The negotiated version is stored on the api before the response is
							// sent.
							api.setVersion(loginMsg.getVersion());
							api.sendMsg(loginRespMsg);
							log.info("login resp:" + loginRespMsg);
						}else{
							//默认版本2.0
							CMPPLoginRespMessage loginRespMsg = new CMPPLoginRespMessage();
							loginRespMsg.setSequenceNumber(baseMsg.getSequenceNumber());
							loginRespMsg.setServerAuth(loginMsg.getClientAuth());
							loginRespMsg.setStatus((byte)status);
							loginRespMsg.setVersion(loginMsg.getVersion());
							
							api.setVersion(loginMsg.getVersion());
							api.sendMsg(loginRespMsg);
							log.info("login resp:" + loginRespMsg);
						}
						// login() sets the bound flag only when it returns 0, so statuses 1 to 3
						// close the connection after their response has gone out.
						if(api.isBinded() == false){
							 api.close();
							 return;
					      }
					      
					      MDC.put("clientId", clientId);
					      log.info(spId + ",login succ!");
					      ReportPushThread report = new ReportPushThread(api, spId, "2",reportType);
					      report.start();
					      log.info(spId + ",start report Thread:" + ip);
					      ReplyPushThread reply = new ReplyPushThread(api, clientId, spId, ip);
					      reply.start();
					      log.info(spId + ",start reply Thread:" + ip);
					      // Three re-push threads with pushnum 0, 1 and 2 and durations 60, 180
					      // and 600. Only the last one is marked with setIslast.
					      if("1".equals(userMongoFlag)){
					    	  int pushnum=0;
							  int duration=60;
							  ReportPushAgainThread reportPushAgainThread = new ReportPushAgainThread(api, spId,pushnum, duration, lock);
							  reportPushAgainThread.start();
							  
							  pushnum=1;
							  duration=180;
							  ReportPushAgainThread reportPushAgainThread1 = new ReportPushAgainThread(api, spId,pushnum, duration, lock);
							  reportPushAgainThread1.start();
							  
							  pushnum=2;
							  duration=600;
							  ReportPushAgainThread reportPushAgainThread2 = new ReportPushAgainThread(api, spId,pushnum, duration, lock);
							  reportPushAgainThread2.setIslast(true);
							  reportPushAgainThread2.start();
						      log.info(spId + ",start againreport Thread:" + ip);
					      }	
					}
				}else{
					// Any non-login message on an unbound connection closes it.
					if(api.isBinded()==false){
						 api.close();
						 log.info("not bind,close the connection!");
						 return;
				    }
					// Runs for every message, active tests included, so a password or IP change in
					// the cache drops the connection at the next message.
					boolean changeflag = isPasswordOrIpChanged();
					if(changeflag){
						log.error(spId + ",sp password is changed");
						api.close();	
						synchronized (lock) {
							lock.notifyAll();  
						}
						return;
					}
					
					if(baseMsg instanceof CMPPSubmitMessage){
						// Reloads SP fields before parsing so that sendSubmit uses the current
						// access numbers and SP record.
						flushParam();
					    parserSubmit(baseMsg);
					}else if(baseMsg instanceof CMPPSubmitMessage30){
						flushParam();
					    parserSubmit30(baseMsg);
					}else if(baseMsg instanceof CMPPDeliverRespMessage){
					    CMPPDeliverRespMessage  deliver = (CMPPDeliverRespMessage) baseMsg;
					    String msgId=  deliver.msgIdString();
					    // The responded msgId is written to the backup file and, in the
					    // userMongoFlag "1" mode, removed from the pending re-push reports.
					    writer.writeRecord(msgId);
					    if("1".equals(userMongoFlag)){
					    	ReportHandler.deleteReportAgain(msgId);
					    }
					}else if(baseMsg instanceof CMPPDeliverRespMessage30){
					    CMPPDeliverRespMessage30  deliver = (CMPPDeliverRespMessage30) baseMsg;
					    String msgId=  deliver.msgIdString();
					    writer.writeRecord(msgId);
					    if("1".equals(userMongoFlag)){
					    	ReportHandler.deleteReportAgain(msgId);
					    }
					}else if (baseMsg instanceof CMPPActiveTestMessage) {
						  
					      // The active-test response reuses the request's sequence number.
					      CMPPActiveTestRespMessage resp = new CMPPActiveTestRespMessage();
					      resp.setSequenceNumber(baseMsg.getSequenceNumber());
					      api.sendMsg(resp);
					}
				}
			}
		}catch (Exception e) {
			log.error(spId + "，接收消息异常:"+e.getMessage());
		    api.close();
		    synchronized (lock) {
				lock.notifyAll();  
			}
		}

	}
  
	/**
	 * Acknowledges a 2.0 submit with status 0 and a freshly generated msgId before forwarding, so
	 * the client always sees success. A queueing failure or exception is only logged.
	 */
	public void parserSubmit(CMPPBaseMessage baseMsg) throws Exception {
		CMPPSubmitMessage submitmsg = (CMPPSubmitMessage)baseMsg;
		byte[] bMsgContent = submitmsg.getBMsgContent();
		String msgContent = submitmsg.getMsgContent();
		byte msgFmt = submitmsg.getMsgFmt();
		byte[] sn = SequenceGenerator.generatCMPPSequence();
		// The hex form of the generated id is the msgId used in the queue message and in
		// long-message assembly.
		String sn_str = ByteUtil.byteArrayToHexString(sn);
		// Only the first destination number is forwarded.
		String mdn = submitmsg.getDestTermIdArray()[0];
		String srcId = submitmsg.getSrcId();
		CMPPSubmitRespMessage resp = new CMPPSubmitRespMessage();
		resp.setSequenceNumber(baseMsg.getSequenceNumber());
		resp.setStatus((byte)0);
		resp.setMsgId(sn);
		
		try {
			api.sendMsg(resp);
			boolean send_result = sendSubmit(bMsgContent, msgContent, mdn, srcId, msgFmt, sn_str);
			if(!send_result)
				log.error(spId + ","+mdn+","+sn_str+","+srcId+","+msgContent);
			
		}catch (Exception e){
			e.printStackTrace();
			log.error(spId + ","+mdn+","+sn_str+","+srcId+","+msgContent);
		}
	}
	
	/**
	 * Same flow as parserSubmit for the 3.0 submit and response classes, where the response status
	 * is an int.
	 */
	public void parserSubmit30(CMPPBaseMessage baseMsg) throws Exception {
		CMPPSubmitMessage30 submitmsg = (CMPPSubmitMessage30)baseMsg;
		byte[] bMsgContent = submitmsg.getBMsgContent();
		String msgContent = submitmsg.getMsgContent();
		byte msgFmt = submitmsg.getMsgFmt();
		byte[] sn = SequenceGenerator.generatCMPPSequence();
		String sn_str = ByteUtil.byteArrayToHexString(sn);
		String mdn = submitmsg.getDestTermIdArray()[0];
		String srcId = submitmsg.getSrcId();
		CMPPSubmitRespMessage30 resp = new CMPPSubmitRespMessage30();
		resp.setSequenceNumber(baseMsg.getSequenceNumber());
		resp.setStatus(0);
		resp.setMsgId(sn);
		
		try {
			api.sendMsg(resp);
			boolean send_result = sendSubmit(bMsgContent, msgContent, mdn, srcId, msgFmt, sn_str);
			if(!send_result)
				log.error(spId + ","+mdn+","+sn_str+","+srcId+","+msgContent);
			
		}catch (Exception e){
			e.printStackTrace();
			log.error(spId + ","+mdn+","+sn_str+","+srcId+","+msgContent);
		}
	}
	
	/**
	 * Returns the queue send result, or false when a long-message part was stored but the message
	 * is not yet complete. In that case the caller logs an error for each non-final part.
	 */
	public boolean sendSubmit(byte[] bMsgContent, String msgContent,String mdn, String srcId,byte msgFmt, String sn_str) throws Exception{
		LongMsgHandler longMsgHandler = new LongMsgHandler();
		longMsgHandler.parserMsg(bMsgContent, msgFmt);
		boolean isLongMsg = longMsgHandler.isLongMsg();
		longMsgHandler.setMsgId(sn_str);
		
		boolean send_result = false;
		String extendNo = "";
		String accessNo = "";
		//判断有没有默认接入号
		if(default_callmdn != null && !"".equals(default_callmdn)){
			if(srcId != null){
				accessNo = srcId;
				if(srcId.length() > default_callmdn.length()){//通过源号码得出扩展号
					extendNo = srcId.substring(default_callmdn.length());
				}
			}else{
				//没有源号码时使用配置的接入号
				accessNo = default_callmdn;
			}
			
		}else{
			//由接入号提取
			accessNo = srcId;
			// Without a default access number, the extension is whatever follows the first
			// unicom_num.length() characters of srcId.
			extendNo = srcId.substring(unicom_num.length());
		}
		String sp_type = sp.getSp_type();
		String send_priority = sp.getSend_priority();
		// An empty or missing priority falls back to "1".
		if(send_priority == null || "".equals(send_priority))
			send_priority="1";
		
		if(!isLongMsg){//普通短信
			
			JSONObject object = SendToRedisHandler.getInstance().createJson(sp, mdn, msgContent, extendNo, sn_str,
					 clientId, accessNo, ip,"1",msgFmt);
			
	        // The config value is a comma-separated list. Any non-empty entry contained in the
	        // content marks it as special; the empty entries that split produces are skipped.
	        String bigTopicContents = SystemMessage.getString("big_topic_sgip_special_content", "");
	        String[] bigTopicContentsList = bigTopicContents.split(",");
	        boolean special_content_flag=false;
    	    for (String content:bigTopicContentsList) {
    	        if (!content.isEmpty() && msgContent.contains(content)) {
    	        	special_content_flag=true;
    	        	break;
    	        }
    	    }
    	    
    	    long begintime = System.currentTimeMillis();
    	    
			// SP type "2" goes to topic yx_<priority> and every other type to hy_<priority>.
			// Special content forces priority 5 only on the hy branch, so priority "1" with
			// special content is sent to hy_5.
			if("2".equals(sp_type)){
				  
				send_result = MQFactory.getInstance().send(object.toJSONString(), "yx_"+send_priority,"cmpp",sn_str);
				long duration = System.currentTimeMillis() - begintime;
			    log.info("send_result:"+send_result+",yx_"+send_priority+":"+sn_str+",d:"+duration);
			    return send_result;
			}else{
				 if(special_content_flag)
					 send_priority="5";
				
				send_result = MQFactory.getInstance().send(object.toJSONString(), "hy_"+send_priority,"cmpp",sn_str);
				long duration = System.currentTimeMillis() - begintime;
			    log.info("send_result:"+send_result+",hy_"+send_priority+":"+sn_str+",d:"+duration);
				return send_result;
			}
		}else{//长短信
			
			int num = longMsgHandler.getNum();
			int size = longMsgHandler.getSize();
			int index = longMsgHandler.getIndex();
			log.info("accessNo:"+accessNo+",extendNo:"+extendNo+",mdn:"+mdn+",num:"+num+",size:"+size+",index:"+index+",sp_type:"+sp_type);
			// Rejects headers whose index is outside 1..size or whose size is not positive, before
			// anything is written to Redis.
			if (size <= 0 || index < 1 || index > size) {
				log.error(spId + ",invalid long msg header,size:" + size + ",index:" + index + "," + sn_str);
				return false;
			}
			// The counter key and the hash key are scoped by client, destination and long-message
			// reference number. Both expire after 600 seconds, and each arriving part resets the
			// expiry.
			String key = "lm_"+clientId+"_"+mdn+"_"+num;
			String key1 = "lo_"+clientId+"_"+mdn+"_"+num;
			// Each part is stored before it is counted, so the arrival that completes the count
			// finds the others in the hash. A resent part only overwrites its own entry.
			JSONObject longObject = new JSONObject();
			longObject.put("msgContent", longMsgHandler.getMsgContent());
			longObject.put("size", size);
			longObject.put("index", index);
			longObject.put("msgId", longMsgHandler.getMsgId() == null ? "" : longMsgHandler.getMsgId());
			JedisUtil.hset(key1, index+"", longObject.toJSONString());
			JedisUtil.expire(key1, 600);
			Long addresult = JedisUtil.incrBy(key, 1L);
			JedisUtil.expire(key, 600);
			
			// The parts are joined once the counter reaches size and the hash holds every index.
			Map<String, String> msg_map = addresult < size ? null : JedisUtil.hgetAll(key1);
			if (msg_map != null && msg_map.size() >= size) {
				String[] str = new String[size];
				String[] sn_array = new String[size];
				// The current part is placed directly, and the loop below rewrites the same slot
				// from the hash entry stored above.
				str[index-1] = longMsgHandler.getMsgContent();
				sn_array[index-1] = sn_str;
				//获取之前的很多的长短信,收集然后组装
				
					if (msg_map != null) {
						Iterator<String> it = msg_map.keySet().iterator();
						while (it.hasNext()) {
							String o_key = it.next();
							String tmpJsonStr = msg_map.get(o_key);
							JSONObject tmpJson = JSONObject.parseObject(tmpJsonStr);
							// Entries whose stored index falls outside 1..size are skipped rather
							// than overflowing the arrays.
							int o_index = tmpJson.getIntValue("index");
							if (o_index < 1 || o_index > size) {
								continue;
							}
							str[o_index - 1] = tmpJson.getString("msgContent");
							sn_array[o_index - 1] = tmpJson.getString("msgId");
						}
					}
				
				
				StringBuffer buff = new StringBuffer();
				StringBuffer sn_buff = new StringBuffer();
				// Missing slots become empty text. The part msgIds are joined with commas in index
				// order, giving the composite id passed to createJson.
				for (int i = 0; i < str.length; i++) {
				    if (str[i] == null) {
					str[i] = "";
				    }
				    buff.append(str[i]);
				    if(i > 0)
				    	sn_buff.append(",");
				    sn_buff.append(sn_array[i]);
				}
				// The joined content is trimmed before it goes into the queue message.
				JSONObject object = SendToRedisHandler.getInstance().createJson(sp, mdn,buff.toString().trim(), extendNo,sn_buff.toString(), clientId, accessNo,ip,"1",msgFmt);
					
				 String bigTopicContents = SystemMessage.getString("big_topic_sgip_special_content", "");
			    String[] bigTopicContentsList = bigTopicContents.split(",");
				boolean special_content_flag=false;
				if(bigTopicContentsList!=null && bigTopicContentsList.length>0){
					for (String content:bigTopicContentsList) {
						if (!content.isEmpty() && buff.toString().contains(content)) {
							special_content_flag=true;
							break;
						}
					}
				}
				
				long begin = System.currentTimeMillis();
				if("2".equals(sp_type)){
					// The first part's msgId is used as the queue send key for the joined message.
					send_result = MQFactory.getInstance().send(object.toJSONString(), "yx_"+send_priority,"cmpp",sn_array[0]);
					long duration = System.currentTimeMillis() - begin;
				    log.info("send_result:"+send_result+",yx_"+send_priority+":"+object.toJSONString()+",d:"+duration);
				}else{
					if(special_content_flag)
						send_priority="5";
					send_result = MQFactory.getInstance().send(object.toJSONString(), "hy_"+send_priority,"cmpp",sn_array[0]);
					long duration = System.currentTimeMillis() - begin;
				    log.info("send_result:"+send_result+",hy_"+send_priority+":"+object.toJSONString()+",d:"+duration);
				}
				// Both keys are deleted after the send whatever its result, so a failed send is
				// not retried from Redis.
				JedisUtil.del(new String[]{key});
				JedisUtil.del(new String[]{key1});
				
			}
		}
		
		return send_result;
	}
	
	/**
	 * Compares the password in the SP snapshot held since login or the last flushParam with the
	 * current cache entry. A null old password never counts as a change. Any non-null message from
	 * validIp for the connection's IP also counts as a change.
	 */
	public boolean isPasswordOrIpChanged(){
		//password
		boolean changeflag = false;
		String old_passwd = sp.getPassword();
		UserInfo new_sp = SpInfoCache.getSpByCode(clientId);
		String new_password = new_sp.getPassword();
		if(old_passwd != null && !old_passwd.equals(new_password)){
			log.info(clientId+",password changed");
			changeflag = true;
		}
		
		String return_str = ValidUtil.validIp(new_sp, ip);
        if(return_str != null){
        	log.info(clientId+",old:"+ip+",new:"+new_sp.getSpIp());
        	changeflag = true;
        }
        
		return changeflag;
	}
	
	/**
	 * Replaces the SP snapshot with the current cache entry, so the next isPasswordOrIpChanged
	 * compares against these values.
	 */
	public void flushParam(){
		UserInfo sp = SpInfoCache.getSpByCode(clientId);
		spId = sp.getSpId();
		this.sp = sp;
		unicom_num = sp.getUnicom_num();
		mobile_num = sp.getMobil_num();
		telcom_num = sp.getTel_num();
		default_callmdn = sp.getCallmdn();
        
	}
	
	/**
	 * Returns 0 on success, 1 for an unknown client, 2 when the IP is rejected and 3 when the
	 * authenticator does not match. The IP check runs before the authenticator comparison.
	 */
	public int login(CMPPLoginMessage loginMsg) {
		clientId = loginMsg.getClientId();
		UserInfo sp = SpInfoCache.getSpByCode(clientId);
		if (sp == null) {
	      return 1;
		}
		
		int time = loginMsg.getTimestamp();
		String passwd = sp.getPassword();
		String reporttype=sp.getReporttype();
		this.reportType=reporttype;
		// The expected authenticator is MD5.md5Cmpp over clientId, the cached password and the
		// login timestamp, compared with the client's bytes as hex strings.
		String local_clientAuth = ByteUtil.byteArrayToHexString(MD5.md5Cmpp(clientId, passwd, String.valueOf(time)));
		String remote_clientAuth = ByteUtil.byteArrayToHexString(loginMsg.getClientAuth());
		String return_str = ValidUtil.validIp(sp, ip);
		if(return_str != null)
          return 2;
		
		log.info(clientId+","+local_clientAuth + "," + remote_clientAuth);
		if (local_clientAuth.equals(remote_clientAuth)) {
		  // Only on a match does the connection become bound and take the SP identity and access
		  // numbers.
		  api.setBinded(true);
		  api.setClientId(clientId);
		  spId = sp.getSpId();
	      this.sp = sp;
		  api.setSpId(spId);
		  unicom_num = sp.getUnicom_num();
		  mobile_num = sp.getMobil_num();
		  telcom_num = sp.getTel_num();
		  default_callmdn = sp.getCallmdn();
		  log.info(clientId+","+unicom_num+","+telcom_num+","+telcom_num+" loginsucc");
		  return 0;
		}
		
		log.info(clientId + ",loginfail");
		return 3;
	}
	
	//返回号段归属：1 联通，2 移动，3 电信，-1 未知
	public static int isValid(String mdn) {
		// Each segment regex can be replaced at runtime from Redis; a pattern is recompiled only
		// when the stored string differs from the one in use.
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

	    // Strips a leading +86 or 86, so "+8613..." is matched as "13...".
	    if (mdn.startsWith("+86"))
	    	mdn = mdn.substring(3);
	    else if (mdn.startsWith("86"))
	    	mdn = mdn.substring(2);
	    
	    // Patterns are tried in the order unicom, telecom, mobile, and the first full match
	    // decides the result.
	    if (lt.matcher(mdn).matches())
	      return 1;
	    if (dx.matcher(mdn).matches())
	      return 3;
	    if (yd.matcher(mdn).matches()) {
	      return 2;
	    }
	    
	    return -1;
	}
	
}
