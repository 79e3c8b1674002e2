/*
 * Reads SGIP client connection settings from a file and keeps one connection per line alive
 * against its peer. main loads the user, SP and access-number handlers and picks the database
 * setup, then starts one SGIPClient thread per valid line. Each thread connects through an SGIPApi
 * and starts three threads that share that api: a listener of type 1, a report pusher and a reply
 * pusher. The thread then waits on the api's monitor until the connection drops, pauses one second
 * and reconnects. A failed connect closes the api and retries 30 seconds later.
 */
package cn.com.talrolor.sms.protocol.sgip.client;

import cn.com.talrolor.sms.Thread.ReplyPushThread;
import cn.com.talrolor.sms.Thread.ReportPushThread;
import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.ChannelAccessNumHandler;
import cn.com.talrolor.sms.handler.MongoDBHandler;
import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.handler.UserInfoHandler;
import cn.com.talrolor.sms.protocol.sgip.SGIPApi;
import cn.com.talrolor.sms.protocol.sgip.server.SGIPListener;
import cn.com.talrolor.sms.util.DbUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@SuppressWarnings("all")
public class SGIPClient extends Thread {

	private static final Logger log = LoggerFactory.getLogger(SGIPClient.class);
	/**
	 * Read once at class load; "1" makes main use the MongoDB handler, and any other value makes
	 * it call DbUtil.configure.
	 */
	private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
	private String ip;
	private int port;
	private String clientId;
	private String passwd;

	/**
	 * The thread is started here, after the fields are assigned, so creating a client is enough to
	 * begin connecting.
	 */
	public SGIPClient(String ip, int port, String clientId, String passwd) {
		try {
			this.ip = ip;
			this.port = port;
			this.clientId = clientId;
			this.passwd = passwd;
			this.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		log.info(clientId + "start sgip client");
		UserInfo sp = SpInfoCache.getSpByCode(clientId);
		log.info(clientId + sp);
		String password = sp.getPassword();
		SGIPApi mtApi = new SGIPApi();
		mtApi.setHost(ip);
		mtApi.setPort(port);
		mtApi.setRemoteIp(ip);
		mtApi.setClientId(clientId);
		// A line without a password logs in with the account's own.
		mtApi.setPassword(passwd != null ? passwd : password);
		
		// Each pass blocks while the api is connected, then falls through to a fresh connect, so a
		// drop is followed by a reconnect.
		while (true)
		{
			if (mtApi.isConnected())
			{
				synchronized (mtApi) {
					
					try {
						log.info("connect succ wait");
						// Checked again under the lock: a drop that came before it has already
						// notified, and close() marks the api disconnected before notifying.
						while (mtApi.isConnected()) {
							mtApi.wait();
						}
						log.info("notify");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// One-second pause after a drop before the next connect.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
			try {
				MDC.put("clientId", clientId);
				mtApi.connect();
				log.info("succ connect:" + ip + ":"+port);
				String sp_id = sp.getSpId();
				String reporttype = sp.getReporttype();
				// Type 1 lets this listener accept messages on a connection that has not logged
				// in, unlike the server side's type 0.
				Thread listener = new Thread(new SGIPListener(mtApi, 1));
				listener.start();

				log.info("start report Thread!");
				// The report and reply threads get the same mtApi as the listener, so the
				// connection is shared by all three.
				ReportPushThread report = new ReportPushThread(mtApi, sp_id, "1", reporttype);
				report.start();// 开启线程
				
				log.info("start reply Thread!");
				ReplyPushThread reply = new ReplyPushThread(mtApi, clientId, sp_id, ip);
				reply.start();

			} catch (Exception e) {
				e.printStackTrace();
				log.error(clientId + " fail connect:" + ip + ":"+port);
				// Closing leaves the api disconnected, so the next pass goes straight to connect
				// after the 30-second back-off.
				mtApi.close();
				try {
					Thread.sleep(30*1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

		}
	}

	/**
	 * The handlers are loaded before any client starts because run looks up its account in
	 * SpInfoCache.
	 */
	public static void main(String[] args) {
		
		String sp_file  = SystemMessage.getString("sp_file");
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(sp_file))))) {
			String line = null;
			UserInfoHandler userInfohandler = UserInfoHandler.getInstance();
			userInfohandler.process();
			SpInfoHandler spInfohandler = SpInfoHandler.getInstance();
			spInfohandler.process();
			ChannelAccessNumHandler numHandler = ChannelAccessNumHandler.getInstance();
			numHandler.process();
			if ("1".equals(userMongoFlag)) {
				MongoDBHandler dbHandler = MongoDBHandler.getInstance();
			} else {
				DbUtil.configure();
			}

			while ((line = br.readLine()) != null) {
				// ip,port,clientId[,passwd]
				String[] ss = line.split(",",4);
				String ip = null;
				String port = null;
				String clientId = null;
				String passwd = null;
				if (ss != null && ss.length >= 1)
					ip = ss[0];
				if (ss != null && ss.length >= 2)
					port = ss[1];
				if (ss != null && ss.length >= 3)
					clientId = ss[2];
				if (ss != null && ss.length >= 4)
					passwd = ss[3];
				log.info(ip + "," + port + "," + clientId);
				// A line with fewer than three fields is only logged. A non-numeric port makes
				// Integer.valueOf throw.
				if (ip != null && port != null && clientId != null) {
					try {
						new SGIPClient(ip, Integer.valueOf(port), clientId, passwd);
					} catch (NumberFormatException e) {
						// a bad line is skipped, and the lines after it still start their clients
						log.error(line + ":" + e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			// A missing file or a handler failure ends main, but clients started from earlier
			// lines keep running.
			log.error(e.toString());
		}
	}

}
