/*
 * Serves one SGIP connection: run reads messages in a loop, answers logins and exits, and
 * acknowledges each submit at once. Each acknowledged submit is then handed to a work pool shared
 * by every listener. In the pool, sendSubmit turns the submit into JSON and publishes it to a
 * message-queue topic. Long-message segments are first collected in Redis until all of them have
 * arrived. login and flushParam fill the per-connection account state (clientId, sp, spId, call
 * number, loginPassword), and isPasswordOrIpChanged compares later cache contents against it. Type
 * 0 (server side) closes a connection that sends anything but a login before binding; type 1 does
 * not.
 */
package cn.com.talrolor.sms.protocol.sgip.server;

import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.LongMsgHandler;
import cn.com.talrolor.sms.handler.ReportHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.sms.mq.SendToRedisHandler;
import cn.com.talrolor.sms.protocol.cmpp.server.ThreadNameFactory;
import cn.com.talrolor.sms.protocol.sgip.SGIPApi;
import cn.com.talrolor.sms.protocol.sgip.SGIPBaseMessage;
import cn.com.talrolor.sms.protocol.sgip.SGIPDeliverRespMessage;
import cn.com.talrolor.sms.protocol.sgip.SGIPExitMessage;
import cn.com.talrolor.sms.protocol.sgip.SGIPExitRespMessage;
import cn.com.talrolor.sms.protocol.sgip.SGIPLoginMessage;
import cn.com.talrolor.sms.protocol.sgip.SGIPLoginRespMessage;
import cn.com.talrolor.sms.protocol.sgip.SGIPReportRespMessage;
import cn.com.talrolor.sms.protocol.sgip.SGIPSubmitMessage;
import cn.com.talrolor.sms.protocol.sgip.SGIPSubmitRespMessage;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.Entity;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SystemMessage;
import cn.com.talrolor.sms.util.ValidUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@SuppressWarnings("all")
public class SGIPListener implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(SGIPListener.class);
	private SGIPApi api;
	/**
	 * Set from the login name by login; stays empty until a login message arrives on this
	 * connection.
	 */
	private String clientId = "";
	private String unicom_num;
	private String telcom_num;
	private String default_callmdn;
	private String spId;
	private String ip;
	private int port;
	private Object lock = new Object();
	private int listenType = 0;// 0是服务器端，1是客户端
	private UserInfo sp = null;
	/**
	 * The password of the login. flushParam refreshes sp, so a change is checked against this.
	 */
	private String loginPassword;
	/**
	 * Start second of the current speed count; 0 means no submit has been counted yet.
	 */
	private long lastsendsecond = 0;
	private AtomicInteger speed_atmi = new AtomicInteger();
	/**
	 * Minute of the last queue-size log line, used to log at most once per minute.
	 */
	private long workmin = 0;
	/**
	 * Static, so one fixed pool of workThreadSize threads (200 by default) and one unbounded queue
	 * serve every listener in the process; submits queue up rather than being rejected.
	 */
	public static int workThreadSize = SystemMessage.getInteger("workThreadSize", 200);
	public static LinkedBlockingQueue<Runnable> workqueue = new LinkedBlockingQueue<Runnable>();
	public static ThreadNameFactory threadNameFactory1 = new ThreadNameFactory("work");
	private static ExecutorService workThreadPool = new ThreadPoolExecutor(workThreadSize, workThreadSize, 0L,
			TimeUnit.MILLISECONDS, workqueue, threadNameFactory1);

	public SGIPListener(SGIPApi api, int listenType) {

		this.api = api;
		this.listenType = listenType;
		ip = api.getRemoteIp();
		port = api.getRemotePort();
	}

	public void run() {
		MDC.put("ip", api.getRemoteIp());

		try {
			while (true) {
				// A null message is treated as the peer having closed the connection.
				SGIPBaseMessage baseMsg = api.receiveMsg();
				if (baseMsg == null) {
					log.info("receiveMsg:"+null+",close connection");
					api.close();
					break;
				} 
				log.info("sgip receiveMsg:"+ baseMsg);
				long b = System.currentTimeMillis();
				log.debug(Entity.getByteString(baseMsg.toBytes()));
				// When 2000 or more submits are queued, the queue size is logged once for each
				// minute in which this happens.
				if(workqueue.size()>=2000)
				{
					long workmin1 = System.currentTimeMillis()/1000/60;
					if(workmin1!=workmin)
					{
						log.info("work poolsize:"+workqueue.size());
						workmin = workmin1;
					}
				}
				
				if (baseMsg instanceof SGIPLoginMessage) {
					// A login on a connection that is already bound gets no response.
					if (!api.isBinded()) {
						SGIPLoginMessage loginMsg = (SGIPLoginMessage) baseMsg;
						SGIPLoginRespMessage loginRespMsg = new SGIPLoginRespMessage();
						
						int status = login(loginMsg);
						loginRespMsg.setSequenceBytes(baseMsg.getSequenceBytes());
						
						loginRespMsg.setStatus((byte)status);
						api.sendMsg(loginRespMsg);

						// A non-zero status leaves the api unbound. The response is sent before
						// closing, so the peer still receives the error code.
						if (!api.isBinded()) {
							log.info("login fail:"+loginRespMsg);
							api.close();
							return;
						}
						
						MDC.put("clientId", clientId);
						log.info("login succ!" + loginRespMsg);

					}
				} else {
					if (!api.isBinded() && listenType == 0) {
						api.close();
						log.info("not bind,close the connection!");
						return;
					}
					
					if (baseMsg instanceof SGIPSubmitMessage) {
						
						// The account is checked against the cache on every submit. On a change
						// the connection is closed without answering this submit.
						boolean changeflag = isPasswordOrIpChanged();
						if (changeflag)
						{
							log.error(spId + ",sp password is changed");
							api.close();
							synchronized (lock) {
								lock.notifyAll();
							}
							return;
						}
						// Reloads sp and its numbers so the worker uses the current account
						// settings.
						flushParam();
						SGIPSubmitMessage submitmsg = (SGIPSubmitMessage) baseMsg;
						byte[] bMsgContent = submitmsg.getBMsgContent();
						String msgContent = submitmsg.getMessageContent();
						byte msgFmt = submitmsg.getMessageCoding();
						String mdn = submitmsg.getUserNumber();
						String srcId = submitmsg.getsPNumber();
						byte[] sn = submitmsg.getSequenceBytes();
						String sn_str = ByteUtil.byteArrayToHexString(sn);
						
						SGIPSubmitRespMessage resp = new SGIPSubmitRespMessage();
						resp.setSequenceBytes(baseMsg.getSequenceBytes());
						// Result 0 is sent before the message is queued, so the peer sees success
						// even if publishing later fails.
						resp.setResult((byte) 0);
						api.sendMsg(resp);
						try {
							// Counted on this receiving thread, before the work is handed to the
							// pool.
							speed();
							WorkThread workThread = new WorkThread( bMsgContent,  msgContent,  mdn,  srcId, msgFmt, sn_str);
							workThreadPool.execute(workThread);
							long d = System.currentTimeMillis() - b;
							log.info(spId + ":" + resp + ",d:" + d);
						} catch (Exception e) {
							log.error(spId + "_" + mdn + "_" + e.getMessage(), e);
							log.error(spId+","+mdn+","+sn_str+","+srcId+","+msgContent + ","+e.getMessage(),e);
						}
					
					} else if (baseMsg instanceof SGIPDeliverRespMessage) {
						SGIPDeliverRespMessage deliver = (SGIPDeliverRespMessage) baseMsg;
						log.info("receiveMsg:SGIPDeliverRespMessage:");
					} else if (baseMsg instanceof SGIPReportRespMessage) {
						log.info("receiveMsg:SGIPReportRespMessage:" + baseMsg.toString());
						SGIPReportRespMessage report = (SGIPReportRespMessage) baseMsg;
						// The response's sequence is the key passed to
						// ReportHandler.deleteReportAgain.
						String msgId = report.sequenceString();
						log.info("receiveMsg:SGIPReportRespMessage,deleteReportAgain:" + msgId);
						ReportHandler.deleteReportAgain(msgId);
					} else if (baseMsg instanceof SGIPExitMessage) {
						SGIPExitRespMessage exitRespMessage = new SGIPExitRespMessage();
						exitRespMessage.setSequenceBytes(baseMsg.getSequenceBytes());
						api.sendMsg(exitRespMessage);
						log.info("receiveMsg:SGIPExitMessage,close connection");
						api.close();//关闭掉
						break;
					} 
				}
			}
		} catch (Exception e) {
			log.error("接收消息异常:" + e.getMessage(), e);
			api.close();
		}
		log.info("SGIPListener is over");
	}
	
	/**
	 * Runs on a pool thread. Example for the numbers: with default_callmdn "10690" and srcId
	 * "1069012", accessNo is "1069012" and extendNo is "12". A null srcId uses "10690" as accessNo
	 * with no extension.
	 */
	public boolean sendSubmit(byte[] bMsgContent, String msgContent, String mdn, String srcId, byte msgFmt, String sn_str) throws Exception {
		flushParam();
		LongMsgHandler longMsgHandler = new LongMsgHandler();
		longMsgHandler.parserMsg(bMsgContent, msgFmt);
		boolean isLongMsg = longMsgHandler.isLongMsg();// 是否是长短信
		longMsgHandler.setMsgId(sn_str);
		boolean send_result = false;
		String extendNo = "";
		String accessNo = "";
		if (default_callmdn == null || "".equals(default_callmdn)) {
			accessNo = srcId;
		} else {
			if (srcId != null) {
				accessNo = srcId;
				if (srcId.length() > default_callmdn.length()) {
					extendNo = srcId.substring(default_callmdn.length());
				}
			} else {
				accessNo = default_callmdn;
			}
		}
		String sp_type = sp.getSp_type();
		String send_priority = sp.getSend_priority();
		// An account without a priority defaults to "1", giving topics such as "hy_1" or "yx_1".
		if (send_priority == null || "".equals(send_priority)) {
			send_priority = "1";
		}
		
		if (!isLongMsg) {
		
			JSONObject object = SendToRedisHandler.getInstance().createJson(sp, mdn, msgContent, extendNo, sn_str, clientId, accessNo, ip, "1", msgFmt);
			String id = object.getString("id");
			// When the built JSON has no id, the submit's sequence hex is used as the message key.
			if (id == null) {
				id = sn_str;
			}
			// A comma-separated list of substrings from config, where empty items are skipped. Any
			// match under sp_type "1" raises the priority to "5", so the topic becomes "hy_5".
			String bigTopicContents = SystemMessage.getString("big_topic_sgip_special_content", "");
			String[] bigTopicContentsList = bigTopicContents.split(",");
			boolean special_content_flag = false;
			for (String content : bigTopicContentsList) {
				if (!content.isEmpty() && msgContent.contains(content)) {
					special_content_flag = true;
					break;
				}
			}
			
			if ("1".equals(sp_type))
			{
				if (special_content_flag) {
					send_priority = "5";
				}
				String topic = "hy_" + send_priority;
				send_result = MQFactory.getInstance().send(object.toJSONString(), topic, "cmpp", id);
			} else {
				String topic = "yx_" + send_priority;
				send_result = MQFactory.getInstance().send(object.toJSONString(), topic, "cmpp", id);
			}
		} else {
			int num = longMsgHandler.getNum();
			int size = longMsgHandler.getSize();
			int index = longMsgHandler.getIndex();
			// Segments with a total or position outside 1..size are dropped, and sendSubmit
			// returns false.
			if (size <= 0 || index <= 0 || index > size) {
				log.info(spId + ",mdn:" + mdn + ",num:" + num + ",size:" + size + ",index:" + index + ",invalid long msg segment");
				return send_result;
			}
			String msg = longMsgHandler.getMsgContent();
			// key counts arrivals and key1 is a hash from segment index to its JSON. Both are
			// keyed by client, number, reference num and total size.
			String key = "lm_" + clientId + "_" + mdn + "_" + num + "_" + size;
			String key1 = "lo_" + clientId + "_" + mdn + "_" + num + "_" + size;
			JSONObject longObject = new JSONObject();
			longObject.put("msgContent", msg);
			longObject.put("size", size);
			longObject.put("index", index);
			longObject.put("msgId", longMsgHandler.getMsgId() == null ? "" : longMsgHandler.getMsgId());
			// 判断是否重复
			String same_mdn_key = "lsm_" + clientId + "_" + mdn + "_" + num + "_" + size + "_" + index;
			Long sameresult = JedisUtil.incrBy(same_mdn_key, 1l);
			JedisUtil.expire(same_mdn_key, 20);// 设置20秒
			if (sameresult > 1l) {
				key = "lm_" + clientId + "_" + mdn + "_" + (num - 1) + "_" + size;
				key1 = "lo_" + clientId + "_" + mdn + "_" + (num - 1) + "_" + size;
			}
			// 将参数存入到redis
			JedisUtil.hset(key1, index + "", longObject.toJSONString());
			// The five-minute expiry discards sets whose segments never all arrive.
			JedisUtil.expire(key1, 5 * 60);// 设置5分钟
			Long addresult = JedisUtil.incrBy(key, 1l);
			JedisUtil.expire(key, 5 * 60);// 设置5分钟

			log.info(spId + ",aNo:" + accessNo + ",extNo:" + extendNo + ",mdn:" + mdn + ",num:" + num + ",size:" + size + ",index:"
					+ index + ",key:" + key + ",c_len:" + addresult + ",msg:" + msg);
			// The counter can reach size through duplicates, so the hash must also hold size
			// entries before the message is joined.
			if (addresult >= size) {
				String[] str = new String[size];
				String[] sn_array = new String[size];
				Map<String, String> msg_map = JedisUtil.hgetAll(key1);

				if (msg_map != null && msg_map.size() >= size) {
				} else {
					// 分段未收齐,不发送
					return send_result;
				}

				// This segment comes from the local parse and the others from the hash. Their
				// same-segment keys are deleted so a later message reusing the reference is not
				// taken as a duplicate.
				str[index - 1] = longMsgHandler.getMsgContent();
				sn_array[index - 1] = sn_str;
				if (msg_map != null) {
					for (Iterator<String> it = msg_map.keySet().iterator(); it.hasNext();) {
						String o_key = it.next();
						String tmpJsonStr = msg_map.get(o_key);
						// tmp是每一条API信息
						JSONObject tmpJson = JSONObject.parseObject(tmpJsonStr);
						int o_index = tmpJson.getIntValue("index");
						if (o_index <= 0 || o_index > size) {
							continue;
						}
						str[o_index - 1] = tmpJson.getString("msgContent");
						sn_array[o_index - 1] = tmpJson.getString("msgId");
						String same_mdn_key1 = "lsm_" + clientId + "_" + mdn + "_" + num + "_" + size + "_" + o_index;
						JedisUtil.del(new String[] { same_mdn_key1 });
					}
				}

				StringBuffer buff = new StringBuffer();
				StringBuffer sn_buff = new StringBuffer();
				// Joins the parts in index order, with gaps as empty text. The sequences form a
				// comma list such as "a,b,c", where a missing sequence appears as "null".
				for (int i = 0; i < str.length; i++) {
					if (str[i] == null) {
						str[i] = "";
					}
					buff.append(str[i]);
					if (i > 0) {
						sn_buff.append(",");
					}
					sn_buff.append(sn_array[i]);
				}

				JSONObject object = SendToRedisHandler.getInstance().createJson(sp, mdn, buff.toString(), extendNo, sn_buff.toString(),
						clientId, accessNo, ip, "1", msgFmt);

				String bigTopicContents = SystemMessage.getString("big_topic_sgip_special_content", "");
				String[] bigTopicContentsList = bigTopicContents.split(",");
				boolean special_content_flag = false;
				if (bigTopicContentsList != null && bigTopicContentsList.length > 0) {
					for (String content : bigTopicContentsList) {
						if (!content.isEmpty() && buff.toString().contains(content)) {
							special_content_flag = true;
							break;
						}
					}
				}

				String id = object.getString("id");
				if (id == null) {
					// Without an id, the first segment's sequence is the message key.
					id = sn_array[0];
				}

				if ("1".equals(sp_type)) {
					if (special_content_flag) {
						send_priority = "5";
					}
					String topic = "hy_" + send_priority;
					send_result = MQFactory.getInstance().send(object.toJSONString(), topic, "cmpp", id);
				} else {
					String topic = "yx_" + send_priority;
					send_result = MQFactory.getInstance().send(object.toJSONString(), topic, "cmpp", id);
				}
				
				
				// Deleted after publishing so a new message with the same reference starts from an
				// empty count and hash.
				JedisUtil.del(new String[] { key });
				JedisUtil.del(new String[] { key1 });
			}
		}
		
		return send_result;
	}
	

	/**
	 * Counts submits per wall-clock second. The first submit in a new second publishes the
	 * previous second's count, then restarts the count at 1. For example, three submits in second
	 * 100 and one in 101 publish "is_<spId>_100_3_<ip>:<port>". A second's count is published only
	 * when a later submit arrives.
	 */
	private synchronized void speed() {
		if (lastsendsecond > 0) {
			long currentsecond = System.currentTimeMillis() / 1000;
			if (currentsecond == lastsendsecond) {
				speed_atmi.incrementAndGet();
			} else {
				int currentspeed = speed_atmi.get();
				String msg = "is_" + spId + "_" + lastsendsecond + "_" + currentspeed + "_" + ip + ":" + port;
				boolean send_result = MQFactory.getInstance().send(msg, "sms_channel_speed", "speed");
				if (!send_result) {
					log.info("send_result:" + send_result + ",sms_channel_speed:" + msg);
				}
				lastsendsecond = currentsecond;
				speed_atmi.set(1);
			}
		} else {
			lastsendsecond = System.currentTimeMillis() / 1000;
			speed_atmi.set(1);
		}
	}

	/**
	 * 判断密码或者IP是否变化
	 */
	public boolean isPasswordOrIpChanged() {
		// Compares the cached account with what login saw. A null loginPassword skips the password
		// check, and a non-null validIp result counts as an IP change.
		boolean changeflag = false;

		// 判断密码是否变化
		String old_passwd = loginPassword;
		UserInfo new_sp = SpInfoCache.getSpByCode(clientId);
		String new_password = new_sp.getPassword();
		if (old_passwd != null && !old_passwd.equals(new_password)) {
			log.info(clientId + ",password changed");
			changeflag = true;
		}

		// 判断IP是否变化
		String return_str = ValidUtil.validIp(new_sp, ip);
		if (return_str != null) {
			log.info(clientId + ",old:" + ip + ",new:" + new_sp.getSpIp());
			changeflag = true;
		}

		return changeflag;
	}

	/**
	 * Refreshes sp and its numbers from the cache but keeps loginPassword, so
	 * isPasswordOrIpChanged can still see a change.
	 */
	public void flushParam() {
		UserInfo sp = SpInfoCache.getSpByCode(clientId);
		this.sp = sp;
		this.unicom_num = sp.getUnicom_num();
		this.telcom_num = sp.getTel_num();
		this.default_callmdn = sp.getCallmdn();

	}

	/**
	 * Returns 0 on success, 1 for an unknown login name or a wrong password, and 2 when validIp
	 * rejects the peer's address. The IP is checked before the password, and only success binds
	 * the api and fills the account fields.
	 */
	public int login(SGIPLoginMessage loginMsg) {
		clientId = loginMsg.getLoginName();
		UserInfo sp = SpInfoCache.getSpByCode(clientId);
		log.info("UserInfo:" + sp);
		if (sp == null) {
			return 1;//userid_err
		}
		
		String local_passwd = sp.getPassword();
		String request_password = loginMsg.getPassword();
		
		String return_str = ValidUtil.validIp(sp, ip);
		if (return_str != null) {
			return 2;//ip_err
		}

		if (local_passwd.equals(request_password)) {
			api.setBinded(true);
			api.setClientId(clientId);
			this.sp = sp;
			this.loginPassword = sp.getPassword();
			spId = sp.getSpId();
			this.unicom_num = sp.getUnicom_num();
			this.telcom_num = sp.getTel_num();
			this.default_callmdn = sp.getCallmdn();
			log.info(spId + ","+clientId + "," + default_callmdn + " loginsucc");
			return 0;
		}
		return 1;
	}
	
	
	/**
	 * Carries one acknowledged submit to the pool. The response already went out, so a false
	 * result or an exception is only logged.
	 */
	class WorkThread implements Runnable {

		private byte[] bMsgContent;
		private String msgContent;
		private String mdn;
		private String srcId;
		private byte msgFmt;
		private String sn_str;
		
		public WorkThread(byte[] bMsgContent, String msgContent, String mdn, String srcId, byte msgFmt, String sn_str) {
			
			this.bMsgContent = bMsgContent;
			this.msgContent = msgContent;
			this.mdn = mdn;
			this.srcId = srcId;
			this.msgFmt = msgFmt;
			this.sn_str = sn_str;
		}
		

		public void run() {

			try {
				boolean send_result = sendSubmit(bMsgContent, msgContent, mdn, srcId, msgFmt, sn_str);
				if (!send_result) {
					log.info("send_result:"+send_result+","+spId+","+mdn+","+sn_str+","+srcId+","+msgContent);
				}
			} catch (Exception e) {
				log.error(spId + "_" + mdn + "_" + e.getMessage(), e);
				log.error(spId+","+mdn+","+sn_str+","+srcId+","+msgContent);
			}
		}
		
	}
}
