/*
 * Serves one CMPP client connection as a Netty inbound handler. It authenticates the first login
 * message, then hands every later message to a shared thread pool that answers submits, delivery
 * acknowledgements and heartbeats. The login step runs on the channel's I/O thread: it records the
 * negotiated protocol version, enforces a per-account connection count and starts the report and
 * reply push threads for the connection. Accepted submits are acknowledged at once with a fresh
 * message id and then published to a message queue from a second pool, with long messages first
 * reassembled in Redis; status-0 delivery acknowledgements go to a third pool that clears the
 * pending report. Login fills per-connection fields such as clientId, spId, sp, version and
 * binded, which the pool tasks read, while the three executors, their queues and the
 * report-response writer are static and shared by every connection.
 */
package cn.com.talrolor.sms.protocol.cmpp.server;

import cn.com.talrolor.sms.cache.Constant;
import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.ChannelConnHandler;
import cn.com.talrolor.sms.handler.CloseConnetcHandler;
import cn.com.talrolor.sms.handler.LongMsgHandler;
import cn.com.talrolor.sms.handler.ReportHandler;
import cn.com.talrolor.sms.handler.SequeuesHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.sms.mq.SendToRedisHandler;
import cn.com.talrolor.sms.netty.Thread.ReplyPushThread;
import cn.com.talrolor.sms.netty.Thread.ReportPushThread;
import cn.com.talrolor.sms.protocol.cmpp.CMPPActiveTestMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPActiveTestRespMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPBaseMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPConstants;
import cn.com.talrolor.sms.protocol.cmpp.CMPPDeliverRespMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPLoginMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPLoginRespMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPSubmitMessage;
import cn.com.talrolor.sms.protocol.cmpp.CMPPSubmitRespMessage;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPDeliverRespMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPLoginRespMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPSubmitMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPSubmitRespMessage30;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.Entity;
import cn.com.talrolor.sms.protocol.util.MD5;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.FileIntervalWriter;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SystemMessage;
import cn.com.talrolor.sms.util.ValidUtil;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The handler is not marked sharable, so each pipeline gets its own instance; the per-connection
 * fields below depend on that, and every pool task created in channelRead captures this instance
 * and reads them.
 */
public class CMPPServerHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory
            .getLogger(CMPPServerHandler.class);
    /**
     * Empty until login copies the client id from the login message; it is then the key for every
     * account lookup in SpInfoCache and part of every Redis key used to reassemble long messages.
     */
    private String clientId = "";
    /**
     * Written by login on the I/O thread and read by pool tasks on other threads, hence volatile;
     * it stays false until authentication succeeds and gates both the login branch and the pool
     * task.
     */
    private volatile boolean binded = false;
    private String spId;
    private String default_callmdn;
    private String ip;
    private int port;
    /**
     * Copied from the account at login, even a failed one, and passed to the report push thread
     * started for this connection.
     */
    private String reportType = "";
    private UserInfo sp=null;
    /**
     * The password of the login. flushParam refreshes sp, so a change is checked against this.
     */
    private String loginPassword;
    private static String cmpp_report_resp_backup_path = SystemMessage.getString("cmpp_report_resp_backup_path", "/data/flume/cmpp/report_resp");

    /**
     * Only the value "1" makes wirterReportResp look up the report and write a record.
     */
    private static String userMongoFlag = SystemMessage.getString("userMongoFlag");

    /**
     * Static, so records from all connections go through one writer; each acknowledged report adds
     * one comma-separated line.
     */
    public static FileIntervalWriter writer = new FileIntervalWriter(CMPPServerHandler.cmpp_report_resp_backup_path, "cmpp_reportresp_", ".txt", "yyyyMMddHHmm");
    /**
     * notifyAll is called on it after the connection is closed because the password or IP check
     * failed.
     */
    private Object lock = new Object();
    /**
     * Messages are decoded with 0x20 until a login arrives, so the login itself is always decoded
     * that way; afterwards it holds the login's version, which selects the decoding of every later
     * message and is passed to both push threads.
     */
    private byte version = (byte) 0x20;
    /**
     * Static and shared by all connections, it gives each admitted connection a unique name
     * suffix; incrementAndGet from 1 means the first admitted connection in the process is named
     * "conn-<spId>-2".
     */
    private static AtomicLong atl = new AtomicLong(1);
    private String name;
    /**
     * Epoch second of the window speed() is counting, with 0 meaning no count is pending;
     * speed_atmi holds the number of submits seen in that second.
     */
    private long lastsendsecond = 0;
    private AtomicInteger speed_atmi = new AtomicInteger();
    private boolean connected; //表示长连接保持状态
    /**
     * Size of the pool that handles every message after login; defaults to 200 when not
     * configured.
     */
    private static  int submitRespThreadSize = SystemMessage.getInteger("submitRespThread",200);
    public static LinkedBlockingQueue<Runnable> cmppqueue = new LinkedBlockingQueue<>();
    //创建线程工厂
    public static ThreadNameFactory threadNameFactory = new ThreadNameFactory("cmpp");
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Core and maximum size are equal and the queue is unbounded, so execute never rejects for
     * lack of room and the backlog simply grows in cmppqueue. Tasks from one connection can run on
     * different threads at once, so messages may be handled out of arrival order.
     */
    private static ExecutorService cmppThreadPool = new ThreadPoolExecutor(submitRespThreadSize, submitRespThreadSize,
            0L, TimeUnit.MILLISECONDS,
            cmppqueue, threadNameFactory);
    /**
     * Minute numbers of the last backlog log line for each queue; they are instance fields, so the
     * once-per-minute limit applies per connection, not per process.
     */
    private long min = 0l;

    private long workmin=0l;
    private long reporWorkmin = 0l;


    public static int workThreadSize= SystemMessage.getInteger("workThreadSize",200);
    public static LinkedBlockingQueue<Runnable> workqueue = new LinkedBlockingQueue<>();
    //创建线程工厂
    public static ThreadNameFactory threadNameFactory1 = new ThreadNameFactory("work");
    /**
     * Runs the WorkThread tasks that publish accepted submits, keeping queue and Redis calls off
     * the pool that answers the client.
     */
    private static ExecutorService workThreadPool = new ThreadPoolExecutor(workThreadSize, workThreadSize,
            0L, TimeUnit.MILLISECONDS,
            workqueue, threadNameFactory1);

    public static int reportWorkThreadSize = SystemMessage.getInteger("reportWorkThreadSize",100);
    public static LinkedBlockingQueue<Runnable> reportWorkqueue = new LinkedBlockingQueue<>();
    //创建线程工厂
    public static ThreadNameFactory threadNameFactory2 = new ThreadNameFactory("reportWork");
    /**
     * Runs the ReportWorkThread tasks that clear a pending report once the client has acknowledged
     * its delivery.
     */
    private static ExecutorService reportWorkThreadPool = new ThreadPoolExecutor(reportWorkThreadSize, reportWorkThreadSize,
            0L, TimeUnit.MILLISECONDS,
            reportWorkqueue, threadNameFactory2);

    /**
     * When "1", every submit goes to the "mms_cmpp" topic regardless of account type, priority or
     * content.
     */
    private static String isMMS = SystemMessage.getString("isMMS","0");

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object source) throws Exception {
        // Logs a backlog of 2000 or more queued tasks at most once per minute: the minute number
        // is milliseconds divided by 60000, so 125000 ms gives 2 and the next line waits until the
        // value reaches 3.
        if(cmppqueue.size()>=2000) {
            long min1 = System.currentTimeMillis() / 1000 / 60;
            if (min1 != min) {
                log.info("cmpp poolsize:" + cmppqueue.size());
                min = min1;
            }
        }

        if(workqueue.size()>=2000){
            long workmin1 = System.currentTimeMillis() / 1000 / 60;
            if (workmin1 != workmin) {
                log.info("work poolsize:" + workqueue.size());
                workmin = workmin1;
            }
        }
    
        if(reportWorkqueue.size()>=2000){
            long workmin1 = System.currentTimeMillis() / 1000 / 60;
            if (workmin1 != reporWorkmin) {
                log.info("reportwork poolsize:" + reportWorkqueue.size());
                reporWorkmin = workmin1;
            }
        }

        // The peer address is resolved once, on the first read, and reused for the IP whitelist
        // check and for log and speed messages.
        if (ip == null) {
            InetSocketAddress insocket = (InetSocketAddress) ctx.channel()
                    .remoteAddress();
            ip = insocket.getAddress().getHostAddress();
            port = insocket.getPort();
            log.info(spId + ":" + ip + ",port:" + port);
        }
        // Until a login succeeds, decoding and authentication happen directly on the I/O thread
        // rather than in a pool.
        if (!binded) {// 如果尚未登录
            try {
                byte[] bytes = (byte[]) source;
                // A null result means the bytes did not decode into a known message, and the
                // connection is dropped.
                CMPPBaseMessage baseMsg = CMPPConstants.fromBytes(bytes, version);
                if (baseMsg == null) {
                    log.info(spId + ":baseMsg is null,close connection");
                    close(ctx);
                    return;
                }

                // The total length is read from the first four bytes; a CMPP header alone is 12
                // bytes, so anything shorter, or anything over 1000, closes the connection.
                int cmdLen = ByteUtil.byte2int(bytes, 0);
                if (cmdLen > 1000 || cmdLen < 12) {
                    log.info(spId + ":" + "cmdLen" + cmdLen + ",cmdLen is error, close connection");
                    close(ctx);
                    return;
                }
                // Any other message before login is dropped without a reply and the connection
                // stays open.
                if (!(baseMsg instanceof CMPPLoginMessage)) {
                    return;
                } else {
                    CMPPLoginMessage loginMsg = (CMPPLoginMessage) baseMsg;
                    // login returns 0 on success, 1 for an unknown client id, 2 for an IP outside
                    // the whitelist and 3 for a wrong authenticator; only 0 sets binded, and the
                    // same number is sent back as the response status.
                    int status = login(loginMsg);
                    String cId = loginMsg.getClientId();
                    // A 0x30 login gets the CMPP 3.0 response, whose status is set as an int; any
                    // other version gets the older response with a byte status.
                    if (loginMsg.getVersion() == (byte) 0x30) {
                        CMPPLoginRespMessage30 loginRespMsg = new CMPPLoginRespMessage30();
                        loginRespMsg.setSequenceNumber(baseMsg.getSequenceNumber());
                        // The response echoes the client's own authenticator bytes as the server
                        // authenticator.
                        loginRespMsg.setServerAuth(loginMsg.getClientAuth());
                        loginRespMsg.setStatus(status);
                        loginRespMsg.setVersion(loginMsg.getVersion());
                        // Stored so that the pool tasks decode every later message with the
                        // version the client logged in with.
                        version = loginMsg.getVersion();
                        ctx.writeAndFlush(Unpooled.copiedBuffer(loginRespMsg
                                .toBytes())); //发送登陆响应
                        log.info(cId + ",login resp:" + loginRespMsg);
                    } else {
                        CMPPLoginRespMessage loginRespMsg = new CMPPLoginRespMessage();
                        loginRespMsg.setSequenceNumber(baseMsg.getSequenceNumber());
                        loginRespMsg.setServerAuth(loginMsg.getClientAuth());
                        loginRespMsg.setStatus((byte) status);
                        loginRespMsg.setVersion(loginMsg.getVersion());
                        version = loginMsg.getVersion();
                        ctx.writeAndFlush(Unpooled.copiedBuffer(loginRespMsg
                                .toBytes())); //发送登陆响应
                        log.info(cId + ",login resp:" + loginRespMsg);
                    }

                    // The response is written first so that the client receives the failure status
                    // before the channel is closed.
                    if (!binded) {
                        connected = false;
                        ctx.close();
                        return;
                    }

                    // MDC is thread-local, so this client id tags only log lines written on this
                    // I/O thread, not those from the pool tasks.
                    MDC.put("clientId", clientId);
                    log.info(spId + ",login succ!");

                    //限制客户端连接数
                    Map<String, ConnectManager> subMap = CloseConnetcHandler.getMap().get(spId);
                    if (subMap == null || subMap.size() <= Constant.con_limit) {
                        name = "conn-" + spId + "-" + atl.incrementAndGet();
                        ChannelConnHandler connHandler = new ChannelConnHandler(ctx, name);
                        // Each admitted connection starts its own report and reply push threads,
                        // which write back through the ChannelConnHandler wrapping this context.
                        ReportPushThread.startReportThread(connHandler, spId, "2", reportType, version, ip);
                        log.info(spId + ",start report Thread:" + ip);
                        ReplyPushThread.startReplyThread(connHandler, clientId, spId, ip, version);
                        log.info(spId + ",start reply Thread:" + ip);
                        // Registers the connection under spId and name; close() removes it with
                        // the same pair.
                        ConnectManager cm = new ConnectManager(ip, port, spId, name, fdf.format(new Date()), ctx.channel());
                        ConnectManager.addConnect(spId, name, cm);
                        // The login message is fully handled here and is never passed to the pool.
                        return;
                    } else {
                        log.info(spId + ",conn size:" + subMap.size() + " > " + Constant.con_limit);
                        connected = false;
                        ctx.close();
                        return;
                    }
                }

            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        // Every message after login is handled on cmppThreadPool, so the I/O thread only queues
        // the task and returns.
        cmppThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = (byte[]) source;
                    long b = System.currentTimeMillis();
                    // The raw bytes are decoded again here, using whatever version holds when the
                    // task runs.
                    CMPPBaseMessage baseMsg = CMPPConstants.fromBytes(bytes, version);
                    if (baseMsg == null) {
                        log.info(spId + ":baseMsg is null,close connection");
                        close(ctx);
                        return;
                    }
                    int cmdLen = ByteUtil.byte2int(bytes, 0);
                    if (cmdLen > 1000 || cmdLen < 12) {
                        log.info(spId + ":" + "cmdLen" + cmdLen + ",cmdLen is error, close connection");
                        close(ctx);
                        return;
                    }

                    // Heartbeats are logged only at debug level, to keep them out of the info log.
                    if (baseMsg instanceof CMPPActiveTestMessage) {
                        log.debug("receiveMsg:" + baseMsg);
                    } else {
                        log.info(spId + ":" + baseMsg);
                        if (log.isDebugEnabled()) {
                            log.debug(Entity.getByteString(baseMsg.toBytes()));
                        }
                    }

                    // Rechecked because a message can reach this task without a completed login,
                    // such as after an exception in the login branch.
                    if (!binded) {// 如果尚未登录
                        close(ctx);
                        log.info("not bind,close the connection!");
                        return;
                    }
                    // The account is looked up again for every message, so a password change, IP
                    // whitelist edit or removed account ends the connection on the client's next
                    // message.
                    boolean changeflag = isPasswordOrIpChanged();
                    if (!changeflag) {
                        if (baseMsg instanceof CMPPSubmitMessage) {
                            CMPPSubmitMessage submitmsg = (CMPPSubmitMessage) baseMsg;
                            byte[] bMsgContent = submitmsg.getBMsgContent();
                            String msgContent = submitmsg.getMsgContent();
                            byte msgFmt = submitmsg.getMsgFmt();
                            // A new message id is generated per submit; its hex string is the id
                            // carried to the queue and the long-message segments.
                            byte[] sn = SequenceGenerator.generatCMPPSequence();
                            String sn_str = ByteUtil.byteArrayToHexString(sn);
                            // Only the first destination number is used; any further destinations
                            // in the same submit are ignored.
                            String mdn = submitmsg.getDestTermIdArray()[0];
                            String srcId = submitmsg.getSrcId();


                            CMPPSubmitRespMessage resp = new CMPPSubmitRespMessage();
                            resp.setSequenceNumber(baseMsg.getSequenceNumber());
                            resp.setStatus((byte) 0x00);
                            resp.setMsgId(sn);
                            try {
                                // The submit is counted for the per-second speed before the
                                // response is written.
                                speed();
                                // The client gets status 0 with the new message id before anything
                                // is published, so the acknowledgement does not depend on the
                                // later queue result.
                                ctx.writeAndFlush(Unpooled.copiedBuffer(resp
                                        .toBytes())); // 响应提交短信消息

                                //判断特殊sp
                                List<String> spList = new ArrayList<>();
                                if (StringUtils.isNotBlank(Constant.special_sp)) {
                                    spList = Arrays.asList(Constant.special_sp.split(","));
                                }

                                // Submits from a listed account are never published: a report for
                                // the same sn, with a new taskId, is pushed back to the client at
                                // once.
                                if (spList != null && spList.size() > 0 && spList.contains(spId)) {
                                    String id = SequeuesHandler.nextId();
                                    DBObject obj = new BasicDBObject("spId", spId).append(
                                            "mdn", mdn).append("stat", "DB:0007").append("callmdn", srcId).append("sn", sn_str).append("taskId",id);
                                    ReportPushThread.sendReport(obj,version,ctx,spId);
                                } else {
                                    // Other submits are published on the work pool, so a slow
                                    // queue or Redis call does not hold up responses to this
                                    // client.
                                    WorkThread workThread = new WorkThread(bMsgContent, msgContent, mdn, srcId, msgFmt, sn_str);
                                    workThreadPool.execute(workThread);
                                }

                                // Measures from the start of this task to the point where the
                                // submit has been handed off, not until it is published.
                                long d = System.currentTimeMillis() - b;
                                log.info(Constant.special_sp + ",spid:" + spId + ":" + resp + ",d:" + d);
                            } catch (Exception e) {
                                log.error(spId + "_" + mdn + "_" + e.getMessage(), e);
                                log.error(spId + "," + mdn + "," + sn_str + "," + srcId + "," + msgContent + "," + e.getMessage(), e);
                            }

                        } else if (baseMsg instanceof CMPPSubmitMessage30) {
                            CMPPSubmitMessage30 submitmsg = (CMPPSubmitMessage30) baseMsg;
                            byte[] bMsgContent = submitmsg.getBMsgContent();
                            String msgContent = submitmsg.getMsgContent();
                            byte msgFmt = submitmsg.getMsgFmt();
                            byte[] sn = SequenceGenerator.generatCMPPSequence();
                            String sn_str = ByteUtil.byteArrayToHexString(sn);
                            String mdn = submitmsg.getDestTermIdArray()[0];
                            String srcId = submitmsg.getSrcId();
                            CMPPSubmitRespMessage30 resp = new CMPPSubmitRespMessage30();
                            resp.setSequenceNumber(baseMsg.getSequenceNumber());
                            resp.setStatus(0);
                            resp.setMsgId(sn);
                            try {
                                speed();
                                ctx.writeAndFlush(Unpooled.copiedBuffer(resp
                                        .toBytes())); // 响应提交短信消息


                                List<String> spList = new ArrayList<>();
                                //判断特殊sp
                                if (StringUtils.isNotBlank(Constant.special_sp)) {
                                    spList = Arrays.asList(Constant.special_sp.split(","));
                                }

                                if (spList != null && spList.size() > 0 && spList.contains(spId)) {
                                    String id = SequeuesHandler.nextId();
                                    DBObject obj = new BasicDBObject("spId", spId).append(
                                            "mdn", mdn).append("stat", "DB:0007").append("callmdn", srcId).append("sn", sn_str).append("taskId",id);
                                    ReportPushThread.sendReport(obj,version,ctx,spId);
                                } else {
                                    WorkThread workThread = new WorkThread(bMsgContent, msgContent, mdn, srcId, msgFmt, sn_str);
                                    workThreadPool.execute(workThread);
                                }

                                long d = System.currentTimeMillis() - b;
                                log.info(Constant.special_sp + ",spid:"+spId+":" + resp+",d:"+d);
                            } catch (Exception e) {
                                log.error(spId + "_" + mdn + "_" + e.getMessage(), e);
                                log.error(spId + "," + mdn + "," + sn_str + "," + srcId + "," + msgContent);
                            }
                        } else if (baseMsg instanceof CMPPDeliverRespMessage) {
                            // 推送响应消息CMPPDeliverRespMessage
                            CMPPDeliverRespMessage deliver = (CMPPDeliverRespMessage) baseMsg;
                            String msgId = deliver.msgIdString();//响应的msgId
                            byte bt = deliver.getStatus();
                            // Only a status-0 acknowledgement clears the pending report; any other
                            // status is just logged and the report stays pending.
                            if (bt == 0) {
                                ReportWorkThread reportWorkThread = new ReportWorkThread(msgId);
                                reportWorkThreadPool.execute(reportWorkThread);
                            } else {
                                log.info(spId + ",CMPPDeliverRespMessage:" + deliver);
                            }
                        } else if (baseMsg instanceof CMPPDeliverRespMessage30) {
                            // 推送响应消息CMPPDeliverRespMessage
                            CMPPDeliverRespMessage30 deliver = (CMPPDeliverRespMessage30) baseMsg;
                            String msgId = deliver.msgIdString();//响应的msgId
                            int bt = deliver.getStatus();
                            // Same handling as the older acknowledgement above, with the status
                            // read as an int.
                            if (bt == 0) {
                                ReportWorkThread reportWorkThread = new ReportWorkThread(msgId);
                                reportWorkThreadPool.execute(reportWorkThread);
                            } else {
                                log.info(spId + ",CMPPDeliverRespMessage:" + deliver);
                            }
                        } else if (baseMsg instanceof CMPPActiveTestMessage) {
                            // A heartbeat is answered with the same sequence number and needs no
                            // other processing.
                            CMPPActiveTestRespMessage resp = new CMPPActiveTestRespMessage();
                            resp.setSequenceNumber(baseMsg.getSequenceNumber());
                            ctx.writeAndFlush(Unpooled.copiedBuffer(resp
                                    .toBytes())); // 响应心跳类消息
                        }
                    } else {
                        // The connection is closed for a changed password or IP or a removed
                        // account, whichever message type triggered the check.
                        log.error(spId + ",sp password is changed");
                        close(ctx);
                        synchronized (lock) {
                            lock.notifyAll();
                        }

                    }
                }catch (Exception e){
                    // Exceptions are logged here so that a failing task does not end silently
                    // inside the pool thread.
                    log.error(spId + ":" + e.getMessage(), e);
                }
            }
        });
    }


    /**
     * Runs on the report pool once the client has acknowledged a delivered report with status 0.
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
                // The acknowledgement is recorded to file only when Constant.push_sum_flag is "1".
                if ("1".equals(Constant.push_sum_flag)) {
                    wirterReportResp(msgId);
                }
                // Removes the stored report so that it is not pushed to the client again.
                ReportHandler.deleteReportAgain(msgId);
                // Read only for the log line below.
                long duration = ReportPushThread.getDuration(msgId);
                long d = System.currentTimeMillis() - b;
                log.info(spId + ",msgId:" + msgId + ",d:" + d + ",duration:" + duration);
            } catch (Exception e) {
                // Only spId and msgId are logged, without the exception or its stack trace.
                log.error(spId + ",del:" + msgId);
            }
        }
    }

    /**
     * Builds one line per acknowledged report: msgId, current time in milliseconds, then spId,
     * taskId, mdn and result from the stored report; when no report is found, only msgId, time and
     * this connection's spId are written. Inside the found branch the local spId comes from the
     * stored report, not the field.
     */
    private void wirterReportResp(String msgId) {
        if ("1".equals(userMongoFlag)) {
            DBObject dbo = ReportHandler.findReportAgain(msgId);
            StringBuffer sb = new StringBuffer();
            if (dbo != null) {
                String spId = (String) dbo.get("spId");
                String taskId = (String) dbo.get("taskId");
                String mdn = (String) dbo.get("mdn");
                String result = (String) dbo.get("result");
                sb.append(msgId).append(",").append(System.currentTimeMillis()).append(",").append(spId)
                        .append(",").append(taskId).append(",").append(mdn).append(",").append(result);
            } else {
                sb.append(msgId).append(",").append(System.currentTimeMillis()).append(",").
                        append(spId);
            }
            writer.writeRecord(sb.toString());
        }
    }

    /**
     * Synchronized because submits from one connection run on several pool threads at once. It
     * counts submits per wall-clock second and publishes a finished second when the first submit
     * of a later second arrives: three submits in second 100 followed by one in 102 publish
     * "is_<spId>_100_3_<ip>:<port>" and restart the count at 1 for 102. Seconds with no submits
     * are never published.
     */
    private synchronized void speed() {
        if (lastsendsecond > 0) {
            long currentsecond = System.currentTimeMillis() / 1000;
            if (currentsecond == lastsendsecond) {
                speed_atmi.incrementAndGet();
            } else {
                int currentspeed = speed_atmi.get();
                String msg = "is_" + spId + "_" + lastsendsecond + "_" + currentspeed + "_" + ip + ":" + port;
                // The message text is used as both body and key on the "sms_channel_speed" topic;
                // a failed publish is only logged and the count is still reset.
                boolean send_result = MQFactory.getInstance().send(msg, "sms_channel_speed", "speed", msg);
                if (!send_result) {
                    log.info("send_result:" + send_result + ",sms_channel_speed:" + msg);
                }
                lastsendsecond = currentsecond;
                // Set to 1 rather than 0 because the submit that opened the new second is counted
                // in it.
                speed_atmi.set(1);
            }
        } else {
            // The first submit on the connection opens the window without publishing anything.
            lastsendsecond = System.currentTimeMillis() / 1000;
            speed_atmi.set(1);
        }
    }

    /**
     * Carries the fields of one accepted submit from the pool task to the work pool, where
     * sendSubmit publishes it.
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

        @Override
        public void run() {

            try {
                // A false result, including a long-message segment that does not yet complete its
                // message, is only logged.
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
     * Publishes one accepted submit. A single message becomes one JSON record on the queue; a
     * long-message segment is stored in Redis, and only the segment that completes its set
     * publishes the joined text. Returns the queue's result, or false when nothing was published.
     */
    public boolean sendSubmit(byte[] bMsgContent, String msgContent, String mdn, String srcId, byte msgFmt, String sn_str) throws Exception {
        // Refreshes sp, spId and default_callmdn from the cache before they are used for routing
        // below.
        flushParam();
        LongMsgHandler longMsgHandler = new LongMsgHandler();
        longMsgHandler.parserMsg(bMsgContent, msgFmt);
        boolean isLongMsg = longMsgHandler.isLongMsg();
        // Each segment is stored with the message id its own submit response carried, so the
        // joined message lists one id per segment.
        longMsgHandler.setMsgId(sn_str);
        boolean send_result = false;

        // With default_callmdn "10690001" and srcId "10690001123", accessNo is the whole srcId and
        // extendNo is "123". The extension is taken by length alone, without checking that srcId
        // starts with default_callmdn. When no default is configured, srcId is used with an empty
        // extension; when srcId is null, the default is the access number.
        String extendNo = "";
        String accessNo = "";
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

        String sp_type = sp.getSp_type();
        String send_priority = sp.getSend_priority();
        // An account with no send priority is routed as priority "1".
        if (send_priority == null || "".equals(send_priority)) {
            send_priority = "1";
        }

        if (!isLongMsg) {//短消息
            JSONObject object = SendToRedisHandler.getInstance().createJson(sp, mdn, msgContent, extendNo, sn_str, clientId, accessNo, ip, "1", msgFmt);
            String id = object.getString("id");
            // Falls back to the generated message id when createJson returns no id, so the queue
            // message always has a key.
            if (id == null) {
                id = sn_str;
            }

            //判断是否包含特殊字符高优先级通道
            String bigTopicContents = SystemMessage.getString("big_topic_sgip_special_content", "");
            String[] bigTopicContentsList = bigTopicContents.split(",");
            boolean special_content_flag = false;

            for (String content : bigTopicContentsList) {
                if (!content.isEmpty() && msgContent.contains(content)) {
                    special_content_flag = true;
                    break;
                }
            }
            // Topics are "hy_" or "yx_" plus the priority: an account of type "1" with priority
            // "2" whose text holds a configured word goes to "hy_5". For other account types
            // special content does not change the topic.
            if ("1".equals(sp_type)) {//hy
                if (special_content_flag) {
                    send_priority = "5";
                }
                String topic = "hy_" + send_priority;
                if ("1".equals(isMMS)) {
                    topic = "mms_cmpp";
                }
                send_result = MQFactory.getInstance().send(object.toJSONString(), topic, "cmpp", id);
            } else {
                String topic = "yx_" + send_priority;
                if ("1".equals(isMMS)) {
                    topic = "mms_cmpp";
                }
                send_result = MQFactory.getInstance().send(object.toJSONString(), topic, "cmpp", id);
            }

        } else {//长消息
            int num = longMsgHandler.getNum();
            int size = longMsgHandler.getSize();
            int index = longMsgHandler.getIndex();
            String msg = longMsgHandler.getMsgContent();
            // A segment with no size or an index outside 1..size is logged and dropped, and false
            // is returned.
            if (size <= 0 || index < 1 || index > size) {
                log.info(spId + ",invalid long msg,mdn:" + mdn + ",num:" + num + ",size:" + size + ",index:" + index);
                return send_result;
            }
            // Segments are grouped by client, destination, reference number and segment count: the
            // "lm_" key counts arrivals and the "lo_" hash holds one JSON entry per index.
            String key = "lm_" + clientId + "_" + mdn + "_" + num + "_" + size;
            String key1 = "lo_" + clientId + "_" + mdn + "_" + num + "_" + size;
            JSONObject longObject = new JSONObject();
            longObject.put("msgContent", msg);
            longObject.put("size", size);
            longObject.put("index", index);
            longObject.put("msgId", longMsgHandler.getMsgId() == null ? "" : longMsgHandler.getMsgId());

            //设置20秒超时自动清除
            String same_mdn_key = "lsm_" + clientId + "_" + mdn + "_" + num + "_" + size + "_" + index;
            Long sameresult = JedisUtil.incrBy(same_mdn_key, 1L);
            JedisUtil.expire(same_mdn_key, 20);
            // A repeat is filed under reference number num - 1: a second index-2 segment of
            // reference 7 within 20 seconds goes to the keys ending "_6_<size>" instead of
            // "_7_<size>".
            if (sameresult > 1) {//重复
                key = "lm_" + clientId + "_" + mdn + "_" + (num - 1) + "_" + size;
                key1 = "lo_" + clientId + "_" + mdn + "_" + (num - 1) + "_" + size;
            }

            // The segment is stored before the counter is raised, so the segment that reaches size
            // is itself in the hash; both keys expire after 600 seconds if the set never
            // completes.
            JedisUtil.hset(key1, index + "", longObject.toJSONString());
            JedisUtil.expire(key1, 600);
            Long addresult = JedisUtil.incrBy(key, 1L);
            JedisUtil.expire(key, 600);
            log.info(spId + ",aNo:" + accessNo + ",extNo:" + extendNo + ",mdn:" + mdn + ",num:" + num + ",size:" + size + ",index:" + index + ",key:" + key + ",key1:" + key1 + ",c_len:" + addresult + ",msg:" + msg);
            // The counter counts arrivals while the hash keeps one entry per index, so a repeated
            // index can bring the counter to size before every index is present; the hash size
            // check below guards against that.
            if (addresult >= size) {
                String[] str = new String[size];
                String[] sn_array = new String[size];
                Map<String, String> msg_map = JedisUtil.hgetAll(key1);
                // The hash is read once more after 100 ms if it still has fewer entries than size;
                // there is no further retry.
                if (msg_map != null && msg_map.size() < size) {// 防止redis 延时
                    log.info(spId + "sleep 100ms,mdn:" + mdn + ",num:" + num + ",msg_map:" + msg_map.size() + "<size:" + size);
                    Thread.sleep(100);
                    msg_map = JedisUtil.hgetAll(key1);
                }

                if (msg_map != null && msg_map.size() >= size) {
                    log.info(spId + ",mdn:" + mdn + ",num:" + num + ",size:" + size + ",msg_map.size():" + msg_map.size());
                    // The current segment is placed from memory, and the loop below fills every
                    // index found in the hash.
                    str[index - 1] = longMsgHandler.getMsgContent();
                    sn_array[index - 1] = sn_str;
                    if (msg_map != null) {
                        Iterator<String> it = msg_map.keySet().iterator();
                        while (it.hasNext()) {
                            String o_key = it.next();
                            String tmpJsonStr = msg_map.get(o_key);
                            JSONObject tmpJson = JSONObject.parseObject(tmpJsonStr);
                            int o_index = tmpJson.getIntValue("index");
                            // Entries whose stored index lies outside 1..size are ignored.
                            if (o_index < 1 || o_index > size) {
                                continue;
                            }
                            str[o_index - 1] = tmpJson.getString("msgContent");
                            sn_array[o_index - 1] = tmpJson.getString("msgId");
                            // Clears the repeat markers of each joined segment so that a new
                            // message reusing the same reference number is not taken for a repeat.
                            String same_mdn_key1 = "lsm_" + clientId + "_" + mdn + "_" + num + "_" + size + "_" + o_index;
                            JedisUtil.del(same_mdn_key1);
                        }
                    }
                    StringBuffer buff = new StringBuffer();
                    StringBuffer sn_buff = new StringBuffer();
                    // Segments are joined in index order with missing text as an empty string;
                    // with size 3 arriving as indexes 2, 1, 3, the text is seg1+seg2+seg3 and the
                    // ids are "id1,id2,id3".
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
                    JSONObject object = SendToRedisHandler.getInstance().createJson(sp, mdn, buff.toString(), extendNo, sn_buff.toString(), clientId, accessNo, ip, "1", msgFmt);
                    //判断是否包含特殊字符高优先级通道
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

                    // Without an id from createJson, the first segment's message id keys the queue
                    // message.
                    String id = object.getString("id");
                    if (id == null) {
                        id = sn_array[0];
                    }
                    if ("1".equals(sp_type)) {//hy
                        if (special_content_flag) {
                            send_priority = "5";
                        }
                        String topic = "hy_" + send_priority;
                        if ("1".equals(isMMS)) {
                            topic = "mms_cmpp";
                        }
                        send_result = MQFactory.getInstance().send(object.toJSONString(), topic, "cmpp", id);
                    } else {
                        String topic = "yx_" + send_priority;
                        if ("1".equals(isMMS)) {
                            topic = "mms_cmpp";
                        }
                        send_result = MQFactory.getInstance().send(object.toJSONString(), topic, "cmpp", id);
                    }
                    // Both keys are deleted only after publishing, so a set that failed the size
                    // check stays in Redis until its 600-second expiry.
                    JedisUtil.del(key);
                    JedisUtil.del(key1);
                } else {
                    // Reached when the counter hit size but the hash still lacked entries after
                    // the retry; the segments stay stored and nothing is published.
                    log.info(spId + ",aNo:" + accessNo + ",extNo:" + extendNo + ",mdn:" + mdn + ",num:" + num + ",size:" + size + ",index:" + index + ",key:" + key + ",key1:" + key1 + ",c_len:" + addresult + ",msg_map:" + msg_map);
                }

            }
        }
        return send_result;
    }

    /**
     * A null password in sp never counts as changed. validIp returning non-null means the current
     * IP is no longer allowed. An account gone from the cache counts as changed.
     */
    public boolean isPasswordOrIpChanged() {
        boolean changeflag = false;
        String old_passwd = loginPassword;
        UserInfo new_sp = SpInfoCache.getSpByCode(clientId);
        if (new_sp == null) {
            log.info(clientId + ",account removed");
            return true;
        }
        String new_password = new_sp.getPassword();
        if (old_passwd != null && !old_passwd.equals(new_password)) {
            log.info(clientId + ",password changed");
            changeflag = true;
        }

        // The whitelist is rechecked against the cached account on each call, so editing the
        // allowed IPs drops a live connection on its next message.
        String return_str = ValidUtil.validIp(new_sp, ip);
        if (return_str != null) {
            log.info(clientId + ",old:" + ip + ",new:" + new_sp.getSpIp());
            changeflag = true;
        }
        return changeflag;
    }

    /**
     * Runs on a work-pool thread for every published submit, so spId, sp and default_callmdn
     * follow cache edits made after login, while loginPassword keeps the value captured at login.
     */
    public void flushParam() {
        UserInfo sp = SpInfoCache.getSpByCode(clientId);
        spId = sp.getSpId();
        this.sp = sp;
        default_callmdn = sp.getCallmdn();
    }

    /**
     * Sets clientId first, so later lookups use it even after a failed login. The IP whitelist is
     * checked before the authenticator, so a client outside it gets 2 whatever its credentials; on
     * success it stores the account, its password and default call number for later messages.
     */
    public int login(CMPPLoginMessage loginMsg) {
        clientId = loginMsg.getClientId();
        UserInfo sp = SpInfoCache.getSpByCode(clientId);
        if (sp == null) {
            return 1;
        } else {
            int time = loginMsg.getTimestamp();
            String passwd = sp.getPassword();
            String reporttype = sp.getReporttype();
            reportType = reporttype;
            // The expected authenticator is computed from the client id, the cached password and
            // the login timestamp, and compared with the client's as hex strings.
            String local_clientAuth = ByteUtil
                    .byteArrayToHexString(MD5.md5Cmpp(clientId, passwd,
                            String.valueOf(time)));
            String remote_clientAuth = ByteUtil
                    .byteArrayToHexString(loginMsg.getClientAuth());
            String return_str = ValidUtil.validIp(sp, ip);
            log.info(clientId + "," + local_clientAuth + "," + remote_clientAuth + ",ip:" + ip + ",whiteIp:" + sp.getSpIp());
            if (return_str == null) {
                if (local_clientAuth.equals(remote_clientAuth)) {
                    binded = true;
                    connected = true;
                    spId = sp.getSpId();
                    this.sp = sp;
                    this.loginPassword = sp.getPassword();
                    default_callmdn = sp.getCallmdn();
                    log.info(ip + "," + spId + "," + clientId + "," + default_callmdn + " loginsucc");
                    return 0;
                } else {
                    log.info(ip + "," + clientId + ",loginfail");
                    return 3;
                }
            } else {
                // An IP rejection resets both flags, so the caller closes the connection after
                // sending status 2.
                binded = false;
                connected = false;
                return 2;
            }
        }
    }

    /**
     * Publishes any pending speed count, closes the channel and removes this connection's
     * registration by spId and name.
     */
    public void close(ChannelHandlerContext ctx) {
        if (lastsendsecond > 0) {
            int currentspeed = speed_atmi.get();
            String msg = "is_" + spId + "_" + lastsendsecond + "_" + currentspeed + "_" + ip + ":" + port;
            boolean send_result = MQFactory.getInstance().send(msg, "sms_channel_speed", "speed", msg);
            if (!send_result) {
                log.info("send_result:" + send_result + ",sms_channel_speed:" + msg);
            }
            // published once: channelInactive, which follows, finds nothing pending
            lastsendsecond = 0;
        }

        // The channel is closed before the registration is removed, so the pair is not removed
        // while the channel is still open.
        ctx.close();
        connected = false;
        ConnectManager.decutConnect(spId, name);

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        // The parent implementation forwards the exception along the pipeline before this handler
        // closes the channel and logs it.
        super.exceptionCaught(ctx, cause);
        Channel channel = ctx.channel(); // 客户端与服务端连接的通道
        if (channel.isActive()) {
            ctx.close();
        }
        log.error("spId=" + spId + ",clientId=" + clientId + ",ip=" + ip + ",port=" + port + ",causeMessage:" + cause.getMessage(), cause);

    }

    //掉线时触发关闭序列
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Fires for every closed channel, including those closed by close(), in which case
        // lastsendsecond is already 0 and nothing is published again.
        super.channelInactive(ctx);
        // The address is resolved here for a channel that closed before its first read, so the log
        // line below still has it.
        if (ip == null) {
            InetSocketAddress insocket = (InetSocketAddress) ctx.channel()
                    .remoteAddress();
            ip = insocket.getAddress().getHostAddress();
            port = insocket.getPort();
        }
        // Publishes the last open second's count when the channel dropped without close() running,
        // such as on a client disconnect.
        if (lastsendsecond > 0) {
            int currentspeed = speed_atmi.get();
            String msg = "is_" + spId + "_" + lastsendsecond + "_" + currentspeed + "_" + ip + ":" + port;
            boolean send_result = MQFactory.getInstance().send(msg, "sms_channel_speed", "speed", msg);
            if (!send_result) {
                log.info("send_result:" + send_result + ",sms_channel_speed:" + msg);
            }
        }
        if (ctx.channel() != null) {
            ctx.channel().close();
            ctx.close();
        }

        log.info("掉线了~~~~~~,spId=" + spId + ",clientId=" + clientId + ",ip=" + ip + ",port=" + port);
    }
}
