/*
 * Resends delivery reports for one sp at a given push count, under a Redis lock keyed by both the
 * count and the sp. With Mongo on, it fetches the reports due for another push, or for the last
 * push when islast is set, then bumps each report's push counter and sends it. Reports without an
 * mdn are deleted instead of sent. Between passes it waits up to duration seconds on the shared
 * lock object, and a notify on that object wakes it early.
 */
package cn.com.talrolor.sms.Thread;

import cn.com.talrolor.sms.handler.ReportHandler;
import cn.com.talrolor.sms.protocol.MsgApi;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import com.mongodb.DBObject;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportPushAgainThread  extends Thread {
	private static final Logger log=LoggerFactory.getLogger(ReportPushAgainThread.class);
	private MsgApi api;
	private String spId;
	private int pushnum;
	private int duration;
	private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
	private boolean islast=false;
	private Object lock;
	private boolean stop=false;

	public ReportPushAgainThread(MsgApi api, String spId, int pushnum, int duration, Object lock){
		this.api=api;
		this.spId=spId;
		this.lock = lock;
		this.pushnum = pushnum;
		this.duration = duration;
	}

	@Override
	public void run() {
		log.info(spId+",start ReportPushAgain Thread");
		while(!stop){
			try{
				if(api.isConnected()){
					String key=pushnum+"lock_reportagain_"+spId;
					boolean setlock = JedisUtil.setnx(key, "1");
					List<DBObject> list=null;
					if(setlock){
						JedisUtil.expire(key, 180);
						// Without Mongo the list stays null, so the pass only takes the lock and
						// frees it.
						if("1".equals(userMongoFlag)){
							if(islast){
								list = ReportHandler.getLastAgainReports(spId,pushnum,duration);
							}else{
								list = ReportHandler.getAgainReports(spId,pushnum,duration);
							}
						}
						if(list!=null && list.size()>0){
							log.info(spId+":reportagain list size :"+list.size());
							long begin=System.currentTimeMillis();
							for(int i=0;i<list.size();i++){
								DBObject obj=list.get(i);
								try{
									if(obj!=null){
										String mdn=(String) obj.get("mdn");
										if(mdn==null || "".equals(mdn)){
											ReportHandler.deleteReportAgain(obj);
											continue;
										}
										if("1".equals(userMongoFlag)){
											ReportHandler.addReportPushNum(obj);
										}
										api.sendReport(obj);
									}
								}catch (IOException e) {
									log.error(spId+":"+e.getMessage(),e);
									// A send failure closes the api and abandons the rest of this
									// batch.
									api.close();
									break;
								}
							}
							// This local shadows the duration field only inside this block; the
							// wait below still uses the field.
							long duration=System.currentTimeMillis()-begin;
							log.info(spId+","+pushnum+",again report size:"+list.size()+"("+duration+"ms)");
						}
						JedisUtil.delObject(key);
					}else{
						long ttl = JedisUtil.ttl(key);
						// a lock without expiry is stale, drop it
						if(ttl<0){
							if(ttl==-1){
								JedisUtil.delObject(key);
							}
						}
					}
					try {
						synchronized(lock){
							// duration is in seconds. A value of zero makes wait block until the
							// object is notified.
							lock.wait(duration*1000);
						}
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					log.info(spId+","+pushnum+":ReportPushAgainThread is over");
					stop=true;
					break;
				}
			}catch(Exception e){
				log.error(spId+":"+e);
				if(e.getMessage()!=null && e.getMessage().contains("NOWRITE You can't write against a non-write redis")){
					try {
						Thread.sleep(60000);
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
				continue;
			}
		}
	}

	public void setIslast(boolean islast){
		this.islast=islast;
	}
}
