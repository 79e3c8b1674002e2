/*
 * Accepts SGIP connections on the port named by sgip_port, with a backlog of 1000. Constructing
 * the server opens the socket and starts its thread. The thread loads the user, SP and
 * access-number handlers, then gives each accepted socket its own SGIPApi and a type-0 listener
 * thread. stopServer closes the socket, which ends the accept loop.
 */
package cn.com.talrolor.sms.protocol.sgip.server;

import cn.com.talrolor.sms.handler.ChannelAccessNumHandler;
import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.UserInfoHandler;
import cn.com.talrolor.sms.protocol.sgip.SGIPApi;
import cn.com.talrolor.sms.util.SystemMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class SGIPServer extends Thread{

	private static final Logger log = LoggerFactory.getLogger(SGIPServer.class);
	/**
	 * Read at construction; a missing or non-numeric sgip_port throws before the socket opens.
	 */
	private int port = Integer.valueOf(SystemMessage.getString("sgip_port"));
	private ServerSocket server;
	private static SGIPServer singleton = null;
	
	/**
	 * The first call creates and starts the server; later calls return the same instance.
	 */
	public static SGIPServer getSingleton() {
		if(singleton ==null){
			singleton = new SGIPServer();
		}
		return singleton;
	}
	
	public SGIPServer(){
		try {
			server = new ServerSocket(port,1000);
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
		// Loading finishes before the first accept, so early connections wait in the backlog until
		// then.
		UserInfoHandler userInfohandler = UserInfoHandler.getInstance();
		userInfohandler.process();
		SpInfoHandler spInfohandler = SpInfoHandler.getInstance();
		spInfohandler.process();
		ChannelAccessNumHandler numHandler = ChannelAccessNumHandler.getInstance();
		numHandler.process();
		
		log.info("start server:"+port);
		while(!server.isClosed()){
			try {
				Socket sock = server.accept();
				log.info("accept Socket:"+sock);
				SGIPApi mtApi = new SGIPApi(sock);
				Thread listener = new Thread(new SGIPListener(mtApi,0));
				listener.start();
			} catch (IOException e) {
				// After stopServer, accept fails here and isClosed ends the loop.
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		SGIPServer.getSingleton();
	}

	
}
