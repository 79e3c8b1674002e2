package cn.com.talrolor.sms.protocol.smgp;

import cn.com.talrolor.sms.protocol.BaseMessage;
import cn.com.talrolor.sms.protocol.MsgApi;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.SPLongMsgTool;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端的一条 SMGP 连接：收发消息，向已登录的 SP 推送状态报告和上行短信。
 */
public class SMGPApi implements MsgApi {
    private static final Logger log = LoggerFactory.getLogger(SMGPApi.class);

    private static FastDateFormat reportDate = FastDateFormat.getInstance("yyMMddHHmm");
    private static FastDateFormat recvTime = FastDateFormat.getInstance("yyyyMMddHHmmss");

    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private volatile boolean connected;
    private volatile boolean binded;
    private String clientId;
    private volatile byte loginMode;

    public SMGPApi(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = socket.getOutputStream();
        this.connected = true;
    }

    /**
     * 读一个完整的消息包，按 Request_ID 构造消息；对方断开时返回 null。
     * Exit 由这里回 Exit_Resp 后返回 null，监听线程随即关闭连接。
     */
    @Override
    public SMGPBaseMessage receiveMsg() throws IOException {
        byte[] bytes;
        try {
            int len = in.readInt();
            if (len < 12 || len > 4096) {
                throw new IOException("invalid packet length:" + len);
            }
            bytes = new byte[len];
            ByteUtil.int2byte(len, bytes, 0);
            in.readFully(bytes, 4, len - 4);
        } catch (EOFException e) {
            return null;
        }
        SMGPBaseMessage msg;
        switch (ByteUtil.byte2int(bytes, 4)) {
            case 0x00000001:
                msg = new SMGPLoginMessage();
                break;
            case 0x80000001:
                msg = new SMGPLoginRespMessage();
                break;
            case 0x00000002:
                msg = new SMGPSubmitMessage();
                break;
            case 0x80000002:
                msg = new SMGPSubmitRespMessage();
                break;
            case 0x00000003:
                msg = new SMGPDeliverMessage();
                break;
            case 0x80000003:
                msg = new SMGPDeliverRespMessage();
                break;
            case 0x00000004:
                msg = new SMGPActiveTestMessage();
                break;
            case 0x80000004:
                msg = new SMGPActiveTestRespMessage();
                break;
            case 0x00000006: // Exit
                msg = new SMGPBaseMessage();
                msg.commandId = 0x80000006;
                msg.sequenceNumber = ByteUtil.byte2int(bytes, 8);
                sendMsg(msg);
                log.info(clientId + ",exit");
                return null;
            default:
                msg = new SMGPBaseMessage();
        }
        try {
            msg.fromBytes(bytes);
        } catch (Exception e) {
            throw new IOException("bad packet " + ByteUtil.byteArrayToHexString(bytes) + ":" + e.getMessage(), e);
        }
        return msg;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * 可在任意线程中多次调用
     */
    @Override
    public void close() {
        connected = false;
        try {
            socket.close();
        } catch (IOException e) {
            log.error(clientId + ",close:" + e.getMessage());
        }
    }

    @Override
    public boolean sendMsg(BaseMessage sendMessage) throws IOException {
        byte[] bytes;
        try {
            bytes = ((SMGPBaseMessage) sendMessage).toBytes();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
        return true;
    }

    /**
     * 状态报告以 IsReport=1 的 Deliver 发送，MsgID 取 sn，SP 的 Deliver_Resp 带回同一 MsgID。
     * 报告内容：id:(10字节MsgID) sub:001 dlvrd:001 submit date:YYMMDDhhmm done date:YYMMDDhhmm stat:(7) err:000 text:(20)
     * 缺 sn、callmdn 或 stat 的报告不发送，按已处理返回 true。
     */
    @Override
    public boolean sendReport(DBObject report) throws IOException {
        String sn = (String) report.get("sn");
        String callmdn = (String) report.get("callmdn");
        String stat = (String) report.get("stat");
        if (sn == null || sn.isEmpty() || callmdn == null || callmdn.isEmpty() || stat == null) {
            log.info(clientId + ",error report:" + report);
            return true;
        }
        String doneDate = reportDate.format(new Date());
        String taskId = (String) report.get("taskId");
        String subDate = taskId != null && taskId.length() > 10 ? taskId.substring(0, 10) : doneDate;
        byte[] msgId = ByteUtil.hexStringToByte(sn);

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write("id:".getBytes());
        byte[] id = new byte[10];
        SMGPBaseMessage.writeMsgId(msgId, id, 0);
        content.write(id);
        content.write((" sub:001 dlvrd:001 submit date:" + subDate + " done date:" + doneDate + " stat:").getBytes());
        byte[] statBytes = new byte[7];
        ByteUtil.rfillBytes(stat.getBytes(), 7, statBytes, 0);
        content.write(statBytes);
        content.write(" err:000 text:".getBytes());
        content.write(new byte[20]);

        SMGPDeliverMessage deliver = newDeliver(msgId, (String) report.get("mdn"), callmdn);
        deliver.setIsReport((byte) 1);
        deliver.setBMsgContent(content.toByteArray());
        sendMsg(deliver);
        log.info(clientId + ",send report:" + deliver + ",sn:" + sn);
        return true;
    }

    /**
     * 上行短信以 IsReport=0、UCS2 编码的 Deliver 发送；超过 70 字时按长短信拆分，各段带 TP_udhi=1。
     * 缺 content、mdn 或 callmdn 时不发送。
     */
    @Override
    public void sendReply(JSONObject jsonObject) throws IOException {
        String content = jsonObject.getString("content");
        String callmdn = jsonObject.getString("callmdn");
        String mdn = jsonObject.getString("mdn");
        if (content == null || mdn == null || mdn.isEmpty() || callmdn == null || callmdn.isEmpty()) {
            log.info(clientId + ",error reply:" + jsonObject);
            return;
        }
        byte[] msgId = SequenceGenerator.generatSMGPSequence();
        byte[][] parts = content.length() > 70 ? SPLongMsgTool.getMsgContent(content)
                : new byte[][] { content.getBytes("iso-10646-ucs-2") };
        for (byte[] part : parts) {
            SMGPDeliverMessage deliver = newDeliver(msgId, mdn, callmdn);
            deliver.setMsgFmt((byte) 8);
            deliver.setTpUdhi((byte) (parts.length > 1 ? 1 : 0));
            deliver.setBMsgContent(part);
            sendMsg(deliver);
            log.info(clientId + ",send reply:" + deliver);
        }
    }

    private SMGPDeliverMessage newDeliver(byte[] msgId, String mdn, String callmdn) {
        SMGPDeliverMessage deliver = new SMGPDeliverMessage();
        deliver.setSequenceNumber(SequenceGenerator.nextSequence());
        deliver.setMsgId(msgId);
        deliver.setRecvTime(recvTime.format(new Date()));
        deliver.setSrcTermId(mdn);
        deliver.setDestTermId(callmdn);
        return deliver;
    }

    public String getRemoteIp() {
        return socket.getInetAddress().getHostAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }

    public boolean isBinded() {
        return binded;
    }

    public void setBinded(boolean binded) {
        this.binded = binded;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public byte getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(byte loginMode) {
        this.loginMode = loginMode;
    }
}
