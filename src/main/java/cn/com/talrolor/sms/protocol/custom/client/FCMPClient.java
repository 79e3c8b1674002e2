/*
 * Reads a file of connection lines and starts one client thread per valid line, each of which
 * holds one FCMPApi link open and restarts it after it drops. Before any thread is created, main
 * loads user and SP data and sets up MongoDB or a relational database, chosen by the userMongoFlag
 * setting. Each thread looks up its SP's credentials and alternates between connecting and waiting
 * on the api's monitor for a disconnect. Every successful connect starts a listener, a report-push
 * thread and a reply-push thread that share that api. A failed connect closes the api and retries
 * after 30 seconds.
 */
package cn.com.talrolor.sms.protocol.custom.client;

import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.MongoDBHandler;
import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.handler.UserInfoHandler;
import cn.com.talrolor.sms.protocol.custom.FCMPApi;
import cn.com.talrolor.sms.protocol.custom.server.FCMPListener;
import cn.com.talrolor.sms.util.DbUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class FCMPClient extends Thread{
	private static final Logger log = LoggerFactory.getLogger(FCMPClient.class);
	
	private static String userMongoFlag=SystemMessage.getString("userMongoFlag");
	private String ip;
	private int port;
	private String clientId;
	private String spCode;//用户名
	
	
	/**
	 * Fields are assigned before start(), so run() sees them; the object begins running as soon as
	 * it is constructed, and callers need not keep a reference.
	 */
	public FCMPClient(String ip, int port, String clientId,String spCode){
		try {
			this.ip=ip;
			this.port=port;
			this.clientId=clientId;
			this.spCode=spCode;
			this.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void run(){
		log.info(clientId+"start sgip client");
		
		UserInfo sp = SpInfoCache.getSpByCode(spCode,clientId);
		log.info(clientId+sp);
		String password=sp.getPassword();

		FCMPApi mtApi= new FCMPApi();
		mtApi.setHost(ip);
		mtApi.setPort(port);
		// The remote IP is the same value as the host it connects to.
		mtApi.setRemoteIp(ip);
		mtApi.setClientId(clientId);
		mtApi.setSpCode(spCode);
		mtApi.setPassword(password);
		  
		// On the first pass the api is not connected, so the loop goes straight to connect(); the
		// wait branch matters only after a link exists.
		while(true){
			// 当连接时，自己锁住自己，等待断开时，被通知
			if(mtApi.isConnected()){
				synchronized(mtApi){
					try {
						log.info("connect succ wait");
						// Checked again under the lock: a drop that came before it has already
						// notified, and close() marks the api disconnected before notifying.
						while(mtApi.isConnected()){
							mtApi.wait();
						}
						log.info("notify");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// A 30-second pause separates a detected drop from the next connect attempt.
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
			
			try {
				// MDC is per thread, so log lines from this client thread carry its clientId.
				MDC.put("clientId", clientId);
				mtApi.connect();
				log.info("succ connect:"+ip+":"+port);
				String spId=sp.getSpId();
				String reportType=sp.getReporttype();
				
				FCMPListener nl = new FCMPListener(mtApi,1);
				new Thread(nl).start();
				
				log.info("start report Thread!");
				ReportPushThread reportPushThread = new ReportPushThread(mtApi,spId,"1",reportType);
				reportPushThread.start();
				
				log.info("start reply Thread!");
				// Both push threads end themselves once api.isConnected() is false, so each
				// reconnect starts a fresh set against the same api object.
				ReplyPushThread replyPushThread= new ReplyPushThread(mtApi,clientId,spCode);
				replyPushThread.start();
			} catch (Exception e1) {
				e1.printStackTrace();
				log.error(clientId+" fail connect:"+ip+":"+port);
				mtApi.close();
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		}
	}
	
	/**
	 * Handlers and the database are set up before the loop, so this happens before any client
	 * thread starts and looks up its SP.
	 */
	public static void main(String[] args) {
		String sp_file = SystemMessage.getString("sp_file");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(sp_file))))) {
			String line = null;
			
			UserInfoHandler.getInstance().process();
			SpInfoHandler.getInstance().process();
			if("1".equals(userMongoFlag)){
				MongoDBHandler.getInstance();
			}else{
				DbUtil.configure();
			}
			
			// Example: "a b  c d" splits into ["a","b","","c","d"] because of the double space, so
			// clientId becomes "" and spCode "c". Fields after the fourth are ignored.
			while ((line = reader.readLine()) != null) {
				// A line is "ip port clientId spCode", split on single whitespace characters;
				// lines with fewer than four fields, or with a non-numeric port, are skipped.
				String[] ss = line.split("\\s");
				String ip=null;
				String port=null;
				String clientId= null;
				String spCode=null;
				if (ss != null && ss.length >= 1) {
					ip= ss[0];
				}
				if (ss != null && ss.length >= 2) {
					port = ss[1];
				}
				if (ss != null && ss.length >= 3) {
					clientId = ss[2];
				}
				if (ss != null && ss.length >= 4) {
					spCode = ss[3];
				}
				
				log.info(ip+","+port+","+clientId+","+spCode);
				if (ip != null && port != null && clientId != null && spCode!= null) {
					// A non-numeric port is logged and only that line is skipped; the remaining
					// lines still start clients.
					try {
						new FCMPClient(ip, Integer.valueOf(port), clientId,spCode);
					} catch (NumberFormatException e) {
						log.error(line + ":" + e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			log.error(e.toString());
		}
	}

}
