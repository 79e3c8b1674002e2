/*
 * Serves one FCMP client connection on its own thread, reading messages from an FCMPApi until the
 * peer exits, the stream ends or an error occurs. A login looks up the SP in SpInfoCache, checks
 * the source IP and the password and, on success, marks the api bound and keeps the SP and its
 * numbers in fields. Each later submit uses those fields to build a JSON object, which is sent to
 * the message queue, and the client gets the queue result. With listenType 0, any non-login
 * message on an unbound connection closes it.
 */
package cn.com.talrolor.sms.protocol.custom.server;

import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.sms.mq.SendToRedisHandler;
import cn.com.talrolor.sms.protocol.custom.FCMPActiveTestMessage;
import cn.com.talrolor.sms.protocol.custom.FCMPActiveTestRespMessage;
import cn.com.talrolor.sms.protocol.custom.FCMPApi;
import cn.com.talrolor.sms.protocol.custom.FCMPBaseMessage;
import cn.com.talrolor.sms.protocol.custom.FCMPDeliverRespMessage;
import cn.com.talrolor.sms.protocol.custom.FCMPExitMessage;
import cn.com.talrolor.sms.protocol.custom.FCMPExitRespMessage;
import cn.com.talrolor.sms.protocol.custom.FCMPLoginMessage;
import cn.com.talrolor.sms.protocol.custom.FCMPLoginRespMessage;
import cn.com.talrolor.sms.protocol.custom.FCMPReportRespMessage;
import cn.com.talrolor.sms.protocol.custom.FCMPSubmitMessage;
import cn.com.talrolor.sms.protocol.custom.FCMPSubmitRespMessage;
import cn.com.talrolor.sms.protocol.util.Entity;
import cn.com.talrolor.sms.util.SystemMessage;
import cn.com.talrolor.sms.util.ValidUtil;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class FCMPListener implements Runnable{
	private final static Logger log= LoggerFactory.getLogger(FCMPListener.class);
	private FCMPApi api;
	private String clientId="";
	private String unicom_num;
	private String mobile_num;
	private String telcom_num;
	private String ip;
	private int listenType=0;//0:未登录时关闭连接
	/**
	 * Set only by a successful login; login uses a local of the same name, so this field stays
	 * null until a password matches.
	 */
	private UserInfo sp=null;
	
	
	
	public FCMPListener(FCMPApi api,int listenType){
		this.api=api;
		this.listenType=listenType;
		this.ip=api.getRemoteIp();
	}
	
	
	public void run(){
		// MDC values are per thread, so "ip" and, after login, "clientId" are set on this one.
		MDC.put("ip", api.getRemoteIp());
		
		try {
			FCMPBaseMessage baseMsg = null;
			while(true){
				baseMsg = api.receiveMsg();
				if (baseMsg == null) {
					log.info("receiveMsg:" + baseMsg + ",close connection");
					api.close();
					break;
				}
				
				// An active test is answered with the same sequence number but still falls through
				// to the checks below, so on an unbound listenType 0 connection it is replied to
				// and then closed.
				if (baseMsg instanceof FCMPActiveTestMessage) {
					log.debug("receiveMsg:" + baseMsg);
					FCMPActiveTestRespMessage respMessage = new FCMPActiveTestRespMessage();
					respMessage.setSequenceNumber(baseMsg.getSequenceNumber());
					api.sendMsg(respMessage);
				} else {
					log.info("receiveMsg:" + baseMsg);
					log.info(Entity.getByteString(baseMsg.toBytes()));
				}

				if (baseMsg instanceof FCMPLoginMessage) {
					// A second login on an already bound connection gets no reply and changes
					// nothing.
					if (api.isBinded()) {
						continue;
					}
					FCMPLoginMessage loginMsg = (FCMPLoginMessage) baseMsg;
					FCMPLoginRespMessage loginRespMsg = new FCMPLoginRespMessage();
					int status = login(loginMsg);

					loginRespMsg.setSequenceNumber(baseMsg.getSequenceNumber());

					loginRespMsg.setResult(String.valueOf(status));
					api.sendMsg(loginRespMsg);
					// Only status 0 sets the bound flag, so statuses 1 and 2 both end here after
					// the response has been sent.
					if (api.isBinded() == false) {
						log.info("login fail:" + loginRespMsg);
						api.close();
						return;
					}
						
					MDC.put("clientId", this.clientId);
					log.info("login succ!" + this.unicom_num);
					
				}else{
					if (api.isBinded() == false && this.listenType == 0) {
						api.close();
						log.info("not bind,close the connection!");
						return;
					}
				
					if (baseMsg instanceof FCMPSubmitMessage) {
						FCMPSubmitMessage submitmsg = (FCMPSubmitMessage) baseMsg;
						String msgContent = submitmsg.getMessageContent();
						
						String mdn = submitmsg.getUserNumber();
						String sn_str = submitmsg.getSequenceNumber();	
						boolean send_result=false;
						String extendNo = "";
						// extendNo is always empty here, and the submit's sequence number goes
						// into both the JSON and the queue send.
						JSONObject object=SendToRedisHandler.getInstance().createJson(sp, mdn, msgContent,extendNo, sn_str,this.clientId, this.unicom_num, ip,"1",(byte)0);
						send_result=MQFactory.getInstance().send(object.toJSONString(), SystemMessage.getString("topic"), "fcmp", sn_str);
						FCMPSubmitRespMessage resp = new FCMPSubmitRespMessage();
						resp.setSequenceNumber(baseMsg.getSequenceNumber());
						// The reply is 0 when the queue accepts the message and 30 otherwise;
						// nothing is retried.
						if(send_result){
							resp.setResult("0");
						}else{
							resp.setResult("30");
						}
						api.sendMsg(resp);
					} else if (baseMsg instanceof FCMPDeliverRespMessage) {
						FCMPDeliverRespMessage message = (FCMPDeliverRespMessage) baseMsg;
					} else if (baseMsg instanceof FCMPReportRespMessage) {
						FCMPReportRespMessage message = (FCMPReportRespMessage) baseMsg;
						
					}else{
						// Other message types are ignored; only an exit is answered, after which
						// the connection is closed and the loop left.
						if(baseMsg instanceof FCMPExitMessage){
							FCMPExitRespMessage exitRespMessage=new FCMPExitRespMessage();
							exitRespMessage.setSequenceNumber(baseMsg.getSequenceNumber());
							api.sendMsg(exitRespMessage);
							log.info("receiveMsg:FCMPExitMessage,close connection");
							api.close();
							break;
						}
					}
				}
			}
		
		} catch (Exception e) {
			// Any exception, from parsing, sending or the queue, is logged without a stack trace
			// and closes the connection.
			log.error("接收消息异常:" + e.getMessage());
			api.close();
		}
		
		
		log.info("FCMPListener is over");
	}

	/**
	 * Returns 0 when the SP exists, ValidUtil.validIp returns null for the client IP and the
	 * password equals the stored one. It returns 2 when the IP check returns anything non-null,
	 * and 1 when the SP is unknown or the password differs. clientId is taken from the login name
	 * before any check, so it holds the attempted name even on failure. Example: a known SP with
	 * an allowed IP and a wrong password gives 1 and leaves the api unbound.
	 */
	public int login(FCMPLoginMessage loginMsg){
		this.clientId= loginMsg.getLoginName();
		String spCode=loginMsg.getSpCode();
		UserInfo sp=SpInfoCache.getSpByCode( spCode,this.clientId);
		log.info("UserInfo:"+sp);
		if(sp==null){
			return 1;
		}else{			
			String local_passwd = sp.getPassword();
			String request_password = loginMsg.getPassword();
			String return_str=ValidUtil.validIp(sp, this.ip);
			if (return_str != null) {
				return 2;
			}

			if (local_passwd.equals(request_password)) {
				api.setBinded(true);
				api.setClientId(this.clientId);
				this.sp=sp;
				this.unicom_num=sp.getUnicom_num();
				this.mobile_num=sp.getMobil_num();
				this.telcom_num=sp.getTel_num();
				
				return 0;
			}
		}
		
		return 1;
	}



}
