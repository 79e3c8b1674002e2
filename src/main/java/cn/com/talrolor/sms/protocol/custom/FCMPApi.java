/*
 * Runs one FCMP link over a blocking socket. receiveMsg blocks on the socket input, while sendMsg
 * may be called from several threads because each write is serialized on writeLock. Packets are
 * length-prefixed by an 8-byte decimal text field that counts the whole packet. connect sends the
 * login and reads its response on the calling thread before returning. Flags are volatile because
 * close can run on any thread while others check isConnected and isBinded.
 */
package cn.com.talrolor.sms.protocol.custom;

import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * FCMP连接对象。服务端由已接受的Socket构造；客户端用无参构造、setter与connect()登录。
 * 链路断开或关闭时notifyAll()，唤醒在本对象上wait()的FCMPClient。
 */
public class FCMPApi {

	/**
	 * Volatile so close on another thread sees the socket set by open; null until open runs.
	 */
	private volatile Socket socket;
	private DataInputStream in;
	private OutputStream out;
	/**
	 * Each packet is written and flushed under this lock, so packets sent from different threads
	 * never interleave. It is distinct from this object's monitor, which close uses for notifyAll.
	 */
	private final Object writeLock = new Object();
	private volatile boolean connected = false;
	private volatile boolean binded = false;

	private String host;
	private int port;
	private String remoteIp;
	private String clientId;
	private String spCode;
	private String password;

	public FCMPApi() {
	}

	public FCMPApi(Socket s) throws IOException {
		open(s);
		this.remoteIp = s.getInetAddress().getHostAddress();
	}

	/**
	 * The streams are assigned before the volatile connected becomes true, so a thread that sees
	 * isConnected true also sees them.
	 */
	private void open(Socket s) throws IOException {
		in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		out = s.getOutputStream();
		socket = s;
		connected = true;
	}

	/**
	 * 连接SP并登录；登录被拒（结果非0）时关闭连接并抛出异常。
	 */
	public void connect() throws Exception {
		// Uses the host and port set earlier; a refused connection throws here before any login is
		// sent or any flag changes.
		open(new Socket(host, port));
		FCMPLoginMessage login = new FCMPLoginMessage();
		login.setSequenceNumber(SequenceGenerator.generatFCMPSequence());
		login.setSpCode(spCode);
		login.setLoginName(clientId);
		login.setPassword(password);
		sendMsg(login);
		// The response is read on the calling thread, so no other thread should read until connect
		// returns. A peer that closes instead of answering yields null, which fails the check
		// below and reports "login fail:null".
		FCMPBaseMessage resp = receiveMsg();
		// The result is compared as the string "0", so any other value, including null, counts as
		// a rejection.
		if (!(resp instanceof FCMPLoginRespMessage) || !"0".equals(((FCMPLoginRespMessage) resp).getResult())) {
			close();
			throw new IOException("login fail:" + resp);
		}
		binded = true;
	}

	/**
	 * 读一个完整的包：先读8字节十进制长度，再读其余部分。对端关闭时返回null。
	 */
	public FCMPBaseMessage receiveMsg() throws Exception {
		byte[] len = new byte[8];
		try {
			// Only an EOF within these 8 bytes counts as a clean close; an EOF later, in the body
			// read, propagates as EOFException.
			in.readFully(len);
		} catch (EOFException e) {
			return null;
		}
		// For example, a prefix "00000120" gives a 120-byte packet: the 8 prefix bytes are copied
		// in and 112 more are read. Text that is not a decimal number throws
		// NumberFormatException, and a value below 8 makes the arraycopy throw.
		byte[] bytes = new byte[Integer.parseInt(new String(ByteUtil.rtrimBytes(len)))];
		System.arraycopy(len, 0, bytes, 0, 8);
		in.readFully(bytes, 8, bytes.length - 8);
		// The whole packet, prefix included, goes to FCMPConstants.fromBytes, which picks the
		// message type.
		return FCMPConstants.fromBytes(bytes);
	}

	public boolean sendMsg(FCMPBaseMessage msg) throws Exception {
		// Serialized outside the lock, so only the socket write is held under it; the method
		// returns true or throws, never false.
		byte[] bytes = msg.toBytes();
		synchronized (writeLock) {
			out.write(bytes);
			out.flush();
		}
		return true;
	}

	/**
	 * 状态报告：stat为DELIVRD时State=0，否则State=2，ErrorCode取stat末两位（同SGIP Report）。
	 */
	public boolean sendReport(DBObject report) throws Exception {
		String stat = (String) report.get("stat");
		// A null stat, or any stat other than DELIVRD, is a failure; stat must still be non-null,
		// because the failure branch calls substring on it.
		boolean succ = "DELIVRD".equals(stat);
		FCMPReportMessage msg = new FCMPReportMessage();
		msg.setSequenceNumber(SequenceGenerator.generatFCMPSequence());
		msg.setSubmitSequenceNumber((String) report.get("sn"));
		msg.setUserNumber((String) report.get("mdn"));
		msg.setState(succ ? "0" : "2");
		// Math.max covers a stat shorter than 2 characters: "DB:0007" gives "07", while "X" gives
		// "X".
		msg.setErrorCode(succ ? "0" : stat.substring(Math.max(0, stat.length() - 2)));
		return sendMsg(msg);
	}

	/**
	 * 上行回复，内容按UTF-8编码（编码格式2）。
	 */
	public void sendReply(JSONObject reply) throws Exception {
		String content = reply.getString("content");
		FCMPDeliverMessage msg = new FCMPDeliverMessage();
		msg.setSequenceNumber(SequenceGenerator.generatFCMPSequence());
		msg.setUserNumber(reply.getString("mdn"));
		msg.setMessageCoding("2");
		msg.setMsgContent(content);
		// MsgLength is the UTF-8 byte count, not the character count, so "你好" gives 6; content
		// must be non-null.
		msg.setMsgLength(String.valueOf(content.getBytes("utf-8").length));
		sendMsg(msg);
	}

	/**
	 * 可重复调用、可从任意线程调用。
	 */
	public void close() {
		// The flags drop first, so other threads see the link as down before the socket closes. A
		// close failure is ignored, so the notify below still happens.
		connected = false;
		binded = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		// notifyAll needs this object's monitor, otherwise it throws IllegalMonitorStateException;
		// it wakes every thread waiting on this instance.
		synchronized (this) {
			notifyAll();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isBinded() {
		return binded;
	}

	/**
	 * Lets code other than connect mark the link bound or unbound; close also clears it.
	 */
	public void setBinded(boolean binded) {
		this.binded = binded;
	}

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

	public void setSpCode(String spCode) {
		this.spCode = spCode;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
