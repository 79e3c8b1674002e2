/*
 * Accepts TCP connections on the configured cmpp_port and runs a new CMPPListener thread for each
 * socket. The constructor first loads the user, SP and channel access-number handlers, then opens
 * the socket and starts the accept thread. getSingleton creates, and so starts, the server on its
 * first call.
 */
package cn.com.talrolor.sms.protocol.cmpp.server;

import cn.com.talrolor.sms.handler.ChannelAccessNumHandler;
import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.UserInfoHandler;
import cn.com.talrolor.sms.protocol.cmpp.CMPPApi;
import cn.com.talrolor.sms.util.DbUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMPPServer extends Thread {
	private static final Logger log = LoggerFactory.getLogger(CMPPServer.class);
	private int port = Integer.valueOf(SystemMessage.getString("cmpp_port"));
	private ServerSocket server;
	private static CMPPServer singleton = null;
	
	public static CMPPServer getSingleton() {
		if(singleton == null){
			singleton = new CMPPServer();
		}
		return singleton;
	}

	public CMPPServer() {
		try {
				
			UserInfoHandler.getInstance().process();
			SpInfoHandler.getInstance().process();
			ChannelAccessNumHandler.getInstance().process();
			// The second argument is the listen backlog of pending connections.
			server = new ServerSocket(port, 50000);
			this.start();
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on " + port, e);
		}
		
	}
	
	public void stopServer(){
		this.interrupt();
		// accept() does not see the interrupt; closing the socket ends it and the loop.
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void run() {
		log.info("start server:" + port);
		// Ends once stopServer closes the socket; the accept failure that the close causes is
		// printed, and then the loop condition stops it.
		while (!server.isClosed()) {
			try {
				Socket sock = server.accept();
				log.info("accept Socket:" + sock);
				CMPPApi mtApi = new CMPPApi(sock);
				new Thread(new CMPPListener(mtApi)).start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) {
		 // Started on its own, so it sets up MariaDB as Main does.
		 if (!"1".equals(SystemMessage.getString("userMongoFlag"))) {
			 DbUtil.configure();
		 }
		 CMPPServer.getSingleton();
	}

}
