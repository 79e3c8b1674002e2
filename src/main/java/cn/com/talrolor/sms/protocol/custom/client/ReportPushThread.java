/*
 * Repeatedly polls stored status reports for one SP and pushes them over the api. The reports come
 * from MongoDB when userMongoFlag is "1" and from MySQL otherwise. A report is deleted only when
 * api.sendReport returns true; a send that fails or throws leaves it stored for the next poll. The
 * loop pauses 5 seconds between polls. Once the api is disconnected it closes the api and exits. A
 * static map holds one lock per spId, so push threads from successive reconnects of the same SP
 * never poll and delete at the same time.
 */
package cn.com.talrolor.sms.protocol.custom.client;

import cn.com.talrolor.sms.handler.ReportHandler;
import cn.com.talrolor.sms.handler.ReportMysqlHandler;
import cn.com.talrolor.sms.protocol.custom.FCMPApi;
import cn.com.talrolor.sms.util.SystemMessage;

import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportPushThread extends Thread{
	private static final Logger log = LoggerFactory.getLogger(ReportPushThread.class);
	
	private FCMPApi api;
	private String spId;	
	private String type;
	private String reportType;
	
	private static Map<String, Object> sp_lock_map = new ConcurrentHashMap<String, Object>();
	/**
	 * Read once when the class loads; changing the setting later has no effect on running threads.
	 */
	private static String userMongoFlag=SystemMessage.getString("userMongoFlag");
	
	public ReportPushThread(FCMPApi api, String spId,String type,String reportType){
		this.api=api;
		this.spId = spId;
		this.type = type;
		this.reportType =reportType;
		
		if (!sp_lock_map.containsKey(spId)) {
			Object obj = new Object();
			sp_lock_map.put(spId, obj);
		}
	}
	
	public void run() {
		while(true){
			try{
				// Unlike the reply thread, the first poll runs immediately and the 5-second sleep
				// comes after each pass.
				if(api.isConnected()){
					Object lock = sp_lock_map.get(spId);
					synchronized (lock) {	
						List<DBObject> list = null;
						if("1".equals(userMongoFlag)){
							list = ReportHandler.getReports(spId, type,reportType);
						}else{
							list = ReportMysqlHandler.getReportsFromMysql(spId, type,reportType);
						}
						
						// 向SP推送状态报告
						if (list != null && list.size() > 0) {
							log.info(spId + ",report size:" + list.size());
							for (int i = 0; i < list.size(); i++) {
								DBObject obj = list.get(i);
							
								boolean b = false;
								try {
									b = api.sendReport(obj);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// 删除已推送的状态报告
								if (b) {
									// The Mongo path deletes by the whole report object, while the
									// MySQL path deletes by the record's "id" field.
									if("1".equals(userMongoFlag)){
										ReportHandler.deleteReport(obj);
									}else{
										ReportMysqlHandler.deleteReportFromMysql((String)obj.get("id"));
									}
								}	
							}
							list = null;
						}
					}	
				}else{
					api.close();
					log.info(spId+":ReportPushThread is over");
					break;
				}
			}catch (Exception e) {
				e.printStackTrace();
				log.error(spId + ":" + e);
			}
			
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
