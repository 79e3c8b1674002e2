/*
 * Wraps one SGIP link on top of SocketApi's socket handling. open records the peer address, and
 * receiveMsg turns each PDU into a typed message through SGIPConstants. sendReport and sendReply
 * build Report and Deliver messages from stored records and write them with sendMsg. connect reads
 * the Bind_Resp itself, so no other thread should read until it returns. Invalid reports and
 * incomplete replies are dropped rather than raising errors.
 */
package cn.com.talrolor.sms.protocol.sgip;

import cn.com.talrolor.sms.protocol.SocketApi;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.SPLongMsgTool;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一条SGIP连接。服务端由接入的 Socket 构造；客户端（网关连SP）用无参构造、各 setter 与 connect()。
 * 连接断开或 close() 时 notifyAll()，唤醒在本对象上等待重连的 SGIPClient。
 */
public class SGIPApi extends SocketApi {
	private static final Logger log = LoggerFactory.getLogger(SGIPApi.class);

	private boolean binded = false;
	private String host;
	private int port;
	private String remoteIp;
	private String clientId;
	private String password;

	public SGIPApi() {
	}

	public SGIPApi(Socket socket) throws IOException {
		open(socket);
	}

	/**
	 * Overridden so that both the server constructor and connect record the peer's IP address
	 * after the socket is opened.
	 */
	@Override
	protected void open(Socket socket) throws IOException {
		super.open(socket);
		this.remoteIp = socket.getInetAddress().getHostAddress();
	}

	/**
	 * 连接SP并发送Bind（登录类型2：SMG连SP），Bind_Resp结果非0时抛出异常
	 */
	public void connect() throws Exception {
		open(new Socket(host, port));
		SGIPLoginMessage login = new SGIPLoginMessage();
		login.setSequenceBytes(SequenceGenerator.generatSGIPSequence());
		login.setLoginType((byte) 2);
		login.setLoginName(clientId);
		// A null password is sent as an empty string rather than failing.
		login.setPassword(password == null ? "" : password);
		sendMsg(login);
		SGIPBaseMessage resp = receiveMsg();
		// A null response, from a peer that closed before answering, also fails this check, so the
		// socket is closed and the exception text ends in "null".
		if (!(resp instanceof SGIPLoginRespMessage) || ((SGIPLoginRespMessage) resp).getStatus() != 0) {
			close();
			throw new Exception(clientId + " sgip bind fail:" + resp);
		}
		log.info(clientId + " sgip bind succ:" + resp);
		binded = true;
	}

	/**
	 * 读一个完整消息；对方断开或连接已关闭时返回 null
	 */
	public SGIPBaseMessage receiveMsg() throws IOException {
		byte[] bytes;
		try {
			bytes = readPdu(SGIPBaseMessage.SZ_HEADER, 65536);
		} catch (SocketException e) {
			return null;
		}
		if (bytes == null) {
			return null;
		}
		try {
			return SGIPConstants.fromBytes(bytes);
		} catch (Exception e) {
			// Decode failures are rethrown as IOException with the cause kept, so callers only
			// need to handle IOException.
			throw new IOException("sgip decode error:" + e, e);
		}
	}

	/**
	 * 发送状态报告：消息头序列号与 SubmitSequenceNumber 都取自 sn（提交时的序列号），
	 * SP的Report_Resp据此删除补推副本。sn 不是12字节时不发送，视为已处理。
	 */
	public boolean sendReport(DBObject report) throws IOException {
		String sn = (String) report.get("sn");
		String stat = (String) report.get("stat");
		// The check counts characters: 24 hex characters are exactly 12 bytes. A null sn or any
		// other length is logged, and true is returned without sending.
		if (sn == null || sn.length() != 24) {
			log.info(clientId + ",error report:" + report);
			return true;
		}
		SGIPReportMessage msg = new SGIPReportMessage();
		// Two separate conversions, so the header sequence and the submit sequence are distinct
		// arrays holding the same bytes.
		msg.setSequenceBytes(ByteUtil.hexStringToByte(sn));
		msg.setSubmitSequenceBytes(ByteUtil.hexStringToByte(sn));
		msg.setUserNumber((String) report.get("mdn"));
		// DELIVRD 为成功；其它为失败，错误码取 stat 末尾的数字（如 DB:0007 为 7），没有数字时为 1
		boolean delivered = "DELIVRD".equals(stat);
		// The lazy prefix leaves up to three trailing digits for the group: "DB:0007" yields "007"
		// and "UNDELIV" yields "". stat must be non-null here.
		String digits = stat.replaceAll("^.*?(\\d{0,3})$", "$1");
		msg.setState((byte) (delivered ? 0 : 2));
		// The cast keeps the low 8 bits: codes up to 255 go on the wire unchanged (255 becomes
		// byte -1, i.e. 0xFF), while 300 would become 44.
		msg.setErrorCode((byte) (delivered ? 0 : digits.isEmpty() ? 1 : Integer.parseInt(digits)));
		sendMsg(msg);
		log.info(clientId + ",send report:" + msg);
		return true;
	}

	/**
	 * 以Deliver发送上行：UCS2编码，超过70字时按 SPLongMsgTool 分段（TP_udhi=1）
	 */
	public void sendReply(JSONObject json) throws IOException {
		String content = json.getString("content");
		String callmdn = json.getString("callmdn");
		String mdn = json.getString("mdn");
		// Incomplete replies return silently, without the log line that SMGPApi writes.
		if (content == null || mdn == null || mdn.isEmpty() || callmdn == null || callmdn.isEmpty()) {
			return;
		}
		// Each part gets its own sequence number; TP_udhi is 1 on every part only when there is
		// more than one part.
		byte[][] parts = ucs2Parts(content);
		for (byte[] part : parts) {
			SGIPDeliverMessage deliver = new SGIPDeliverMessage();
			deliver.setSequenceBytes(SequenceGenerator.generatSGIPSequence());
			deliver.setUserNumber(mdn);
			deliver.setsPNumber(callmdn);
			deliver.settP_udhi((byte) (parts.length > 1 ? 1 : 0));
			// Coding 8 marks the UCS2 parts produced by ucs2Parts.
			deliver.setMessageCoding((byte) 8);
			deliver.setBMsgContent(part);
			sendMsg(deliver);
			log.info(clientId + ",send reply:" + deliver);
		}
	}

	/**
	 * 可在任意线程、多次调用
	 */
	@Override
	public void close() {
		// Cleared before the socket is closed, so isBinded reads false as soon as closing starts.
		binded = false;
		super.close();
		// notifyAll needs this object's monitor; it wakes every thread waiting on this instance.
		synchronized (this) {
			notifyAll();
		}
	}

	public boolean isBinded() {
		return binded;
	}

	public void setBinded(boolean binded) {
		this.binded = binded;
	}

	@Override
	public String getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
