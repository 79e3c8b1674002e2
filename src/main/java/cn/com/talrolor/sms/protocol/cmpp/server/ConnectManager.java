/*
 * Each instance holds one client connection's address, SP id, name, connect time and Netty
 * channel. The static methods keep these instances in the two-level map from
 * CloseConnetcHandler.getMap(), keyed by spId and then by name. addConnect creates an inner map
 * the first time an spId appears. The other methods look up that inner map and change it only
 * while holding its lock. Every static method catches and logs its own exceptions, so callers
 * never see one.
 */
package cn.com.talrolor.sms.protocol.cmpp.server;

import cn.com.talrolor.sms.handler.CloseConnetcHandler;

import io.netty.channel.Channel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接管理类
 *
 */
public class ConnectManager {
	private static final Logger log = LoggerFactory.getLogger(ConnectManager.class);
	private String ip;
	private int port;
	private String name;
	private String ctime;
	private String spId;
	/**
	 * The Netty channel of this connection. closeConnect and closeAllSpConnect close it, while
	 * decutConnect leaves it open.
	 */
	private Channel channel;
	public ConnectManager(String ip, int port, String spId, String name,
			String ctime, Channel channel) {
		super();
		this.ip = ip;
		this.port = port;
		this.name = name;
		this.ctime = ctime;
		this.spId = spId;
		this.channel = channel;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCtime() {
		return ctime;
	}
	public void setCtime(String ctime) {
		this.ctime = ctime;
	}
	public String getSpId() {
		return spId;
	}
	public void setSpId(String spId) {
		this.spId = spId;
	}
	public Channel getChannel() {
		return channel;
	}
	public void setChannel(Channel channel) {
		this.channel = channel;
	}
	
	/**
	 * The class lock makes two concurrent addConnect calls for a new spId share one inner map
	 * rather than each creating its own. Adding a name that is already present replaces the old
	 * entry without closing the old channel.
	 */
	public static synchronized void addConnect(String spId,String name,ConnectManager conn){
		try {
			Map<String, ConnectManager> subMap = CloseConnetcHandler.getMap().get(spId);
			if(subMap==null){
				subMap = new HashMap<String, ConnectManager>();
				CloseConnetcHandler.getMap().put(spId, subMap);
			}
			// The other methods change the sub-map under its own lock, so the put takes it too.
			synchronized (subMap) {
				subMap.put(name, conn);
			}
			log.info("add connect:"+spId+",name:"+name+",ip:"+conn.getIp()+",port:"+conn.getPort());
		} catch (Exception e) {
			log.error("addConnect_"+e.getMessage(),e);
		}
	}
	/**
	 * Drops the entry from the map without touching its channel, unlike closeConnect. An unknown
	 * spId or name returns silently, and the inner map stays in the outer map even after it
	 * becomes empty.
	 */
	public static void decutConnect(String spId,String name){
		try {
			Map<String, ConnectManager> subMap = CloseConnetcHandler.getMap().get(spId);
			if(subMap==null){
				return;
			}
			synchronized (subMap) {
				ConnectManager conn = subMap.get(name);
				if(conn==null){
					return;
				}
				log.info("decut connect:"+spId+",name:"+name+",ip:"+conn.getIp()+",port:"+conn.getPort());
				conn = null;
				subMap.remove(name);
			}
		} catch (Exception e) {
			log.error("decutConnect_"+e.getMessage(),e);
		}
	}
	@SuppressWarnings("unused")
	public static void closeConnect(String spId,String name){
		try {
			Map<String, ConnectManager> subMap = CloseConnetcHandler.getMap().get(spId);
			if(subMap==null){
				return;
			}
			synchronized (subMap) {
				ConnectManager conn = subMap.get(name);
				if(conn==null){
					return;
				}
				// The entry is removed even when it has no channel, but the log line is written
				// only when a channel was actually closed.
				if(conn!=null&&conn.getChannel()!=null){
					conn.getChannel().close();
					log.info("close connect:"+spId+",name:"+name+",ip:"+conn.getIp()+",port:"+conn.getPort());
				}
				subMap.remove(name);
			}
		} catch (Exception e) {
			log.error("closeConnect_"+e.getMessage(),e);
		}
	}
	/**
	 * Closes every channel under spId and empties its inner map while holding the inner map's
	 * lock.
	 */
	public static void closeAllSpConnect(String spId){
		try {
			Map<String, ConnectManager> subMap = CloseConnetcHandler.getMap().get(spId);
			if(subMap==null){
				return;
			}
			synchronized (subMap) {
				if(subMap!=null&&subMap.size()>0){
					Iterator<String> it = subMap.keySet().iterator();
					while (it.hasNext()) {
						String name = it.next();
						ConnectManager conn = subMap.get(name);
						if(conn.getChannel()!=null){
							conn.getChannel().close();	
						}
						// Removing through the iterator lets the loop keep walking the key set;
						// calling subMap.remove inside the loop would throw
						// ConcurrentModificationException.
						it.remove();
						log.info("close connect:"+spId+",name:"+name+",ip:"+conn.getIp()+",port:"+conn.getPort());
					}
				}
			}
		} catch (Exception e) {
			log.error("closeAllSpConnect_"+e.getMessage(),e);
		}
	}
}
