/*
 * Runs one SMGP client session: a loop reads messages, authenticates the first login against
 * SpInfoCache, then answers each submit at once with a new message id and hands the content to a
 * shared worker pool that publishes it to an MQ topic. Delivery acknowledgements go to a second
 * shared pool. login sets the per-session fields (spId, sp, loginPassword, number fields), and
 * worker threads refresh them through flushParam. Any other message before a successful login
 * closes the connection. Multi-part messages are gathered in Redis through JedisUtil counters and
 * hashes keyed by client, mobile, reference number and part count, and are sent once all parts are
 * present.
 */
package cn.com.talrolor.sms.protocol.smgp.server;

import cn.com.talrolor.sms.Thread.ReplyPushThread;
import cn.com.talrolor.sms.Thread.ReportPushThread;
import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.LongMsgHandler;
import cn.com.talrolor.sms.handler.ReportHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.sms.mq.SendToRedisHandler;
import cn.com.talrolor.sms.protocol.cmpp.server.ConnectManager;
import cn.com.talrolor.sms.protocol.cmpp.server.ThreadNameFactory;
import cn.com.talrolor.sms.protocol.smgp.SMGPActiveTestMessage;
import cn.com.talrolor.sms.protocol.smgp.SMGPActiveTestRespMessage;
import cn.com.talrolor.sms.protocol.smgp.SMGPApi;
import cn.com.talrolor.sms.protocol.smgp.SMGPBaseMessage;
import cn.com.talrolor.sms.protocol.smgp.SMGPDeliverRespMessage;
import cn.com.talrolor.sms.protocol.smgp.SMGPLoginMessage;
import cn.com.talrolor.sms.protocol.smgp.SMGPLoginRespMessage;
import cn.com.talrolor.sms.protocol.smgp.SMGPSubmitMessage;
import cn.com.talrolor.sms.protocol.smgp.SMGPSubmitRespMessage;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.MD5;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SystemMessage;
import cn.com.talrolor.sms.util.ValidUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * One instance per accepted connection; run() is the session loop, while the two static pools and
 * the name counter are shared by every instance.
 */
public class SMGPListener implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(SMGPListener.class);

    /**
     * 服务端连接
     */
    private SMGPApi api;
    /**
     * 客户端注册的账号
     */
    private String clientId = "";
    /**
     * Null until login succeeds, so a session that ends before binding passes a null spId and name
     * to ConnectManager.decutConnect.
     */
    private String spId;
    private String unicom_num;

    private String mobile_num;
    private String telcom_num;
    private String default_callmdn;

    private String ip;
    private int port;
    /**
     * Shared across all listeners so connection names are unique; incrementAndGet starts from 1,
     * so the first name ends in "-2".
     */
    private static AtomicLong atl = new AtomicLong(1);
    private String name;
    private String reportType = "";
    private UserInfo sp = null;
    /**
     * The password of the login. flushParam refreshes sp, so a change is checked against this.
     */
    private String loginPassword;
    /**
     * Formats the connection start time stored in ConnectManager; FastDateFormat can be shared
     * between threads.
     */
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * Second (epoch seconds) and submit count that speed() is tracking; 0 means no submit has been
     * counted yet.
     */
    private long lastsendsecond = 0;
    private AtomicInteger speed_atmi = new AtomicInteger();

    /**
     * Minute of the last backlog log line for each pool, so a queue over the threshold is logged
     * at most once per minute per listener.
     */
    private long workmin = 0;
    private long reporWorkmin = 0;

    /**
     * The pool has a fixed size and an unbounded queue, so execute never rejects for capacity and
     * any backlog accumulates in workqueue.
     */
    public static int workThreadSize = SystemMessage.getInteger("workThreadSize", 200);
    public static LinkedBlockingQueue<Runnable> workqueue = new LinkedBlockingQueue<Runnable>();
    public static ThreadNameFactory threadNameFactory1 = new ThreadNameFactory("work");

    private static ExecutorService workThreadPool = new ThreadPoolExecutor(workThreadSize, workThreadSize,
            0, TimeUnit.MILLISECONDS, workqueue, threadNameFactory1);

    /**
     * Same layout as the submit pool, for acknowledgement work, with a default of 100 threads.
     */
    public static int reportWorkThreadSize = SystemMessage.getInteger("reportWorkThreadSize", 100);
    public static LinkedBlockingQueue<Runnable> reportWorkqueue = new LinkedBlockingQueue<Runnable>();
    public static ThreadNameFactory threadNameFactory2 = new ThreadNameFactory("reportWork");

    private static ExecutorService reportWorkThreadPool = new ThreadPoolExecutor(reportWorkThreadSize, reportWorkThreadSize,
            0, TimeUnit.MILLISECONDS, reportWorkqueue, threadNameFactory2);

    /**
     * The remote address is read once here; ip is later checked against the cached SP record and
     * included in speed messages.
     */
    public SMGPListener(SMGPApi api) {
        this.api = api;
        this.ip = api.getRemoteIp();
        this.port = api.getRemotePort();
    }

    @Override
    public void run() {
        // MDC is per thread, so this value is set on the session's own thread.
        MDC.put("ip", api.getRemoteIp() + ":" + api.getRemotePort());
        // The loop exits only through break: end of stream, failed bind, a message before bind, a
        // password or IP change, or any exception.
        while (true) {
            SMGPBaseMessage baseMsg = null;
            try {
                // A null message is treated as the client having closed the connection.
                baseMsg = api.receiveMsg();
                // Start time of handling; the submit path logs the elapsed time once the work is
                // queued.
                long b = System.currentTimeMillis();
                if (baseMsg == null) {
                    api.close();
                    ConnectManager.decutConnect(spId, name);
                    break;
                } else {
                    // 4: active test
                    if(baseMsg.getCommandId() != 4){
                        log.info(clientId + ":" + baseMsg);
                    }else{
                        log.debug("receiveMsg:" + baseMsg);
                    }
                }
                // A login that arrives after the session is already bound matches here but gets no
                // reply and changes nothing.
                if (baseMsg instanceof SMGPLoginMessage) {
                    SMGPLoginMessage loginMsg = (SMGPLoginMessage) baseMsg;
                    if (!api.isBinded()) {
                        SMGPLoginRespMessage loginRespMsg = new SMGPLoginRespMessage();
                        // 认证成功后之后修改连接状态和客户端Id
                        int status = login(loginMsg);
                        loginRespMsg.setSequenceNumber(baseMsg.getSequenceNumber());
                        // The client's own authenticator bytes are returned as the server
                        // authenticator.
                        loginRespMsg.setServerAuth(loginMsg.getClientAuth());
                        loginRespMsg.setStatus(status);
                        loginRespMsg.setVersion(loginMsg.getVersion());

                        api.sendMsg(loginRespMsg);
                        
                        // Checked again after the reply is sent, so a failed client still receives
                        // the error status before the connection is closed.
                        if (!api.isBinded()) {
                            api.close();
                            log.info(clientId + ",bind fail:" + loginRespMsg);
                            break;
                        } else {
                            MDC.put("clientId", clientId);
                            log.info(clientId + ",bind succ!");
                            byte loginMode = loginMsg.getLoginMode();

                            // Only login modes 1 and 2 get the report and reply push threads; mode
                            // 1 is also refused on submit below, so it can only receive.
                            if (loginMode == 1 || loginMode == 2) {
                                //发送状态报告推送线程
                                ReportPushThread report = new ReportPushThread(api, spId, "3", reportType);
                                report.start();
                                log.info(clientId + ",start report Thread!");
                                //发送短信上行推送线程
                                ReplyPushThread reply = new ReplyPushThread(api, clientId, spId, ip);
                                reply.start();
                                log.info(clientId + ",start reply Thread!");
                            }
                            // Example: the second connection overall for SP "A" would be
                            // registered as "conn-A-2".
                            name = "conn-" + spId + "-" + atl.incrementAndGet();
                            ConnectManager cm = new ConnectManager(ip, port, spId, name, fdf.format(new Date()), null);
                            ConnectManager.addConnect(spId, name, cm);
                        }
                    }
                } else {
                    // Every non-login message sent before a successful bind ends the session.
                    if (!api.isBinded()) {
                        api.close();
                        log.info(clientId + ",not bind,close the connection!");
                        break;
                    } else {
                        // Runs on every message after bind, so a password or IP change in the
                        // cache ends the session at the client's next message.
                        boolean changeflag = isPasswordOrIpChanged();
                        if (changeflag) {
                            log.error(spId + ",sp password is changed");
                            api.close();
                            ConnectManager.decutConnect(spId, name);
                            break;
                        }
                        if (baseMsg instanceof SMGPSubmitMessage) {
                        	byte model = api.getLoginMode();
                        	// login mode 1 may not submit
                        	if(model == 1) {
                        		SMGPSubmitRespMessage resp = new SMGPSubmitRespMessage();
                        		resp.setSequenceNumber(baseMsg.getSequenceNumber());
                        		resp.setStatus(114);
                        		byte[] sn = SequenceGenerator.generatSMGPSequence();
                				resp.setMsgId(sn);
            					api.sendMsg(resp);
                        		continue;
                        	}
                        	
                            // Queue sizes are only logged past 2000 waiting tasks; the pools
                            // accept work regardless.
                            if (workqueue.size() >= 2000) {
                                long workmin1 = System.currentTimeMillis() / 1000 / 60;
                                if (workmin1 != workmin) {
                                    log.info("work poolsize:" + workqueue.size());
                                    workmin = workmin1;
                                }
                            }

                            if (reportWorkqueue.size() >= 2000) {
                                long workmin1 = System.currentTimeMillis() / 1000 / 60;
                                if (workmin1 != reporWorkmin) {
                                    log.info("reportwork poolsize:" + reportWorkqueue.size());
                                    reporWorkmin = workmin1;
                                }
                            }

                            SMGPSubmitMessage submitmsg = (SMGPSubmitMessage) baseMsg;
                            byte[] bMsgContent = submitmsg.getBMsgContent();
                            String msgContent = submitmsg.getMsgContent();
                            byte msgFmt = submitmsg.getMsgFmt();
                            // Only the first destination number is used, even if the message lists
                            // several.
                            String mdn = submitmsg.getDestTermIdArray()[0];
                            String srcId = submitmsg.getSrcTermId();

                            // The hex form of this id goes into the queued record, so the
                            // response's MsgId and the stored message share one identifier.
                            byte[] sn = SequenceGenerator.generatSMGPSequence();
                            String sn_str = ByteUtil.byteArrayToHexString(sn);

                            SMGPSubmitRespMessage resp = new SMGPSubmitRespMessage();
                            resp.setSequenceNumber(baseMsg.getSequenceNumber());
                            resp.setStatus(0);

                            resp.setMsgId(sn);

                            // The success response is sent before the content is queued, so status
                            // 0 only means accepted; a later publish failure shows up only in the
                            // logs.
                            api.sendMsg(resp);

                            try {
                                // Counts this submit toward the per-second rate on the session
                                // thread before the work is handed to the pool.
                                speed();
                                WorkThread workThread = new WorkThread(bMsgContent, msgContent,
                                        mdn, srcId, msgFmt, sn_str);
                                workThreadPool.execute(workThread);

                                long d = System.currentTimeMillis() - b;
                                log.info(spId + ":" + resp + ",d:" + d);
                            } catch (Exception e) {
                                log.error(spId + "_" + mdn + "_" + e.getMessage(), e);
                                log.error(spId + "," + mdn + "," + sn_str + "," + srcId + "," + msgContent + "," + e.getMessage(), e);
                            }

                        } else {
                            if (baseMsg instanceof SMGPDeliverRespMessage) {
                                SMGPDeliverRespMessage deliver = (SMGPDeliverRespMessage) baseMsg;
                                String msgId = ByteUtil.byteArrayToHexString(deliver.getMsgId());
                                int bt = deliver.getStatus();
                                // Only acknowledgements with status 0 are passed to
                                // ReportHandler.deleteReportAgain on the report pool; any other
                                // status is just logged.
                                if (bt == 0) {
                                    ReportWorkThread reportWorkThread = new ReportWorkThread(msgId);
                                    reportWorkThreadPool.execute(reportWorkThread);
                                } else {
                                    log.info(spId + ",CMPPDeliverRespMessage:" + deliver);
                                }
                            } else {
                                // Active tests get a response with the same sequence number; any
                                // other message type is ignored without a reply.
                                if (baseMsg instanceof SMGPActiveTestMessage) {
                                    SMGPActiveTestRespMessage resp = new SMGPActiveTestRespMessage();
                                    resp.setSequenceNumber(baseMsg.getSequenceNumber());
                                    api.sendMsg(resp);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error(spId + " 接收消息异常:" + e.getMessage(), e);
                api.close();
                ConnectManager.decutConnect(spId, name);
                break;
            }
        }
    }

    /**
     * Called on a worker thread for each submit, so SP settings changed in the cache apply to
     * later messages. loginPassword is not refreshed, which lets isPasswordOrIpChanged compare
     * against the password from login time.
     */
    public void flushParam() {
        UserInfo sp = SpInfoCache.getSpByCode(clientId);
        this.spId = sp.getSpId();
        this.sp = sp;
        this.unicom_num = sp.getUnicom_num();
        this.mobile_num = sp.getMobil_num();
        this.telcom_num = sp.getTel_num();
        this.default_callmdn = sp.getCallmdn();
    }

    /**
     * Returns true if the cached password differs from the one used at login, or if
     * ValidUtil.validIp returns a non-null result for this connection's ip. Each condition is
     * logged separately.
     */
    public boolean isPasswordOrIpChanged() {
        boolean changeflag = false;
        String old_passwd = this.loginPassword;
        UserInfo new_sp = SpInfoCache.getSpByCode(clientId);
        String new_password = new_sp.getPassword();
        if (old_passwd != null && !old_passwd.equals(new_password)) {
            log.info(clientId + ",password changed");
            changeflag = true;
        }

        String return_str = ValidUtil.validIp(new_sp, this.ip);
        if (return_str != null) {
            log.info(clientId + ",old:" + ip + ",new:" + new_sp.getSpIp());
            changeflag = true;
        }
        return changeflag;
    }

    /**
     * Returns the MQ publish result; it is false when a long-message part has a bad header and
     * also while a long message is still waiting for parts.
     */
    public boolean sendSubmit(byte[] bMsgContent, String msgContent,
            String mdn, String srcId, byte msgFmt, String sn_str) throws Exception {
        flushParam();
        LongMsgHandler longMsgHandler = new LongMsgHandler();
        longMsgHandler.parserMsg(bMsgContent, msgFmt);
        boolean isLongMsg = longMsgHandler.isLongMsg();
        longMsgHandler.setMsgId(sn_str);
        boolean send_result = false;
        String extendNo = "";
        String accessNo = "";
        // Example: callmdn "10690" and srcId "1069012" give accessNo "1069012" and extendNo "12".
        // Without a callmdn, srcId is used as is; without a srcId, callmdn becomes the access
        // number.
        if (default_callmdn == null || "".equals(default_callmdn)) {
            accessNo = srcId;
        } else if (srcId != null) {
            accessNo = srcId;
            if (srcId.length() > default_callmdn.length()) {
                extendNo = srcId.substring(default_callmdn.length());
            }
        } else {
            accessNo = default_callmdn;
        }
        // A sp_type of "1" routes to "hy_" topics and any other value routes to "yx_" topics.
        String sp_type = this.sp.getSp_type();

        String send_priority = this.sp.getSend_priority();
        // A missing or empty priority defaults to "1", giving topics such as "hy_1" or "yx_1".
        if (send_priority == null || "".equals(send_priority)) {
            send_priority = "1";
        }

        // A single-part message is published at once, with no Redis state.
        if (!isLongMsg) {
            JSONObject object = SendToRedisHandler.getInstance().
                    createJson(this.sp, mdn, msgContent, extendNo, sn_str, clientId, accessNo, ip, "1", msgFmt);
            String id = object.getString("id");
            // If createJson yields no id, the generated message id is used as the MQ key instead.
            if (id == null) {
                id = sn_str;
            }

            // The config value is a comma-separated list; empty entries are skipped, so an empty
            // setting matches nothing. A match raises priority to 5, but only for sp_type "1".
            String bigTopicContents = SystemMessage.getString("big_topic_sgip_special_content", "");
            String[] bigTopicContentsList = bigTopicContents.split(",");
            boolean special_content_flag = false;
            for (String content : bigTopicContentsList) {
                if (!content.isEmpty() && msgContent.contains(content)) {
                    special_content_flag = true;
                    break;
                }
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
        } else {
            int num = longMsgHandler.getNum();
            int size = longMsgHandler.getSize();
            int index = longMsgHandler.getIndex();

            // Example: size 3 with index 4, or any zero value, is rejected and logged without
            // being stored or published.
            if (size <= 0 || index <= 0 || index > size) {
                log.info(this.spId + ",mdn:" + mdn + ",num:" + num + ",size:" + size + ",index:" + index + ",invalid long msg header");
                return false;
            }

            String msg = longMsgHandler.getMsgContent();
            // key counts the parts that have arrived and key1 is a hash from part index to a JSON
            // of content and message id; both are scoped to client, mobile, reference number and
            // part count.
            String key = "lm_" + this.clientId + "_" + mdn + "_" + num + "_" + size;

            String key1 = "lo_" + this.clientId + "_" + mdn + "_" + num + "_" + size;

            JSONObject longObject = new JSONObject();
            longObject.put("msgContent", msg);
            longObject.put("size", size);
            longObject.put("index", index);
            longObject.put("msgId", longMsgHandler.getMsgId() == null ? "" : longMsgHandler.getMsgId());

            // Counts how often this exact part index has arrived within 20 seconds. A repeat is
            // moved to the reference number one lower; for example, a second index 2 of num 7,
            // size 3 goes to the "_6_3" keys.
            String same_mdn_key = "lsm_" + this.clientId + "_" + mdn + "_" + num + "_" + size + "_" + index;
            Long sameresult = JedisUtil.incrBy(same_mdn_key, 1);
            JedisUtil.expire(same_mdn_key, 20);//设置20s的过期时间
            if (sameresult > 1) {
                key = "lm_" + this.clientId + "_" + mdn + "_" + (num - 1) + "_" + (size);
                key1 = "lo_" + this.clientId + "_" + mdn + "_" + (num - 1) + "_" + (size);
            }

            // A re-sent index overwrites its hash field but still bumps the counter below, so the
            // counter can reach size while a part is missing; that is why the hash size is checked
            // again before the parts are joined.
            JedisUtil.hset(key1, index + "", longObject.toJSONString());
            JedisUtil.expire(key1, 600);//设置10分钟的过期时间
            // Both keys expire after 600 seconds, so a message whose parts do not all arrive in
            // time is dropped without being published.
            Long addresult = JedisUtil.incrBy(key, 1);

            JedisUtil.expire(key, 600);//设置10分钟的过期时间

            log.info(this.spId + ",aNo:" + accessNo + ",extNo:" + extendNo + ",mdn:" + mdn + ",num:" + num + ",size:" + size + ",index:" + index + ",key:" + key + ",c_len:" + addresult + ",msg:" + msg);

            // Example: for size 3, the third arrival raises the counter to 3 and triggers
            // assembly.
            if (addresult >= size) {

                String[] str = new String[size];
                String[] sn_array = new String[size];

                Map<String, String> msg_map = JedisUtil.hgetAll(key1);
                // Hash fields are indexes already checked to be in 1..size, so at least size
                // fields means every part is present; otherwise the keys stay in place for later
                // parts.
                if (msg_map != null && msg_map.size() >= size) {
                    // The current part is placed directly, and the loop below also rewrites the
                    // same slot from its hash entry.
                    str[index - 1] = longMsgHandler.getMsgContent();
                    sn_array[index - 1] = sn_str;
                    if (msg_map != null) {
                        Iterator<String> it = msg_map.keySet().iterator();
                        while (it.hasNext()) {
                            String o_key = it.next();
                            String tmpJsonStr = msg_map.get(o_key);
                            JSONObject tmpJson = JSONObject.parseObject(tmpJsonStr);
                            int o_index = tmpJson.getIntValue("index");
                            // Entries whose stored index is outside 1..size are skipped rather
                            // than written out of bounds.
                            if (o_index <= 0 || o_index > size) {
                                continue;
                            }
                            str[o_index - 1] = tmpJson.getString("msgContent");
                            sn_array[o_index - 1] = tmpJson.getString("msgId");
                            // Clears the duplicate counter for each gathered part, so a later
                            // message reusing the same reference number is not moved to num - 1.
                            String same_mdn_key1 = "lsm_" + this.clientId + "_" + mdn + "_" + num + "_" + size + "_" + o_index;
                            JedisUtil.del(same_mdn_key1);
                        }
                    }
                    StringBuffer buff = new StringBuffer();
                    StringBuffer sn_buff = new StringBuffer();
                    // Parts are joined in index order. Example: "Hel", "lo ", "all" with ids a, b,
                    // c give "Hello all" and "a,b,c".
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
                    JSONObject object = SendToRedisHandler.getInstance().
                            createJson(this.sp, mdn, buff.toString(), extendNo, sn_buff.toString(), clientId, accessNo, ip,
                    		"1",
                                    msgFmt);
                    // Uses the same special-content rule as the single-part path, but matched
                    // against the joined text.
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

                    // Without an id from createJson, the first part's message id becomes the MQ
                    // key.
                    String id = object.getString("id");
                    if (id == null) {
                        id = sn_array[0];
                    }

                    if ("1".equals(sp_type)) {
                        //特殊行业内容发送优先级为5
                        if (special_content_flag) {
                            send_priority = "5";
                        }
                        String topic = "hy_" + send_priority;
                        send_result = MQFactory.getInstance().send(object.toJSONString(), topic, "cmpp", id);
                    } else {
                        String topic = "yx_" + send_priority;
                        send_result = MQFactory.getInstance().send(object.toJSONString(), topic, "cmpp", id);
                    }

                    // Both keys are deleted once publishing has been attempted, whether or not it
                    // succeeded.
                    JedisUtil.del(key);
                    JedisUtil.del(key1);
                }

            }
        }
        return send_result;
    }

    /**
     * Looks up the SP by the client id and returns 1 if it is unknown. Otherwise it computes
     * MD5.md5Smgp from the client id, the cached password and the login timestamp, and compares it
     * with the client's authenticator as strings. reportType is set even if authentication then
     * fails.
     */
    public int login(SMGPLoginMessage loginMsg) {
        clientId = loginMsg.getClientId();// 客户端UserId
        UserInfo sp = SpInfoCache.getSpByCode(clientId);
        if (sp == null) {
            return 1;
        }
        int time = loginMsg.getTimestamp();
        String passwd = sp.getPassword();
        String reporttype = sp.getReporttype();
        this.reportType = reporttype;
        String local_clientAuth = new String(MD5.md5Smgp(clientId, passwd,
                String.valueOf(time)));
        String remote_clientAuth = new String(loginMsg.getClientAuth());

        if (local_clientAuth.equals(remote_clientAuth)) {
            // The bind state, client id and login mode are set on the api object, which the run
            // loop and push threads read later.
            api.setBinded(true);
            api.setClientId(clientId);
            byte loginMode = loginMsg.getLoginMode();
            api.setLoginMode(loginMode);
            this.spId = sp.getSpId();
            this.sp = sp;
            this.loginPassword = sp.getPassword();
            this.unicom_num = sp.getUnicom_num();
            this.mobile_num = sp.getMobil_num();
            this.telcom_num = sp.getTel_num();
            this.default_callmdn = sp.getCallmdn();
            log.info(clientId + ",login succ:" + unicom_num + "," + this.telcom_num + "," + telcom_num + "," + this.default_callmdn);
            return 0;
        }
        log.info(clientId + ",login fail");
        return 1;
    }

    /**
     * Counts submits per wall-clock second. When a submit falls in a new second, it publishes
     * "is_<spId>_<second>_<count>_<ip>:<port>" for the previous second to "sms_channel_speed" and
     * restarts the count at 1. Example: three submits in second 100 and one in 101 publish a count
     * of 3 for second 100. A second's count is sent only when a later submit arrives.
     */
    private synchronized void speed() {
        if (this.lastsendsecond > 0) {
            long currentsecond = System.currentTimeMillis() / 1000;
            if (currentsecond == lastsendsecond) {
                speed_atmi.incrementAndGet();
            } else {
                //处理速度
                int currentspeed = speed_atmi.get();
                String msg = "is_" + spId + "_" + lastsendsecond + "_" + currentspeed + "_" + ip + ":" + port;
                //存入mq队列等待 被处理
                boolean send_result = MQFactory.getInstance().send(msg, "sms_channel_speed", "speed");
                if(!send_result) {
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
     * Holds one submit's fields and runs the outer sendSubmit on the shared work pool; a false
     * result is logged, and exceptions are logged and not rethrown.
     */
    class WorkThread implements Runnable {

        private byte[] bMsgContent;
        private String msgContent;
        private String mdn;
        private String srcId;
        private byte msgFmt;
        private String sn_str;

        public WorkThread(byte[] bMsgContent, String msgContent, String mdn, String srcId, byte msgFmt,
                String sn_str) {
            this.bMsgContent = bMsgContent;
            this.msgContent = msgContent;
            this.mdn = mdn;
            this.srcId = srcId;
            this.msgFmt = msgFmt;
            this.sn_str = sn_str;
        }

        @Override
        public void run() {
            try {
                boolean send_result = sendSubmit(bMsgContent, msgContent, mdn, srcId, msgFmt, sn_str);
                if (!send_result) {
                    log.info("send_result:" + send_result + "," + spId + "," + mdn + "," + sn_str + "," + srcId + "," + msgContent);
                }
            } catch (Exception e) {
                log.error(spId + "_" + mdn + "_" + e.getMessage(), e);
                log.error(spId + "," + mdn + "," + sn_str + "," + srcId + "," + msgContent);
            }
        }

    }

    /**
     * Runs one acknowledgement's ReportHandler call on the report pool and logs its duration; on
     * failure only the message id is logged, without the exception.
     */
    class ReportWorkThread implements Runnable {
        private String msgId;

        public ReportWorkThread(String msgId) {
            this.msgId = msgId;
        }

        @Override
        public void run() {
            try {
                long b = System.currentTimeMillis();
                ReportHandler.deleteReportAgain(msgId);
                long d = System.currentTimeMillis() - b;
                log.info(spId + ",msgId:" + msgId + ",d:" + d);
            } catch (Exception e) {
                log.error(spId + ",del:" + msgId);
            }
        }

    }
}
