/*
 * Server side of one CMPP link. The caller reads PDUs with receiveMsg and sets binded, spId and
 * version after login. From then on, version picks the 2.0 or 3.0 classes both for decoding and
 * for the Delivers built here, with 0x20 (2.0) assumed until setVersion is called. Stored reports
 * go out through sendReport and upstream replies through sendReply. Both build their Delivers in
 * newDeliver, so every Deliver gets a fresh sequence number.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import cn.com.talrolor.sms.protocol.SocketApi;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPDeliverMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPReportData30;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阻塞式 CMPP 服务端连接：一个 Socket 上收发整条 PDU，按登录时的版本（0x30 为 3.0）编解码。
 */
public class CMPPApi extends SocketApi {
    private static final Logger log = LoggerFactory.getLogger(CMPPApi.class);
    /**
     * yyMMddHHmm yields the 10 digits that Done_time holds. FastDateFormat is thread-safe, so one
     * static instance serves every link.
     */
    private static FastDateFormat sdf = FastDateFormat.getInstance("yyMMddHHmm");

    private boolean binded;
    private String clientId;
    private String spId;
    private byte version = (byte) 0x20;

    public CMPPApi(Socket socket) throws IOException {
        open(socket);
    }

    /**
     * Reads one whole PDU; null once the peer has gone or the link is closed.
     */
    @Override
    public CMPPBaseMessage receiveMsg() throws IOException {
        byte[] bytes;
        try {
            // 12 is the header size, so a shorter length is refused before anything is allocated.
            bytes = readPdu(12, Integer.MAX_VALUE);
        } catch (IOException e) {
            return null;
        }
        if (bytes == null) {
            return null;
        }
        try {
            // Only parse failures escape as an IOException.
            return CMPPConstants.fromBytes(bytes, version);
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Sends the report as a Deliver with Registered_Delivery 1 and Msg_Id taken from the report's
     * sn. A report lacking sn (16 hex characters), mdn, callmdn or stat is not sent and counts as
     * handled.
     */
    @Override
    public boolean sendReport(DBObject report) throws IOException {
        String stat = (String) report.get("stat");
        String sn = (String) report.get("sn");
        String callmdn = (String) report.get("callmdn");
        String mdn = (String) report.get("mdn");
        String crc = (String) report.get("crc");
        // sn must be 16 hex characters because it is turned back into the 8-byte Msg_Id.
        if (sn == null || sn.length() != 16 || mdn == null || mdn.isEmpty() || callmdn == null || callmdn.isEmpty()
                || stat == null || stat.isEmpty()) {
            log.info(spId + ",error report:" + report);
            // Returning true tells the caller the report was dealt with, so it is dropped rather
            // than retried.
            return true;
        }
        String doneTime = sdf.format(new Date());
        String taskId = (String) report.get("taskId");
        // The report body follows the link version: the 3.0 class for 0x30, the 2.0 class
        // otherwise.
        CMPPReportData data = version == 0x30 ? new CMPPReportData30() : new CMPPReportData();
        data.setMsgId(ByteUtil.hexStringToByte(sn));
        data.setStat(stat);
        data.setDoneTime(doneTime);
        // A taskId longer than 10 characters gives its first 10 as Submit_time; for example, an
        // 18-character taskId yields characters 0 to 9. A shorter or missing taskId falls back to
        // the done time.
        data.setSubTime(taskId != null && taskId.length() > 10 ? taskId.substring(0, 10) : doneTime);
        data.setDestTermId(mdn);
        // The Deliver reuses the report's Msg_Id, is marked as a report (1) with Msg_Fmt 0, and
        // carries the encoded report as its content. mdn is the source and callmdn the
        // destination.
        CMPPDeliverBase deliver = newDeliver(data.getMsgId(), (byte) 1, (byte) 0, data.toBytes(), mdn, callmdn);
        // Only the 2.0 Deliver has a Reserve field, so crc is carried only on 2.0 links.
        if (deliver instanceof CMPPDeliverMessage && crc != null && !crc.isEmpty()) {
            ((CMPPDeliverMessage) deliver).setReserve(crc);
        }
        // A write failure throws here, so the report is not counted as handled.
        sendMsg(deliver);
        log.info(spId + ",send report:" + deliver);
        return true;
    }

    /**
     * Sends the reply as UCS-2 Deliver(s): over 70 characters it is split into UDH segments
     * (TP_udhi 1) that share one Msg_Id.
     */
    @Override
    public void sendReply(JSONObject json) throws IOException {
        String content = json.getString("content");
        String callmdn = json.getString("callmdn");
        String mdn = json.getString("mdn");
        // A reply missing its content or a number is dropped silently. An empty content still goes
        // out as one empty part.
        if (content == null || mdn == null || mdn.isEmpty() || callmdn == null || callmdn.isEmpty()) {
            return;
        }
        // One Msg_Id is drawn before the loop, so all segments of a split reply share it.
        byte[] msgId = SequenceGenerator.generatCMPPSequence();
        byte[][] parts = ucs2Parts(content);
        for (byte[] part : parts) {
            CMPPDeliverBase deliver = newDeliver(msgId, (byte) 0, (byte) 8, part, mdn, callmdn);
            // TP_udhi 1 marks content that begins with a UDH, which only the split segments carry.
            deliver.setTpUdhi((byte) (parts.length > 1 ? 1 : 0));
            sendMsg(deliver);
        }
        log.info(spId + ",send reply:" + json);
    }

    private CMPPDeliverBase newDeliver(byte[] msgId, byte isReport, byte msgFmt, byte[] content, String mdn, String callmdn) {
        // Each call makes a new Deliver of the current version with the next sequence number from
        // SequenceGenerator.
        CMPPDeliverBase deliver = version == 0x30 ? new CMPPDeliverMessage30() : new CMPPDeliverMessage();
        deliver.setSequenceNumber(SequenceGenerator.nextSequence());
        deliver.setMsgId(msgId);
        deliver.setIsReport(isReport);
        deliver.setMsgFmt(msgFmt);
        deliver.setBMsgContent(content);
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

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public void setVersion(byte version) {
        this.version = version;
    }
}
