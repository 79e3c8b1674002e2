/*
 * Runs the FCMP listening socket on its own thread: the constructor binds the port from the
 * fcmp_port setting and starts the thread. Its run loads the user, SP and channel access number
 * caches, then accepts connections. Each accepted socket is wrapped in an FCMPApi and handed to a
 * new FCMPListener thread with listenType 0, so unbound clients are dropped on their first
 * non-login message.
 */
package cn.com.talrolor.sms.protocol.custom.server;

import cn.com.talrolor.sms.handler.ChannelAccessNumHandler;
import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.UserInfoHandler;
import cn.com.talrolor.sms.protocol.custom.FCMPApi;
import cn.com.talrolor.sms.util.SystemMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FCMPServer extends Thread{
	private final static Logger log= LoggerFactory.getLogger(FCMPServer.class);

	
	/**
	 * Initialised before the constructor body runs, so the bind uses it; a non-numeric setting
	 * makes construction fail with NumberFormatException.
	 */
	private int port=Integer.valueOf(SystemMessage.getString("fcmp_port"));
	
	
	private ServerSocket server;
	
	private static FCMPServer singleton=null;
	
	
	public static FCMPServer getSingleton() {
		if(singleton==null){
			singleton=new FCMPServer();
		}
		return singleton;
	}

	public FCMPServer(){
		try {
			// Backlog of 50. If binding fails, the caller gets the failure and the thread is never
			// started.
			this.server=new ServerSocket(port,50);
			
			this.start(); 
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on " + port, e);
		}
		
	}

	public void stopServer(){
		this.interrupt();
		// accept() does not see the interrupt; closing the socket ends it and the loop.
		try {
			this.server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void run(){
		//初始化用户信息缓存
		UserInfoHandler.getInstance().process();
		//初始化SP信息缓存
		SpInfoHandler.getInstance().process();
		//初始化通道接入号缓存
		ChannelAccessNumHandler.getInstance().process();
		
		
		log.info("start server:"+ port);
		Socket sock;
		while(!this.server.isClosed()){
			try {
				sock = this.server.accept();
				log.info("accept Socket:"+sock);
				FCMPApi mtApi=new FCMPApi(sock);
				new Thread(new FCMPListener(mtApi,0)).start();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	
	public static void main(String[] args) {
		
		FCMPServer.getSingleton();
		
	}

}
