package cn.com.talrolor.sms.protocol.smpp;

import cn.com.talrolor.sms.protocol.SocketApi;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端一条 SMPP 连接：收发 PDU，向 SP 推送状态报告与上行短信。
 */
public class SMPPApi extends SocketApi {
    private static final Logger log = LoggerFactory.getLogger(SMPPApi.class);
    private static FastDateFormat sdf = FastDateFormat.getInstance("yyMMddHHmm");
    /** 0 not bound, 1 transmitter, 2 receiver. */
    private volatile int binded = 0;
    private String clientId;

    public SMPPApi(Socket socket) throws IOException {
        open(socket);
    }

    /**
     * Reads one whole PDU. Null once the peer has gone, the link was closed, or the peer unbound
     * (the unbind is answered first). A command_length outside 16..65536 is an IOException, on
     * which the listener closes the link.
     */
    public SMPPBaseMessage receiveMsg() throws IOException {
        SMPPBaseMessage msg;
        byte[] all;
        try {
            all = readPdu(16, 65536);
        } catch (SocketException e) {
            all = null;
        }
        if (all == null) {
            close();
            return null;
        }
        try {
            msg = SMPPConstants.fromBytes(all);
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (msg instanceof SMPPUnbindMessage) {
            SMPPUnbindMessageResp resp = new SMPPUnbindMessageResp();
            resp.setSequenceNumber(msg.getSequenceNumber());
            sendMsg(resp);
            close();
            return null;
        }
        return msg;
    }

    /**
     * A delivery receipt whose sequence number is the record's seqId ("smpp:n", put there by
     * ReportPushThread), so the SP's deliver_sm_resp finds the copy kept for resending.
     */
    public boolean sendReport(DBObject report) throws IOException {
        String seqId = (String) report.get("seqId");
        String stat = (String) report.get("stat");
        String taskId = (String) report.get("taskId");
        String done = sdf.format(new Date());
        String submit = taskId != null && taskId.length() > 10 ? taskId.substring(0, 10) : done;
        String dlvrd = "DELIVRD".equals(stat) ? "001" : "000";
        String text = "id:" + report.get("sn") + " sub:001 dlvrd:" + dlvrd + " submit date:" + submit + " done date:" + done
                + " stat:" + stat + " err:000 text:";
        SMPPDeliverMessage deliver = new SMPPDeliverMessage();
        deliver.setSequenceNumber(seqId == null ? SequenceGenerator.nextSequence() : Integer.parseInt(seqId.substring(5)));
        deliver.setSourceAddr((String) report.get("mdn"));
        deliver.setDestinationAddr((String) report.get("callmdn"));
        deliver.setEsmClass((byte) 0x04);
        deliver.setbMsgContent(text.getBytes(StandardCharsets.ISO_8859_1));
        log.info(clientId + ",send report:" + deliver + "," + text);
        return sendMsg(deliver);
    }

    /**
     * An MO deliver_sm in UCS-2; text over 70 characters goes in 05 00 03 segments with UDHI set.
     */
    public void sendReply(JSONObject reply) throws IOException {
        String content = reply.getString("content");
        if (content == null) {
            return;
        }
        byte[][] parts = ucs2Parts(content);
        for (byte[] part : parts) {
            SMPPDeliverMessage deliver = new SMPPDeliverMessage();
            deliver.setSequenceNumber(SequenceGenerator.nextSequence());
            deliver.setSourceAddr(reply.getString("mdn"));
            deliver.setDestinationAddr(reply.getString("callmdn"));
            deliver.setEsmClass((byte) (parts.length > 1 ? 0x40 : 0));
            deliver.setDataCoding((byte) 8);
            deliver.setbMsgContent(part);
            log.info(clientId + ",send reply:" + deliver);
            sendMsg(deliver);
        }
    }

    public int isBinded() {
        return this.binded;
    }

    public void setBinded(int binded) {
        this.binded = binded;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
