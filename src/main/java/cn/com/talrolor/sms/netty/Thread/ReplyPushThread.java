/*
 * Pushes stored replies for one SP id to that SP's CMPP connections as deliver packets. The static
 * startReplyThread keeps one thread per spId in replyThreads and hands it each new connection.
 * Every 2 s, run takes a Redis lock for the spId. It then reads replies from MongoDB, or from
 * ReplyHandler by ip, depending on userMongoFlag, and rewrites the calling number on the non-Mongo
 * path. Each reply goes through sendReply to the connections in round-robin order. checkConn drops
 * closed channels through decutConn, and removing the last connection stops the loop and
 * unregisters the thread.
 */
package cn.com.talrolor.sms.netty.Thread;

import cn.com.talrolor.sms.cache.Constant;
import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.ChannelConnHandler;
import cn.com.talrolor.sms.handler.ReplyHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.protocol.cmpp.CMPPDeliverMessage;
import cn.com.talrolor.sms.protocol.cmpp.server.ConnectManager;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPDeliverMessage30;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.FileIntervalWriter;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SPLongMsgTool;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyPushThread extends Thread {
	private static final Logger log = LoggerFactory.getLogger(ReplyPushThread.class);
	private String clientId;
	private String spId;
	private String ip;
	/**
	 * Read once at class load. "1" selects the MongoDB path in run; any other value, including
	 * null, selects ReplyHandler.getReplys with callmdn rewriting.
	 */
	private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
	/**
	 * 0x30 makes sendReply build CMPPDeliverMessage30; any other value builds CMPPDeliverMessage.
	 */
	private int version = 0x20;
	/**
	 * Written from other threads by decutConn and startReplyThread, hence volatile; run checks it
	 * only at the top of each pass, so a pass in progress still finishes and sleeps first.
	 */
	private volatile boolean stop = false;
	private ReplyHandler replyHandler = null;
	private static String cmpp_reply_backup_path = SystemMessage.getString("cmpp_reply_backup_path","/data/flume/cmpp/reply");
	/**
	 * Static, so one writer takes backup records from every ReplyPushThread in the process;
	 * sendReply uses it only when Constant.push_sum_flag is "1".
	 */
	public static FileIntervalWriter writer = new FileIntervalWriter(cmpp_reply_backup_path,"cmpp_reply_",".txt","yyyyMMddHHmm");
	/**
	 * Maps spId to its push thread; startReplyThread adds entries and decutConn removes them.
	 */
	private static Map<String,ReplyPushThread> replyThreads = new ConcurrentHashMap<String,ReplyPushThread>();
	/**
	 * Copy-on-write list, appended to by addConn from other threads, trimmed by decutConn, and
	 * read by index in run.
	 */
	private List<ChannelConnHandler> conn_list = new CopyOnWriteArrayList<ChannelConnHandler>();
	public ReplyPushThread(String clientId,String spId,String ip,int version) {
		this.clientId = clientId;
		this.spId = spId;
		this.ip = ip;
		this.version = version;
		// Bound to clientId; run uses it to fetch, delete and confirm replies and to look up
		// calling numbers.
		replyHandler = new ReplyHandler(clientId);
	}
	public void run() {
		log.info(spId+",start ReplyPushThread Thread");
		while (!stop) {
			try {
				String key = "lock_reply_"+spId;
				// setnx succeeds only while the key is absent, so among all processes sharing this
				// Redis only one pass at a time sends this SP's replies.
				boolean setlock = JedisUtil.setnx(key,"1");
				String spkey = "cmpp_reply_"+spId;
				// Refreshed on every pass, whether or not the lock is won, with a 60 s expiry, so
				// the key lapses about a minute after passes stop.
				JedisUtil.setex(spkey, "1",60);
				JSONArray array=null;
				if(setlock){
					// Expiry is set in a separate call after setnx; 120 s bounds how long a
					// stalled holder blocks others. If this call never runs, the key has no TTL,
					// and the else branch below clears it.
					JedisUtil.expire(key, 120);
					try {
						if("1".equals(userMongoFlag)) {
							// Records from this path are sent with only content, callmdn and mdn
							// copied, and no callmdn rewrite.
							List<DBObject> list = replyHandler.getReplysFromMongo();
							if(list != null && list.size() > 0) {
								log.info(spId+":"+clientId+":Replys is :"+list.size());
								int connIndex = 0;
								for (int i=0;i<list.size();i++) {
									DBObject dbo = list.get(i);
									JSONObject json1 = new JSONObject();
									ChannelHandlerContext ctx = null;
									ChannelConnHandler conn = null;
									// connIndex walks conn_list round-robin, so successive replies in a batch
									// go to successive connections; it restarts at 0 for each batch.
									if (conn_list.size() <= connIndex) {
										connIndex = 0;
									}
									conn = conn_list.get(connIndex);
									if (conn != null) {
										ctx = conn.getCtx();
									}
									connIndex++;
									String content = (String) dbo.get("content");
									String callmdn = (String) dbo.get("callmdn");
									String mdn = (String) dbo.get("mdn");
									json1.put("content", content);
									json1.put("callmdn", callmdn);
									json1.put("mdn", mdn);
									// Each reply gets a fresh msg id; sendReply reuses it for
									// every segment of a long message.
									byte[] cmppId = SequenceGenerator.generatCMPPSequence();
									String cmppIdStr=ByteUtil.byteArrayToHexString(cmppId);
									// This local shadows the ip field: it is the chosen
									// connection's remote address, or empty with no context, and
									// feeds only the log and the backup record.
									String ip = "";
									if (ctx != null) {
										InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
										ip = insocket.getAddress().getHostAddress();
									}
									sendReply(json1, cmppId, ctx, ip);
									log.info(spId+","+ip+","+cmppIdStr+",send reply:"+json1);
									// Deletion follows a successful send. If sendReply throws, the
									// record stays for a later pass and the lock is released.
									replyHandler.deleteReply(dbo);
								}
							}
						} else {
							// Fetched by this instance's ip field, not by any connection's
							// address.
							array = replyHandler.getReplys(this.ip);
							if(array != null && array.size() > 0) {
								log.info(spId+":"+clientId+":Replys is :"+array.size());
								int connIndex = 0;
								for(int i=0;i<array.size();i++) {
									ChannelHandlerContext ctx = null;
									ChannelConnHandler conn = null;
									if (conn_list.size() <= connIndex) {
										connIndex = 0;
									}
									conn = conn_list.get(connIndex);
									if (conn != null) {
										ctx = conn.getCtx();
									}
									connIndex++;
									JSONObject json = array.getJSONObject(i);
									String callmdn = json.getString("callmdn");
									String mdn = json.getString("mdn");
									String new_callmdn = "";
									// SP settings are looked up by clientId for every reply.
									UserInfo sp = SpInfoCache.getSpByCode(clientId);
									String unicom_num =sp.getUnicom_num();
									String mobile_num =sp.getMobil_num();
									String telcom_num =sp.getTel_num();
									String default_callmdn=sp.getCallmdn();
									String oldCallMdn=null;
									if("1".equals(userMongoFlag)) {
										oldCallMdn = replyHandler.getOldCallMdnFromMongo(spId,mdn,callmdn);
									}
									// A previous calling number found by getOldCallMdnFromMongo
									// takes priority over any prefix rewrite.
									if(oldCallMdn!=null && !"".equals(oldCallMdn)) {
										new_callmdn = oldCallMdn;
									} else if(default_callmdn!=null && !"".equals(default_callmdn)) {
										if(callmdn!=null&&mobile_num!=null&&!"".equals(mobile_num.trim())&&callmdn.startsWith(mobile_num)){
											new_callmdn=default_callmdn+callmdn.substring(mobile_num.length());
									   }else if(callmdn!=null&&unicom_num!=null&&!"".equals(unicom_num.trim())&&callmdn.startsWith(unicom_num)){
											new_callmdn=default_callmdn+callmdn.substring(unicom_num.length());
									   }else if(callmdn!=null&&telcom_num!=null&&!"".equals(telcom_num.trim())&&callmdn.startsWith(telcom_num)){
											new_callmdn=default_callmdn+callmdn.substring(telcom_num.length());
									   }
										// A rewritten number is checked against stored numbers for
										// this spId and mdn; with no match, the lookup by spId and
										// mdn alone is used. If no prefix matched, new_callmdn is
										// empty and goes straight to that lookup.
										if(new_callmdn!=null&&!"".equals(new_callmdn)&&new_callmdn.startsWith(default_callmdn)) {
											String db_callmdn = null;
											if("1".equals(userMongoFlag)) {
												db_callmdn = replyHandler.getCallMdnFromMongo(spId,mdn , new_callmdn );
											} else {
												db_callmdn = replyHandler.getCallMdnFromMysql(spId, mdn , new_callmdn );
											}
								        	log.info(clientId+","+spId+","+new_callmdn+","+mdn+","+db_callmdn);
											if(db_callmdn==null||"".equals(db_callmdn)) {
												if("1".equals(userMongoFlag)) {
													new_callmdn = replyHandler.getCallMdnFromMongo(spId, mdn);
												} else {
													new_callmdn = replyHandler.getCallMdnFromMysql(spId, mdn);
												}
											} else {
												new_callmdn = db_callmdn;
											}
										} else {
											if("1".equals(userMongoFlag)) {
												new_callmdn = replyHandler.getCallMdnFromMongo(spId, mdn);
											} else {
												new_callmdn = replyHandler.getCallMdnFromMysql(spId, mdn);
											}
										}
									} else {
										// Without a default, the first non-empty of mobile, unicom
										// and telcom is the target prefix. A callmdn already
										// carrying it is kept; one carrying a lower-ranked prefix
										// has it swapped, e.g. mobile 10657, unicom 10655 and
										// callmdn 1065512 give 1065712. Only the telcom-only and
										// no-prefix cases fall back to the lookup.
										log.info(spId+":callmdn:"+callmdn+"mobile_num:"+mobile_num+"unicom_num:"+unicom_num+"telcom_num:"+telcom_num);
										if(mobile_num!=null&&!"".equals(mobile_num)) {
											if(callmdn!=null&&callmdn.startsWith(mobile_num)) {
												new_callmdn = callmdn;
											} else if(callmdn!=null&&unicom_num!=null&&unicom_num.length()>0&&callmdn.startsWith(unicom_num)) {
												new_callmdn = mobile_num+callmdn.substring(unicom_num.length());
									   		} else if(callmdn != null&&telcom_num!=null&&telcom_num.length() > 0 && callmdn.startsWith(telcom_num)){
													new_callmdn = mobile_num+callmdn.substring(telcom_num.length());
									  	   }
										} else if (unicom_num != null && !"".equals(unicom_num)){
											if(callmdn!=null&&callmdn.startsWith(unicom_num)) {
												new_callmdn = callmdn;
									   		} else if(callmdn!=null&&telcom_num!=null&&telcom_num.length()>0&&callmdn.startsWith(telcom_num)) {
										   		new_callmdn = unicom_num+callmdn.substring(telcom_num.length());
									   		}
										} else if(telcom_num!=null&&!"".equals(telcom_num)) {
											if(callmdn!=null&&callmdn.startsWith(telcom_num)) {
												new_callmdn = callmdn;
									   		} else {
												if("1".equals(userMongoFlag)) {
													new_callmdn = replyHandler.getCallMdnFromMongo(spId, mdn);
												} else {
													new_callmdn = replyHandler.getCallMdnFromMysql(spId, mdn);
												}
									   		}
										} else {
											if("1".equals(userMongoFlag)) {
												new_callmdn = replyHandler.getCallMdnFromMongo(spId, mdn);
											} else {
												new_callmdn = replyHandler.getCallMdnFromMysql(spId, mdn);
											}
										}
									}
									// An empty or null result leaves the fetched callmdn in place.
									if(new_callmdn!=null&&!"".equals(new_callmdn)) {
									    json.put("callmdn", new_callmdn);
									}
									byte[] cmppId = SequenceGenerator.generatCMPPSequence();
									String cmppIdStr=ByteUtil.byteArrayToHexString(cmppId);
								
									String ip = "";
									if (ctx != null) {
										InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
										ip = insocket.getAddress().getHostAddress();
									}
							    	sendReply(json,cmppId,ctx,ip);
							    	log.info("remoteIp:"+ip+",spId:"+spId+","+cmppIdStr+",send reply:"+json);
								} //end for
							} //end if
							// Reached after every pass on this path, even with no replies; a send
							// that throws skips it, because the exception leaves this block.
							replyHandler.confirmReplys();
						}
					} finally {
						// Runs even when a send throws, so the lock never outlives a failed pass.
						JedisUtil.delObject(key);
					}
				} else {
					long ttl = JedisUtil.ttl(key);
					// A TTL of -1 means the key exists with no expiry, as when setnx won but
					// expire never ran; deleting it lets a later pass take the lock. -2 (no key)
					// and positive TTLs are left alone.
					if(ttl < 0 && ttl == -1){
						JedisUtil.delObject(key);
					}
				}
				// Runs on each pass that doesn't throw, whether or not the lock was won.
				checkConn();
			} catch (Exception e) {
				log.error(spId+":"+e.getMessage(),e);
				// A NOWRITE error means Redis is read-only for now, so the loop waits 60 s. Any
				// other error waits the 2 s that continue skips below.
				boolean nowrite = e.getMessage()!=null&&e.getMessage().contains("NOWRITE You can't write against a non-write redis");
				try{
					Thread.sleep(nowrite ? 1000 * 60 : 2000);
				}catch(Exception e1) {
					e1.printStackTrace();
				}
				continue;
			}
			try {
				// An interrupt is only printed and the loop goes on; only stop ends it.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		log.info(spId+":ReplyPushThread is over");
	}
	
	/**
	 * Walks from the end so each removal doesn't shift entries not yet visited. Each closed
	 * channel is closed and dropped through decutConn, which may set stop.
	 */
	public void checkConn(){
    	if(conn_list!=null) {
	    	for(int i=conn_list.size()-1;i>=0;i--){
	    		ChannelConnHandler ctx = conn_list.get(i);
	    		if(ctx!=null && !ctx.getCtx().channel().isOpen()){
	    			ctx.getCtx().channel().close();
	    			decutConn(ctx);
	    		} 
	    	}
    	}
    }
    
    public void addConn(ChannelConnHandler ctx) {
    	conn_list.add(ctx);
    }
    
    /**
     * Also reports the drop to ConnectManager by the connection's name. Removing the last
     * connection sets stop and unregisters this thread, so the loop exits after its current pass
     * and the next startReplyThread for spId creates a new thread.
     */
    public void decutConn(ChannelConnHandler ctx) {
    	conn_list.remove(ctx);
    	ConnectManager.decutConnect(spId, ctx.getName());
    	if(conn_list.size() == 0) {
    		stop = true;
    		replyThreads.remove(spId);
    	}
    }
	/**
	 * Synchronized so concurrent calls are serialized. A registered but dead thread is replaced by
	 * a new one holding ctx. A live one just gets ctx and keeps its own clientId, ip and version.
	 * ctx is added before start so the first pass already has a connection.
	 */
	public static synchronized void startReplyThread(ChannelConnHandler ctx,String clientId,String spId,String ip,int version){
    	//判断线程是否存在，如果存在，则直接使用已经存在的线程，否则启动新的线程发送reply
    	if(replyThreads.containsKey(spId)){
    		//已经存在Reply线程
    		ReplyPushThread reply = replyThreads.get(spId);
    		if(!reply.isAlive()){
    			reply.stop = true;
    			ReplyPushThread reply1=new ReplyPushThread(clientId,spId,ip,version);
    			reply1.setName("Thread-reply-"+spId);
    			reply1.addConn(ctx);
    			reply1.start();
    			replyThreads.put(spId, reply1);
    			log.info(spId+" new replyThreads");
    		} else {
    			reply.addConn(ctx);
    			log.info(spId+" contains replyThreads");
    		}
    	} else {
    		ReplyPushThread reply= new ReplyPushThread(clientId,spId,ip,version);
    		reply.setName("Thread-reply-"+spId);
    		reply.addConn(ctx);
	    	reply.start();
	    	replyThreads.put(spId, reply);
	    	log.info(spId+" new replyThreads");
    	}
    }
    public static ReplyPushThread getReplyPushThread(String spId){
    	//返回已经存在的Reply线程，不存在则返回null
    	if(replyThreads.containsKey(spId)){
    		//已经存在Reply线程
    		return replyThreads.get(spId);
    	} 
    	return null;
    	
    }
	/**
	 * Sends one reply as deliver packets on ctx, with mdn as source and callmdn as destination. A
	 * null content, or a null or empty mdn or callmdn, sends nothing and writes no backup record.
	 */
	public void sendReply(JSONObject json,byte[] cmppId,ChannelHandlerContext ctx,String ip) throws IOException{	
		try{
			String content = json.getString("content");	
			String callmdn = json.getString("callmdn");			
			String mdn = json.getString("mdn");
			if(content == null || mdn == null || mdn.isEmpty() || callmdn == null || callmdn.isEmpty()){
			} else {
				// Over 70 characters, SPLongMsgTool splits the content. Each segment goes as its
				// own packet with TpUdhi 1 and a new sequence number, all sharing cmppId.
				if (content.length() > 70) { // 发送长短信
					byte[][] conArr = SPLongMsgTool.getMsgContent(content);
					for (int i = 0; i < conArr.length; i++) {
						byte[] sendContent = conArr[i];
						// Only the packet class depends on version; every field set is the same.
						if(version==0x30){
							CMPPDeliverMessage30 deliver = new CMPPDeliverMessage30();
							deliver.setSequenceNumber(SequenceGenerator.nextSequence());
							deliver.setMsgId(cmppId);
							deliver.setIsReport((byte) 0);
							deliver.setMsgFmt((byte)8);
							deliver.setBMsgContent(sendContent);
							deliver.setSrcTermId(mdn);
							deliver.setTpUdhi((byte) 1);
							deliver.setDestTermId(callmdn);
							ctx.writeAndFlush(Unpooled.copiedBuffer(deliver.toBytes()));
						}else{
							CMPPDeliverMessage deliver = new CMPPDeliverMessage();
							deliver.setSequenceNumber(SequenceGenerator.nextSequence());
							deliver.setMsgId(cmppId);
							deliver.setIsReport((byte) 0);
							deliver.setMsgFmt((byte)8);
							deliver.setBMsgContent(sendContent);
							deliver.setSrcTermId(mdn);
							deliver.setTpUdhi((byte) 1);
							deliver.setDestTermId(callmdn);
							ctx.writeAndFlush(Unpooled.copiedBuffer(deliver.toBytes()));
						} 
					}
				} else {// 发送短信
					if(version==0x30){
						CMPPDeliverMessage30 deliver = new CMPPDeliverMessage30();
						deliver.setSequenceNumber(SequenceGenerator.nextSequence());
						deliver.setMsgId(cmppId);
						deliver.setIsReport((byte) 0);
						deliver.setMsgFmt((byte)8);
						// MsgFmt 8 pairs with UCS-2 bytes, two per character, so a 70-character
						// message encodes to 140 bytes.
						deliver.setBMsgContent(content.getBytes("iso-10646-ucs-2"));
						deliver.setSrcTermId(mdn);
						deliver.setDestTermId(callmdn);
						ctx.writeAndFlush(Unpooled.copiedBuffer(deliver.toBytes()));
					} else {
						CMPPDeliverMessage deliver = new CMPPDeliverMessage();
						deliver.setSequenceNumber(SequenceGenerator.nextSequence());
						deliver.setMsgId(cmppId);
						deliver.setIsReport((byte) 0);
						deliver.setMsgFmt((byte)8);
						deliver.setBMsgContent(content.getBytes("iso-10646-ucs-2"));
						deliver.setSrcTermId(mdn);
						deliver.setDestTermId(callmdn);
						ctx.writeAndFlush(Unpooled.copiedBuffer(deliver.toBytes()));
					}
				}
				String cmppIdStr=ByteUtil.byteArrayToHexString(cmppId);
				// The record joins spId, callmdn, mdn, the hex msg id, send time in ms, ip and
				// content with commas on one line.
				if("1".equals(Constant.push_sum_flag)){
					long now = System.currentTimeMillis();
					StringBuffer sb = new StringBuffer();
					if(content!=null){
						// CRLF is replaced first so it becomes a single \f, e.g. "a\r\nb" gives
						// "a\fb" rather than "a\f\fb"; with no line breaks left, each record stays
						// on one line.
						content = content.replaceAll("\r\n"	, "\f");
						content = content.replaceAll("\n",	"\f");
						content = content.replaceAll("\r",	"\f");
					}
					sb.append(spId)
					.append(",")
					.append(callmdn)
					.append(",")
					.append(mdn)
					.append(",")
					.append(cmppIdStr)
					.append(",")
					.append(now)
					.append(",")
					.append(ip)
					.append(",")
					.append(content);
					writer.writeRecord(sb.toString());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			log.error("exception:"+e.getMessage()+e);
			// Any failure, including a write on a null ctx, is logged and rethrown as an
			// IOException carrying only the message, and run's catch then handles it.
			throw new IOException(e.getMessage());
		}

	}
}
