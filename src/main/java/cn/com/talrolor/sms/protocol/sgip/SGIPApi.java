package cn.com.talrolor.sms.protocol.sgip;

import cn.com.talrolor.sms.protocol.BaseMessage;
import cn.com.talrolor.sms.protocol.MsgApi;
import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.SPLongMsgTool;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一条SGIP连接。服务端由接入的 Socket 构造；客户端（网关连SP）用无参构造、各 setter 与 connect()。
 * 连接断开或 close() 时 notifyAll()，唤醒在本对象上等待重连的 SGIPClient。
 */
public class SGIPApi implements MsgApi {
	private static final Logger log = LoggerFactory.getLogger(SGIPApi.class);

	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	private final Object writeLock = new Object();
	private volatile boolean connected = false;
	private boolean binded = false;
	private String host;
	private int port;
	private String remoteIp;
	private int remotePort;
	private String clientId;
	private String password;

	public SGIPApi() {
	}

	public SGIPApi(Socket socket) throws IOException {
		open(socket);
	}

	private void open(Socket socket) throws IOException {
		this.socket = socket;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = socket.getOutputStream();
		this.remoteIp = socket.getInetAddress().getHostAddress();
		this.remotePort = socket.getPort();
		this.connected = true;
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
		login.setPassword(password == null ? "" : password);
		sendMsg(login);
		SGIPBaseMessage resp = receiveMsg();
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
			int len = in.readInt();
			if (len < SGIPBaseMessage.SZ_HEADER || len > 65536) {
				throw new IOException("invalid sgip message length:" + len);
			}
			bytes = new byte[len];
			ByteUtil.int2byte(len, bytes, 0);
			in.readFully(bytes, 4, len - 4);
		} catch (EOFException | SocketException e) {
			return null;
		}
		try {
			return SGIPConstants.fromBytes(bytes);
		} catch (Exception e) {
			throw new IOException("sgip decode error:" + e, e);
		}
	}

	public boolean sendMsg(BaseMessage sendMessage) throws IOException {
		byte[] bytes;
		try {
			bytes = ((SGIPBaseMessage) sendMessage).toBytes();
		} catch (Exception e) {
			throw new IOException("sgip encode error:" + e, e);
		}
		// 监听线程与推送线程共用一个连接，写入须互斥
		synchronized (writeLock) {
			out.write(bytes);
			out.flush();
		}
		return true;
	}

	/**
	 * 发送状态报告：消息头序列号与 SubmitSequenceNumber 都取自 sn（提交时的序列号），
	 * SP的Report_Resp据此删除补推副本。sn 不是12字节时不发送，视为已处理。
	 */
	public boolean sendReport(DBObject report) throws IOException {
		String sn = (String) report.get("sn");
		String stat = (String) report.get("stat");
		if (sn == null || sn.length() != 24) {
			log.info(clientId + ",error report:" + report);
			return true;
		}
		SGIPReportMessage msg = new SGIPReportMessage();
		msg.setSequenceBytes(ByteUtil.hexStringToByte(sn));
		msg.setSubmitSequenceBytes(ByteUtil.hexStringToByte(sn));
		msg.setUserNumber((String) report.get("mdn"));
		// DELIVRD 为成功；其它为失败，错误码取 stat 末尾的数字（如 DB:0007 为 7），没有数字时为 1
		boolean delivered = "DELIVRD".equals(stat);
		String digits = stat.replaceAll("^.*?(\\d{0,3})$", "$1");
		msg.setState((byte) (delivered ? 0 : 2));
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
		if (content == null || mdn == null || mdn.isEmpty() || callmdn == null || callmdn.isEmpty()) {
			return;
		}
		byte[][] parts = content.length() > 70 ? SPLongMsgTool.getMsgContent(content)
				: new byte[][] { content.getBytes("iso-10646-ucs-2") };
		for (byte[] part : parts) {
			SGIPDeliverMessage deliver = new SGIPDeliverMessage();
			deliver.setSequenceBytes(SequenceGenerator.generatSGIPSequence());
			deliver.setUserNumber(mdn);
			deliver.setsPNumber(callmdn);
			deliver.settP_udhi((byte) (parts.length > 1 ? 1 : 0));
			deliver.setMessageCoding((byte) 8);
			deliver.setBMsgContent(part);
			sendMsg(deliver);
			log.info(clientId + ",send reply:" + deliver);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * 可在任意线程、多次调用
	 */
	public void close() {
		connected = false;
		binded = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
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

	public String getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	public int getRemotePort() {
		return remotePort;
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
