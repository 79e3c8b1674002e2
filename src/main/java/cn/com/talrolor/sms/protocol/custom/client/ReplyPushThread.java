/*
 * Every 5 seconds, while its api is connected, fetches one reply batch through ReplyHandler, sends
 * each entry with api.sendReply, then confirms the batch. When the api is found disconnected, it
 * closes the api and the thread ends. A static map holds one lock object per clientId for the life
 * of the process. Threads that successive reconnects start for the same clientId therefore never
 * run fetch, send and confirm at the same time.
 */
package cn.com.talrolor.sms.protocol.custom.client;

import cn.com.talrolor.sms.protocol.custom.FCMPApi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyPushThread extends Thread{
	private static final Logger log = LoggerFactory.getLogger(ReplyPushThread.class);
	
	private FCMPApi api;
	private String clientId;
	private String spCode;	

	private static Map<String, Object> sp_lock_map = new ConcurrentHashMap<String, Object>();
	private ReplyHandler replyHandler=null;
	
	public ReplyPushThread(FCMPApi api, String clientId,String spCode){
		this.api=api;
		this.clientId = clientId;
		this.spCode =spCode;
		
		this.replyHandler= new ReplyHandler(clientId,spCode);
		if (!sp_lock_map.containsKey(clientId)) {
			Object obj = new Object();
			sp_lock_map.put(clientId, obj);
		}
	}
	
	public void run() {
		while(true){
			
			try {
				// The sleep comes first, so the first fetch happens 5 seconds after the thread
				// starts.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try{
				if(api.isConnected()){
					Object lock = sp_lock_map.get(clientId);
					synchronized (lock) {	
						JSONArray array=replyHandler.getReplys();
						if(array!=null && array.size()>0){
							log.info(clientId+":Replys is :"+array.size());
							for(int i=0;i<array.size();i++){
								JSONObject json= array.getJSONObject(i);
								api.sendReply(json);
							}
						}
						// Called even for an empty batch; confirmReplys does nothing when no ID is
						// held. If sendReply throws, this line is skipped and the batch stays
						// unconfirmed.
						replyHandler.confirmReplys();
						
					}	
				}else{
					api.close();
					log.info(clientId+":ReplyPushThread is over");
					break;
				}
			}catch (Exception e) {
				e.printStackTrace();
				log.error(clientId + ":" + e.getMessage() + e);
			}
		}
	}
}
