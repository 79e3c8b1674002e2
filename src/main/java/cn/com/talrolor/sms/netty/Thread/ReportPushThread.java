/*
 * Runs one background thread per spId that repeatedly pulls pending status reports, copies them
 * with ReportHandler.insertBatchReport, deletes them from their source, and pushes each one as a
 * CMPP deliver report over that SP's Netty channels. The Redis flag userMongoFlag chooses Mongo or
 * MySQL as the source. Static maps hold one push thread and one ReportDaemonMonitor per spId;
 * startReportThread creates or reuses them, and decutConn tears both down when the last connection
 * goes. A full batch is split across packsize worker threads that share the instance's connection
 * list, and checkConn prunes dead channels after every loop pass.
 */
package cn.com.talrolor.sms.netty.Thread;

import cn.com.talrolor.sms.cache.Constant;
import cn.com.talrolor.sms.handler.ChannelConnHandler;
import cn.com.talrolor.sms.handler.ReportHandler;
import cn.com.talrolor.sms.handler.ReportMysqlHandler;
import cn.com.talrolor.sms.protocol.cmpp.CMPPDeliverMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPReportData;
import cn.com.talrolor.sms.protocol.cmpp.server.ConnectManager;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPDeliverMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPReportData30;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.CmppMessageId;
import cn.com.talrolor.sms.util.FileIntervalWriter;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportPushThread extends Thread  {
	
    private static final Logger log= LoggerFactory.getLogger(ReportPushThread.class);
    private String spId;
	private String type;
	private String reportType;
    
	/**
	 * "1" selects the Mongo handlers; any other value, including null, selects the MySQL handlers.
	 */
	private static String userMongoFlag=SystemMessage.getString("userMongoFlag"); 
    /**
     * Produces a 10-character timestamp, used as the report's done time and as the fallback submit
     * time.
     */
    public static FastDateFormat sdf1 = FastDateFormat.getInstance("yyMMddHHmm");
    public static FastDateFormat sdf2 = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Minutes the dispatcher waits on the latch for a split batch; defaults to 2.
     */
    public static int await=SystemMessage.getInteger("await", 2);
    /**
     * Number of worker threads a full batch is split into; defaults to 20.
     */
    public static int packsize=SystemMessage.getInteger("packsize", 20);
    private static String cmpp_report_backup_path=SystemMessage.getString("cmpp_report_backup_path", "/data/flume/cmpp/report");
    /**
     * One writer is shared by every push thread and worker, so all sent-report records go to the
     * same rolling files.
     */
    public static FileIntervalWriter writer = new FileIntervalWriter(cmpp_report_backup_path, "cmpp_report_", ".txt", "yyyyMMddHHmm");
    
    
	/**
	 * Volatile because other threads set it: startReportThread replaces a dead thread this way,
	 * and decutConn can run on worker threads.
	 */
	private volatile boolean stop = false;
	/**
	 * 48 selects the cmpp30 message classes in sendReport; any other value uses the
	 * CMPPDeliverMessage classes.
	 */
	private int version=32;
	/**
	 * Copy-on-write, so connection handlers can add and workers can remove while the run loop and
	 * workers iterate, without ConcurrentModificationException.
	 */
	private List<ChannelConnHandler> conn_list=new CopyOnWriteArrayList<ChannelConnHandler>();
	public static Map<String, ReportPushThread> reportThreads=new ConcurrentHashMap<String , ReportPushThread>();
	public static Map<String, ReportDaemonMonitor> reportDaemonMonitors=new ConcurrentHashMap<String , ReportDaemonMonitor>();
	
	/**
	 * Static and guarded by the synchronized speed method, so the per-second count spans all SPs,
	 * not one.
	 */
	private static long lastsendsecond=0;
	private static AtomicInteger speed_atmi=new AtomicInteger();
	
    public ReportPushThread(String spId,String type,String reportType,int version,String ip){
    	this.spId=spId;
    	this.type=type;
    	this.reportType=reportType;
    	this.version=version;
    }

    /**
     * 循环拉取状态报告并推送
     */
    @Override
    public void run() {
		log.info(spId+",start report Thread");
		
		while(!stop)
		{
			try {
				long begin = System.currentTimeMillis();
				// The setnx lock lets only one holder process this spId's reports at a time; the
				// 60 second expire lets a lock left by a crashed holder lapse.
				String key = "lock_report_"+spId;
				boolean setlock = JedisUtil.setnx(key,"1");
				if(setlock){
					JedisUtil.expire(key, 60);
				
					List<DBObject> list = null;
					try {
						if("1".equals(userMongoFlag)){
							list = ReportHandler.getReports(spId,type,reportType);
						}else {
							list = ReportMysqlHandler.getReportsFromMysql(spId,type,reportType);
						}
						if(list != null && list.size() > 0) {
							int len = list.size();
						
							//达到上限,有可能超过了
							if(len == Constant.report_limit){
								final CountDownLatch cdl = new CountDownLatch(packsize);
								log.info(spId+",report size:" + len +"start Thread");
							
								for (int i = 0; i < packsize; i++) {
									// Integer bounds keep the slices gapless even when
									// report_limit is not divisible by packsize. For example,
									// limit 1000 and packsize 30 give 0..33, 33..66, 66..100, and
									// so on. The slices are views of the same list.
									List<DBObject> list1=list.subList(i*Constant.report_limit/packsize, (i+1)*Constant.report_limit/packsize);
									SendMsgThread st=new SendMsgThread(list1, cdl);
									st.setName(spId+"-Thread-" +i);
									st.start();
								}
							
								// Returns when every worker counts down or when the timeout ends,
								// whichever comes first; the finally block then releases the lock
								// even if workers are still sending.
								cdl.await(await, TimeUnit.MINUTES);
							
								long duration = System.currentTimeMillis() - begin;
								log.info("await,"+spId+",report size:" + len + "(" + duration+"ms)");
							}else {
								sendAndWriteReport(list);
							
								long duration = System.currentTimeMillis() - begin;
								log.info(spId+",report size:" + len + "(" + duration+"ms)");
							}
						}
					} finally {
						try {
							JedisUtil.delObject(key);
						}catch(Exception e) {
							log.error(key + "__delObject_error_" + e.getMessage(),e);
						}
					}
					
					// Sleeps only after a partial batch, so a full batch is fetched again at once;
					// a null list skips the sleep.
					if(list != null && list.size() < Constant.report_limit){
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
					
				}else {
					// A ttl of -1 means the key exists without an expiry, which happens if setnx
					// succeeded but expire never ran; deleting it unblocks the lock.
					long ttl=JedisUtil.ttl(key);
					if(ttl < 0 && ttl == -1L) {
						JedisUtil.delObject(key);
					}
					
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				
				// Runs on every pass, whether or not the lock was won, so dead channels are
				// dropped even while another holder is pushing.
				checkConn();
			}catch (Exception e) {
        		// Appends the top stack frame to the message so the failing line shows up in the
        		// one-line log.
        		if(e.getStackTrace() != null && e.getStackTrace().length>0) {
        			log.error(spId+"__ReportPushThread_" + e.getMessage()+e.getStackTrace()[0],e);
        		}else {
        			log.error(spId+"__ReportPushThread_" + e.getMessage(),e);
        		}
        		
        		// Writes to a read-only Redis replica back off for 60 seconds; other errors retry
        		// after 500 ms.
        		if(e.getMessage() != null && e.getMessage().contains("NOWRITE You can't write against a non-write redis")) {
					try {
						Thread.sleep(60000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
        		}else {
					try {
						Thread.sleep(500);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
        		}
        	}
		}

		log.info(spId+",ReportPushThread is over");
    }
    
    /**
     * 检测连接是否存活
     */
    public void checkConn() {
    	if(conn_list != null) {
            // Walks backwards so that removing index i leaves the indexes still to visit
            // unchanged.
            for (int i = conn_list.size() - 1; i >= 0; i--)
            {
            	ChannelConnHandler ctx=conn_list.get(i);
            	if(ctx != null && ctx.getCtx().channel().isOpen() == false) 
            	{
            		Channel channel=ctx.getCtx().channel();
        			InetSocketAddress insocket = (InetSocketAddress) channel.remoteAddress();
        			String ip = insocket.getAddress().getHostAddress()+":"+insocket.getPort();
        			log.info(ip +",isOpen:"+channel.isOpen()+",isActive:"+channel.isActive()+",isRegistered:"+channel.isRegistered()+",isWritable:"+channel.isWritable());
            		
            		ctx.getCtx().channel().close();
            		// Can set stop and deregister this thread if it removes the last connection.
            		decutConn(ctx);
            	}
            	else if(ctx != null && ctx.getCtx().channel().isActive() == false || ctx.getCtx().channel().isRegistered() == false || ctx.getCtx().channel().isWritable() == false) 
            	{
            		Channel channel=ctx.getCtx().channel();
        			InetSocketAddress insocket = (InetSocketAddress) channel.remoteAddress();
        			String ip = insocket.getAddress().getHostAddress()+":"+insocket.getPort();
        			log.info(ip +",isOpen:"+channel.isOpen()+",isActive:"+channel.isActive()+",isRegistered:"+channel.isRegistered()+",isWritable:"+channel.isWritable());
            		
            		ctx.getCtx().channel().close();
            		decutConn(ctx);
            	}
            }
    	}
    }
    
    /**
     * 推送
     * @param list
     */
    public void sendAndWriteReport(List<DBObject> list) {
    	// connIndex is the round-robin index into conn_list. It wraps to 0 when it reaches the list size.
    	int connIndex = 0;
    	List<DBObject> list_again = new ArrayList<DBObject>();
    	for (int i = 0; i < list.size(); i++) {
    		DBObject obj = list.get(i);
			
    		DBObject obj1 = new BasicDBObject();
    	    // obj1 is freshly created and still empty here, so _id is null, the else branch runs,
    	    // and the _id copied from obj is removed before insertion.
    	    Object _id = obj1.get("_id");
			obj1.putAll(obj);
			if(_id!=null) {
				obj1.put("_id", _id);
			}else {
				obj1.removeField("_id");
			}
			
			// An existing pushnum is carried over by putAll; 0 is set only when the field is
			// absent.
			Integer pushnum = (Integer) obj.get("pushnum");
			if(pushnum == null) {
				obj1.put("pushnum", 0);
			}
			obj1.put("inserttime", System.currentTimeMillis()/1000);
			
			String spId = (String) obj1.get("spId");
			String desc= (String) obj1.get("stat");
			String mdn = (String) obj1.get("mdn");
			
			// Copies lacking spId, mdn or stat are not inserted, but the originals are still
			// deleted and go through the send loop below.
			if(spId == null || "".equals(spId) || mdn == null || desc == null) {
				//不做处理
			}else {
				list_again.add(obj1);
			}
    	}
    	
		try {
			if(list_again.size()>0) {
				ReportHandler.insertBatchReport(list_again);
			}
		}catch(Exception e) {
			log.error(spId+" insertBatchReport :" + list_again.size() +e.getMessage(),e);
			// Without their copies the reports stay in the store for a later pass.
			return;
		}
		
		// Runs only after the copies were inserted; a delete failure is logged and sending still
		// proceeds.
		try {
			if("1".equals(userMongoFlag)){
				ReportHandler.deleteReportMongoBatch(list);
			}else {
				// MySQL rows are deleted one at a time by their "id" field.
				for (DBObject obj : list) {
					ReportMysqlHandler.deleteReportFromMysql((String) obj.get("id"));
				}
			}
		} catch(Exception e) {
			log.error(spId+" deleteReportMongoBatch:"+list.size()+e.getMessage(),e);
		}
		
    	// Sends from the original list, not list_again. For example, with 3 connections and 7
    	// reports, the connections used are 0,1,2,0,1,2,0.
    	for (int i = 0; i < list.size(); i++) {
    		DBObject obj = list.get(i);
			
    		boolean b = false; //发送状态
    		ChannelHandlerContext ctx = null; 
    		ChannelConnHandler conn =null; //连接
    		try {
    			// Also covers the list shrinking under a worker when another thread removes a
    			// connection.
    			if(conn_list.size() <= connIndex) {
    				connIndex = 0;
    			}
    			if(conn_list!=null && conn_list.size()>0) {
    				conn=conn_list.get(connIndex);
    				if(conn!=null) {
    					ctx=conn.getCtx();
    				}
    				connIndex++;
    				
    				String desc= (String) obj.get("stat");
    				String mdn = (String) obj.get("mdn");
    				if(mdn == null || desc == null) {
    					// A report lacking mdn or stat counts as handled without being sent, so it
    					// is still written to the record file.
    					b = true;
    				}else {
    					if (ctx!=null) {
    						b = sendReport(obj,version,ctx,this.spId);
						}
    				}
    			}else {
    				log.info(spId+"========conn_list size=0,stop=true");
    				stop=true;
    				reportThreads.remove(spId);
    			}
    		}catch (Exception e) {
    			log.error(spId + ":" + e.getMessage(),e);
    			if(conn!=null) {
					if(ctx!=null) {
						ctx.channel().close();
					}
					decutConn(conn);
				}
    		}
    		
    		// Only reports that were sent or skipped as handled are recorded, and only when
    		// push_sum_flag is "1". Field "t" holds the millisecond time and "i" the remote host
    		// without its port.
    		if(b) {
    			if("1".equals(Constant.push_sum_flag)){
    				
    				long now=System.currentTimeMillis();
    				obj.put("t", String.valueOf(now));
    				obj.removeField("_id");
    				//remoteIp
    				if (ctx != null) {
    					InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
        				String ip = insocket.getAddress().getHostAddress();
        				obj.put("i", ip);
					}
    				writer.writeRecord(obj.toString());
    			}
    		}
    	}
    }

    /**
     * 增加连接
     * @param ctx
     */
    public void addConn(ChannelConnHandler ctx) {
		conn_list.add(ctx);
	}

    /**
     * 删除连接
     * @param ctx
     */
	public void decutConn(ChannelConnHandler ctx) {
		conn_list.remove(ctx);
		ConnectManager.decutConnect(spId, ctx.getName());
        
		log.info(spId+" conn_list.size:"+conn_list.size());
		if(conn_list.size() == 0) {
			log.info(spId+"========conn_list size=0,stop=true");
			stop = true;
			
			reportThreads.remove(spId);
			
			ReportDaemonMonitor reportDaemonMonitor = reportDaemonMonitors.get(spId);
			if(reportDaemonMonitor!=null) {
				reportDaemonMonitor.close();
				reportDaemonMonitors.remove(spId);
			}
		}
	}
	
	/**
	 * Worker for one slice of a full batch; countDown in the finally block lets the latch reach
	 * zero even when sending throws.
	 */
	class SendMsgThread extends Thread

	{
		private List<DBObject> list;
		private CountDownLatch cdl;

		public SendMsgThread(List<DBObject> list, CountDownLatch cdl) {
			this.list = list;
			this.cdl = cdl;
		}

		@Override
		public void run() {
			try {
				sendAndWriteReport(list);
			}

			catch (Exception e) {
				log.warn(spId+",process line error: " + e.getMessage(),e);
			}

			finally {
				if (cdl != null)
					cdl.countDown();
			}
		}
	}

	/**
	 * 发送
	 * @param obj
	 * @param version
	 * @param ctx
	 * @param spId
	 * @return
	 * @throws IOException
	 */
	public static boolean sendReport(DBObject obj,int version,ChannelHandlerContext ctx,String spId) throws IOException {
		boolean b=false; //发送状态
		try {
			String desc= (String) obj.get("stat");
			String sn = (String) obj.get("sn");
			String callmdn = (String) obj.get("callmdn");
			String mdn = (String) obj.get("mdn");
			String crc = (String) obj.get("crc");
			
			String ip = "";
			if(ctx!=null) {
				InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
				ip = insocket.getAddress().getHostAddress()+":"+insocket.getPort();
			}
			
			
			// sn must be exactly 16 characters, because it becomes the message id bytes through
			// ByteUtil.hexStringToByte.
			if(sn == null || "null".equals(sn) || sn.isEmpty() || sn.length() != 16 || mdn == null || mdn.isEmpty() || callmdn == null || callmdn.isEmpty() || desc == null || desc.isEmpty()) {
				b=true; //不发送
				log.info("remoteIp:"+ip+",spId:"+spId+",error report:"+obj);
			} else {
				String nowDate = sdf1.format(new Date());
				String subDate = nowDate;
				String taskId = (String) obj.get("taskId");
				// The submit time is the first 10 characters of a taskId longer than 10; otherwise
				// it equals the current done time.
				if(taskId!=null && !"".equals(taskId) && taskId.length()>10) {
					subDate = taskId.substring(0, 10);
				} 
				
				byte[] msgId = null;
				msgId = ByteUtil.hexStringToByte(sn);
				if(version == 48) {
					CMPPDeliverMessage30 deliver = new CMPPDeliverMessage30();
					deliver.setSequenceNumber(SequenceGenerator.nextSequence());
					deliver.setMsgId(msgId);
					deliver.setIsReport((byte) 1);
					deliver.setMsgFmt((byte) 0);
					
					CMPPReportData30 report = new CMPPReportData30();
					report.setMsgId(msgId);
					report.setStat(desc);
					report.setDoneTime(nowDate);
					report.setSubTime(subDate);
					report.setDestTermId(mdn);
					
					deliver.setBMsgContent(report.toBytes());
					// The deliver's source is the report's mdn and its destination is callmdn.
					deliver.setSrcTermId(mdn);
					deliver.setDestTermId(callmdn);
					// copiedBuffer copies the encoded bytes into a new buffer; writeAndFlush is
					// asynchronous in Netty, so true means the write was queued, not acknowledged.
					ctx.writeAndFlush(Unpooled.copiedBuffer(deliver.toBytes()));
					// The duration is used only in the log line.
					long d = getDuration(sn);
					log.info("remoteIp:"+ip+",spId:"+spId+",send report:"+deliver+",d:"+d);
				}else{
					CMPPDeliverMessage deliver = new CMPPDeliverMessage();
					deliver.setSequenceNumber(SequenceGenerator.nextSequence());
					deliver.setMsgId(msgId);
					deliver.setIsReport((byte) 1);
					deliver.setMsgFmt((byte) 0);
					
					CMPPReportData report = new CMPPReportData();
					report.setMsgId(msgId);
					report.setStat(desc);
					report.setDoneTime(nowDate);
					report.setSubTime(subDate);
					report.setDestTermId(mdn);
					
					deliver.setBMsgContent(report.toBytes());
					deliver.setSrcTermId(mdn);
					deliver.setDestTermId(callmdn);
					
					if(crc!=null && !"".equals(crc)) {
						deliver.setReserve(crc);
					}
					
					ctx.writeAndFlush(Unpooled.copiedBuffer(deliver.toBytes()));
					long d = getDuration(sn);
					log.info("remoteIp:"+ip+",spId:"+spId+",send report:"+deliver+",d:"+d);
				}
				b=true;
				
				speed(ip,spId);
			}
		} catch (Exception e) {
			b=false;
			log.error(obj+",exception:"+e.getMessage(),e);
			throw new IOException(e.getMessage());
		}
		return b;
	}
	
	
	/**
	 * Counts sends per wall-clock second. On the first send of a new second, it logs the previous
	 * second's count and resets to 1. For example, 3 sends in one second followed by a send in the
	 * next logs 3. The logged spId and ip come from the send that rolled the second over.
	 */
	private static synchronized void speed(String ip,String spId) {
		if(lastsendsecond > 0) {
			long currentsecond=System.currentTimeMillis()/1000;
			
			if(currentsecond == lastsendsecond ) {
				speed_atmi.incrementAndGet();
			}else {
				int currentspeed=speed_atmi.get();
				String msg="is_"+spId+"_"+lastsendsecond+"_"+currentspeed+"_"+ip;
				log.info("sms_report_speed:"+msg);
				lastsendsecond=currentsecond;
				speed_atmi.set(1);
			}
		}else {
			lastsendsecond=System.currentTimeMillis()/1000;
			speed_atmi.set(1);
		}
	}

	/**
	 * 相差秒
	 * @param sn
	 * @return
	 */
    public static long getDuration(String sn){
    	long duration=0L;
    	try {
        	CmppMessageId cmppMessageId = CmppMessageId.parse(sn);
            int month = cmppMessageId.getMonth();
            int day = cmppMessageId.getDay();
            int hour = cmppMessageId.getHour();
            int min = cmppMessageId.getMinute();
            int sec = cmppMessageId.getSecond();
            Calendar c = Calendar.getInstance();
            c.set(Calendar.MONTH, month-1);
            c.set(Calendar.DATE, day);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, sec);
			long push=System.currentTimeMillis();
			long sendTime=c.getTime().getTime();
			duration=(push-sendTime)/1000;
		} catch (Exception e) {
			log.error("getDuration:"+sn+"_"+e.getMessage(),e);
		}
    	
    	return duration;
    }
	
    
	/**
	 * Synchronized so that concurrent logins for one spId cannot both create threads. A live
	 * thread only gains the connection, with no new monitor; a dead one is flagged to stop and
	 * replaced, together with a new monitor. Either new thread is built with type "2".
	 */
	public static synchronized void startReportThread(ChannelConnHandler ctx,String spId,String type,String reportType,int version,String ip) {
		if(ReportPushThread.reportThreads.containsKey(spId)) {
			ReportPushThread report = reportThreads.get(spId);
			boolean alive = report.isAlive();
			if(alive) {
				report.addConn(ctx);//增加连接
				log.info(spId+" contains reportThreads");
			}else {
				report.stop=true;
				
				ReportPushThread report1 = new ReportPushThread(spId,"2",reportType,version,ip);
				report1.setName("Thread-report-" +spId);
				report1.addConn(ctx);//增加连接
				report1.start();
				
				ReportPushThread.reportThreads.put(spId, report1);
				log.info(spId+"not alive new reportThreads");
				
				ReportDaemonMonitor reportDaemonMonitor= new ReportDaemonMonitor(spId, reportType, version, ip, ctx);
				reportDaemonMonitor.start();
				reportDaemonMonitors.put(spId, reportDaemonMonitor);
				log.info(spId+"not alive new reportDaemonMonitor");
			}	
		}else {
			ReportPushThread report = new ReportPushThread(spId,"2",reportType,version,ip);
			report.setName("Thread-report-" +spId);
			report.addConn(ctx);//增加连接
			report.start();
			
			ReportPushThread.reportThreads.putIfAbsent(spId, report);
			log.info(spId+" new reportThreads");
			
			ReportDaemonMonitor reportDaemonMonitor= new ReportDaemonMonitor(spId, reportType, version, ip, ctx);
			reportDaemonMonitor.start();
			reportDaemonMonitors.put(spId, reportDaemonMonitor);
			log.info(spId+" new reportDaemonMonitor");
		}
	}
	
	
	/**
	 * 获取推送线程
	 * @param spId
	 * @return
	 */
	public static ReportPushThread getReportPushThread(String spId) {
		if(ReportPushThread.reportThreads.containsKey(spId)) { 
			return ReportPushThread.reportThreads.get(spId);
		}
		
		return null;
	}
	
	
    public List<ChannelConnHandler> getConn_list() {
		return conn_list;
	}

	/**
	 * Replaces the list with the caller's object itself, so the caller's later changes affect this
	 * thread's rotation and pruning.
	 */
	public void setConn_list(List<ChannelConnHandler> conn_list) {
		this.conn_list = conn_list;
	}
}
