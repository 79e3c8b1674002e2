/*
 * Serves one accepted SMGP link. receiveMsg reads a packet via readPdu, picks the message class
 * from the Request_ID and parses it, answering Exit itself. sendReport and sendReply both build
 * Deliver messages through newDeliver; they differ in IsReport, content and where the MsgID comes
 * from. binded, clientId and loginMode are set from outside through setters.
 */
package cn.com.talrolor.sms.protocol.smgp;

import cn.com.talrolor.sms.protocol.SocketApi;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端的一条 SMGP 连接：收发消息，向已登录的 SP 推送状态报告和上行短信。
 */
public class SMGPApi extends SocketApi {
    private static final Logger log = LoggerFactory.getLogger(SMGPApi.class);

    /**
     * FastDateFormat instances are thread-safe, so these shared statics can serve every
     * connection.
     */
    private static FastDateFormat reportDate = FastDateFormat.getInstance("yyMMddHHmm");
    private static FastDateFormat recvTime = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * Volatile so a value set on one thread is seen by the others.
     */
    private volatile boolean binded;
    private String clientId;
    private volatile byte loginMode;

    public SMGPApi(Socket socket) throws IOException {
        open(socket);
    }

    /**
     * 读一个完整的消息包，按 Request_ID 构造消息；对方断开时返回 null。
     * Exit 由这里回 Exit_Resp 后返回 null，监听线程随即关闭连接。
     */
    @Override
    public SMGPBaseMessage receiveMsg() throws IOException {
        // Same call shape as in SGIPApi, with SMGP's 12-byte header (length, Request_ID, sequence)
        // and 4096 in place of 65536.
        byte[] bytes = readPdu(12, 4096);
        if (bytes == null) {
            return null;
        }
        SMGPBaseMessage msg;
        // Request_ID sits at offset 4. A response sets the high bit, so 0x80000002 answers
        // 0x00000002.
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
            // Exit is answered with a bare Exit_Resp that reuses the request's sequence number
            // from offset 8; the rest of the packet is never parsed.
            case 0x00000006: // Exit
                msg = new SMGPBaseMessage();
                msg.commandId = 0x80000006;
                msg.sequenceNumber = ByteUtil.byte2int(bytes, 8);
                sendMsg(msg);
                log.info(clientId + ",exit");
                return null;
            default:
                // Unknown Request_IDs still parse as a base message, so the caller decides what to
                // do with them.
                msg = new SMGPBaseMessage();
        }
        try {
            msg.fromBytes(bytes);
        } catch (Exception e) {
            // The whole packet is hex-dumped into the message so a bad frame can be inspected from
            // the log.
            throw new IOException("bad packet " + ByteUtil.byteArrayToHexString(bytes) + ":" + e.getMessage(), e);
        }
        return msg;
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
        // mdn is not checked and may reach the Deliver as null.
        if (sn == null || sn.isEmpty() || callmdn == null || callmdn.isEmpty() || stat == null) {
            log.info(clientId + ",error report:" + report);
            return true;
        }
        String doneDate = reportDate.format(new Date());
        String taskId = (String) report.get("taskId");
        // A taskId longer than 10 characters supplies its first 10 as the submit date; otherwise
        // the done date is reused, so both dates are 10 characters.
        String subDate = taskId != null && taskId.length() > 10 ? taskId.substring(0, 10) : doneDate;
        // sn is the MsgID in hex; the same bytes become both the Deliver's MsgID and the id inside
        // the content.
        byte[] msgId = ByteUtil.hexStringToByte(sn);

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write("id:".getBytes());
        // The 10-byte id field is filled from msgId by SMGPBaseMessage.writeMsgId.
        byte[] id = new byte[10];
        SMGPBaseMessage.writeMsgId(msgId, id, 0);
        content.write(id);
        content.write((" sub:001 dlvrd:001 submit date:" + subDate + " done date:" + doneDate + " stat:").getBytes());
        byte[] statBytes = new byte[7];
        // stat goes into a fixed 7-byte field through rfillBytes, so the content layout stays
        // fixed.
        ByteUtil.rfillBytes(stat.getBytes(), 7, statBytes, 0);
        content.write(statBytes);
        content.write(" err:000 text:".getBytes());
        // With 10-character dates the content is 3+10+68+7+14+20 = 122 bytes, the text field being
        // 20 zero bytes.
        content.write(new byte[20]);

        // The Deliver runs from the user (mdn) to callmdn and carries the report's own MsgID.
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
        // One MsgID is shared by every part of a long reply; only the header sequence numbers
        // differ.
        byte[] msgId = SequenceGenerator.generatSMGPSequence();
        byte[][] parts = ucs2Parts(content);
        for (byte[] part : parts) {
            SMGPDeliverMessage deliver = newDeliver(msgId, mdn, callmdn);
            // MsgFmt 8 marks UCS2 content; TP_udhi is 1 on every part only when there is more than
            // one part.
            deliver.setMsgFmt((byte) 8);
            deliver.setTpUdhi((byte) (parts.length > 1 ? 1 : 0));
            deliver.setBMsgContent(part);
            sendMsg(deliver);
            log.info(clientId + ",send reply:" + deliver);
        }
    }

    private SMGPDeliverMessage newDeliver(byte[] msgId, String mdn, String callmdn) {
        SMGPDeliverMessage deliver = new SMGPDeliverMessage();
        // Each Deliver, including each part of a long reply, gets its own header sequence number.
        deliver.setSequenceNumber(SequenceGenerator.nextSequence());
        deliver.setMsgId(msgId);
        // RecvTime is the current time as 14 digits in yyyyMMddHHmmss form.
        deliver.setRecvTime(recvTime.format(new Date()));
        deliver.setSrcTermId(mdn);
        deliver.setDestTermId(callmdn);
        return deliver;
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
