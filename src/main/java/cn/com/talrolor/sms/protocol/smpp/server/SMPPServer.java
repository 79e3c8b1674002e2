package cn.com.talrolor.sms.protocol.smpp.server;

import cn.com.talrolor.sms.handler.ChannelAccessNumHandler;
import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.UserInfoHandler;
import cn.com.talrolor.sms.protocol.smpp.SMPPApi;
import cn.com.talrolor.sms.util.DbUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMPPServer  extends Thread{
	private static final Logger log = LoggerFactory.getLogger(SMPPServer.class);
	private int port=Integer.valueOf(SystemMessage.getString("smpp_port"));
	private ServerSocket server;
	private static SMPPServer singleton = null;
	
	public static SMPPServer getSingleton(){
		if(singleton == null){
			singleton = new SMPPServer();
		}
		return singleton;
	}
	
	/**
	 * Opens the port with a backlog of 50 and starts accepting at once. If binding fails, the
	 * caller gets the failure and the thread is not started.
	 */
	public SMPPServer() {
		try {
			server = new ServerSocket(port,50);
			this.start();
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on " + port, e);
		}
	}
	
	public void stopServer() {
		this.interrupt();
		// accept() does not see the interrupt; closing the socket ends it and the loop.
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void run() {
		// User, SP and channel caches load before the first accept, so logins see populated data.
		UserInfoHandler.getInstance().process();
		SpInfoHandler.getInstance().process();
		ChannelAccessNumHandler.getInstance().process();
		log.info("start server:"+port);
		while (!server.isClosed()) {
			try {
				Socket sock = server.accept();
				log.info("accept Socket:" + sock);
				SMPPApi mtApi = new SMPPApi(sock);
				// Each connection gets its own listener thread.
				new Thread(new SMPPListener(mtApi)).start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String args[]) {
		// Alone (not under Main), the MariaDB pool must be set up here for reports and replies
		if (!"1".equals(SystemMessage.getString("userMongoFlag"))) {
			DbUtil.configure();
		}
		SMPPServer.getSingleton();
	}
}
