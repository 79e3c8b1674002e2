/*
 * Runs a background thread, once a minute, that writes the current CMPP connections to a file and
 * closes the connections listed in another file. Connections are tracked in a shared static map
 * keyed by SP id and then by connection name, which other code fills through getMap. Each pass
 * first writes that map to the connect file. It then calls process, which reads the close file
 * when close.done is newer than the last one read, or on every pass if close.done is absent. Close
 * requests go to the static ConnectManager methods.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.protocol.cmpp.server.ConnectManager;
import cn.com.talrolor.sms.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseConnetcHandler extends Thread {

	private static final Logger log = LoggerFactory.getLogger(CloseConnetcHandler.class);

	// 实例
	private static CloseConnetcHandler instance = null;
	// 文件路径
	private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "cmpp" + File.separator;
	// 内容文件文件名
	private static String close_file = file_path + "close";

	/**
	 * The connect file name is configurable, with default connect, and the file sits in the same
	 * cmpp directory as the close file.
	 */
	private static String connect_file_name = SystemMessage.getString("connect_file_name", "connect");
	// 内容文件文件名
	private static String connect_file = file_path + connect_file_name;
	// 内容修改.done文件
	private static String close_file_done = file_path + "close.done";
	// 目录文件上一次修改时间
	private static long lastmodify = 0;
	
	/**
	 * A ConcurrentHashMap, so the writer thread can iterate the outer map while entries are added
	 * or removed elsewhere without a ConcurrentModificationException; the inner maps are whatever
	 * callers put in.
	 */
	private static Map<String, Map<String, ConnectManager>> map = new ConcurrentHashMap<String, Map<String, ConnectManager>>();

	public synchronized static CloseConnetcHandler getInstance() {
		if (instance == null) {
			instance = new CloseConnetcHandler();
			instance.start();
		}
		return instance;
	}

	public void process() {
		try {
			File done_file = new File(close_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify) {
					log.debug("system_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
					readFile();
					lastmodify = done_lastmodify;
				}
			} else {
				readFile();
				log.debug("sp_file_done no exists");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		// Each step has its own try block, so a failure while writing or closing is logged and the
		// thread still sleeps and carries on.
		for (;;) {
			try {
				printCmppInfo();
				this.process();
			} catch (Exception e) {
				log.error("run Error : " + connect_file + "_" + e.getMessage(), e);
			}

			try {
				sleep(60000l);
			} catch (Exception e) {
				log.error("CloseConnetcHandler:" + e.getMessage(), e);
			}
		}
	}

	public void printCmppInfo() {
		log.info("Connect sp size:" + map.size());
		// With no connections the file is not rewritten, so it keeps the content of the last pass
		// that had connections.
		if(map != null && map.size() > 0){
			BufferedWriter writer = null;
			try {
				File file = new File(connect_file);
				if(!file.getParentFile().exists()){
					file.getParentFile().mkdirs();
				}
				// Opening the stream truncates the file. Each connection then becomes one line of
				// spId,name,ip,port,ctime, flushed as soon as it is written.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
				for (Iterator<String> it = map.keySet().iterator() ; it.hasNext();) {
					String spId = it.next();
					Map<String, ConnectManager> subMap = map.get(spId);
					if(subMap != null && subMap.size() > 0){
						for(Iterator<String> it1 = subMap.keySet().iterator(); it1.hasNext();){
							String name = it1.next();
							ConnectManager conn = subMap.get(name);
							StringBuffer sb = new StringBuffer();
							sb.append(spId).append(",").append(name).append(",").append(conn.getIp()).append(",").append(conn.getPort()).append(",").append(conn.getCtime());
							writer.write(sb.toString());
							writer.write("\n");
							writer.flush();
							log.debug("connect:" + spId + ",name:" + name + ",ip:" + conn.getIp() + ",port:" + conn.getPort());
						}
					}
				}
				log.info("writer Connect sp size:" + map.size());
			} catch (Exception e) {
				log.error("printCmppInfo Error : " + connect_file + "_" + e.getMessage(), e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}
		log.info("end Connect sp size:" + map.size());
	}

	private static Map<String, UserInfo> readFile() {
		LineNumberReader read = null;
		Map<String, UserInfo> spMap = new HashMap<String, UserInfo>();
		try {
			int size = 0;
			File file = new File(close_file);
			if (file.exists()) {
				log.info("read close_file:" + close_file);
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				// Each line is spId,name, and a name of * closes every connection of that SP.
				// Lines with fewer than two fields are skipped but still counted in size, and
				// fields after the second are ignored.
				while ((line = read.readLine()) != null) {
					String[] record = line.split(",");
					size++;
					if(record != null && record.length >= 2){
						String spId = record[0];
						String name = record[1];
						if("*".equals(name)){
							ConnectManager.closeAllSpConnect(spId);
						}else{
							ConnectManager.closeConnect(spId, name);
						}
					}
				}
				log.info("close_file size:" + size);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		return spMap;
	}

	public static Map<String, Map<String, ConnectManager>> getMap() {
		return map;
	}

	public static void setMap(Map<String, Map<String, ConnectManager>> map) {
		CloseConnetcHandler.map = map;
	}
}
