/*
 * Pushes pending delivery reports for one sp over the api, under a per-sp Redis lock. Each pass
 * loads a batch from Mongo or MySQL according to userMongoFlag. A batch of exactly
 * Constant.report_limit is split across a fixed pool joined by a latch, and a smaller batch is
 * sent on this thread. A report with both stat and mdn gets a fresh "smpp:" sequence id, is
 * recorded in Mongo when that is on, and is sent; on success it is appended to the backup writer
 * and deleted from its store. On disconnect the thread closes the api, shuts the pool down and
 * ends.
 */
package cn.com.talrolor.sms.Thread;

import cn.com.talrolor.sms.cache.Constant;
import cn.com.talrolor.sms.handler.ReportHandler;
import cn.com.talrolor.sms.handler.ReportMysqlHandler;
import cn.com.talrolor.sms.protocol.MsgApi;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.FileIntervalWriter;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import com.mongodb.DBObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportPushThread extends Thread{
	private static final Logger log=LoggerFactory.getLogger(ReportPushThread.class);
	private MsgApi api;
	private String spId;
	private String type;
	private String reportType;
	private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
	public static int thread_size = SystemMessage.getInteger("thread_size",5);
	/**
	 * Each instance owns its own pool of thread_size workers, shut down only when the connection
	 * is lost.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
	private static String cmpp_report_backup_path = SystemMessage.getString("cmpp_report_backup_path");
	/**
	 * Static, so every instance writes through this one writer, built with prefix cmpp_report_,
	 * suffix .txt and a yyyyMMdd pattern.
	 */
	private static  FileIntervalWriter writer = new FileIntervalWriter(cmpp_report_backup_path,"cmpp_report_",".txt","yyyyMMdd");
	private boolean stop=false;

	public ReportPushThread(MsgApi api, String spId, String type, String reportType){
		this.api=api;
		this.spId=spId;
		this.type=type;
		this.reportType=reportType;
	}

	@Override
	public void run() {
		log.info(spId+",start report Thread");
		while(!stop) {
			try {
				if (api.isConnected()) {
					String key = "lock_report_" + spId;
					boolean setlock = JedisUtil.setnx(key, "1");
					List<DBObject> list = null;
					if (setlock) {
						JedisUtil.expire(key, 120);
						try {
							if ("1".equals(userMongoFlag)) {
								list = ReportHandler.getReports(spId, type, reportType);
							} else {
								list = ReportMysqlHandler.getReportsFromMysql(spId, type, reportType);
							}
							if (list != null && list.size() > 0) {
								log.info(spId + ":report list size :" + list.size());
								long begin = System.currentTimeMillis();
								// a full batch is split across the thread pool
								if (list.size() == Constant.report_limit) {
									// Slices use integer division and cover the batch with no gaps.
									// For example, a limit of 10 with 3 threads gives [0,3), [3,6),
									// [6,10).
									CountDownLatch cdl = new CountDownLatch(thread_size);
									for (int i = 0; i < thread_size; i++) {
										List<DBObject> list1 = list.subList(i * Constant.report_limit / thread_size, (i + 1) * Constant.report_limit / thread_size);
										SendMsgThread st = new SendMsgThread(list1, cdl);
										threadPool.execute(st);
									}
									// Each worker counts down in its finally, even after an error,
									// so this returns once every slice is done. The lock is freed
									// only after that.
									cdl.await();
								}else {
									for (int i = 0; i < list.size(); i++) {
										DBObject obj = list.get(i);
										boolean b = false;
										try {
											String desc=(String)obj.get("stat");
											String mdn=(String)obj.get("mdn");
											if(mdn!=null&&desc!=null){
												int seqId = SequenceGenerator.nextSequence();
												obj.put("seqId", "smpp:" + seqId);
												if ("1".equals(userMongoFlag)) {
													ReportHandler.insertReport(obj);
												}
												b = api.sendReport(obj);
											}else{
												// A report missing stat or mdn counts as handled, so
												// it is backed up and deleted without being sent.
												b=true;
											}
										} catch (IOException e) {
											log.error(spId + ":" + e.getMessage(), e);
											api.close();
											// An IO failure closes the api and stops the batch;
											// this report and the rest are not deleted in this
											// pass.
											break;
										}
										if (b) {
											writer.writeRecord(obj.toString());
											if ("1".equals(userMongoFlag)) {
												ReportHandler.deleteReport(obj);
											} else {
												// MySQL rows are deleted by their id field.
												ReportMysqlHandler.deleteReportFromMysql((String) obj.get("id"));
											}
										}
									}
								}
								long duration = System.currentTimeMillis() - begin;
								log.info(spId + ",report size:" + list.size() + "(" + duration + "ms)");
							}
						} finally {
							JedisUtil.delObject(key);
						}
						try {
							// After a pass that held the lock, the next attempt comes after half a
							// second, against three seconds when the lock was busy.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						long ttl = JedisUtil.ttl(key);
						// a lock without expiry is stale, drop it
						if (ttl < 0) {
							if (ttl == -1) {
								JedisUtil.delObject(key);
							}
						}
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}else{
					api.close();
					if (threadPool != null) {
						threadPool.shutdownNow();
					}
					log.info(spId + ":ReportPushThread is over");
					stop = true;
					break;
				}
			} catch (Exception e) {
				log.error(spId + "_" + e.getMessage(), e);
				// A failed pass waits as long as one that lost the lock, and a minute on a read-only Redis.
				boolean nowrite = e.getMessage() != null && e.getMessage().contains("NOWRITE You can't write against a non-write redis");
				try {
					Thread.sleep(nowrite ? 60000 : 3000);
				}catch (Exception e2){
					log.error(e2.getMessage(),e2);
				}
				continue;
			}
		}
	}
	/**
	 * Sends one slice of a full batch. Unlike the single-thread path, a report lacking stat or mdn
	 * is left in its store. A failed send is printed and the next report is tried.
	 */
	class SendMsgThread implements Runnable {
		private List<DBObject> list;
		private CountDownLatch cdl;
		public SendMsgThread(List<DBObject> list,CountDownLatch cdl) {
			this.list = list;
			this.cdl=cdl;
		}

		@Override
		public void run() {
			try {
				for (int i = 0; i < list.size(); i++) {
					DBObject obj = list.get(i);
					boolean b = false;
					try {
						String desc=(String)obj.get("stat");
						String mdn=(String)obj.get("mdn");
						if(mdn!=null&&desc!=null) {
							int seqId = SequenceGenerator.nextSequence();
							obj.put("seqId", "smpp:" + seqId);
							if ("1".equals(userMongoFlag)) {
								ReportHandler.insertReport(obj);
							}
							b = api.sendReport(obj);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					if (b) {
						writer.writeRecord(obj.toString());
						if ("1".equals(userMongoFlag)) {
							ReportHandler.deleteReport(obj);
						} else {
							ReportMysqlHandler.deleteReportFromMysql((String) obj.get("id"));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.warn(spId + ",process line error: " + e.getMessage(), e);
			} finally {
				// Counting down in finally keeps the await in run from blocking forever when a
				// worker fails.
				if (cdl != null)
					cdl.countDown();
			}
		}
	}

}
