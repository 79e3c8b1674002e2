/*
 * Builds message IDs from a timestamp, a per-host server digit and a rolling counter. At class
 * load, the server digit is read from Redis under cmppid_ plus this host's address. If none is
 * stored, getServerId claims the first free slot with setnx and records it against the host.
 * getIpAddress supplies the host key, and nextId uses the digit for every ID in this JVM.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.JedisUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequeuesHandler {
	private static final Logger logger = LoggerFactory.getLogger(SequeuesHandler.class);
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyMMddHHmmss");
	private static AtomicLong counter = new AtomicLong();
	
	private static String serverId = "1";
	private static String[] serverIds = new String[] { "0", "1",  "3", "4", "5", "6", "7", "8", "9"};
	//存入redis的key前缀
	private static String redis_key_prefix = "cmppid_";
	
	
	static {
		// A host that already claimed a slot gets the same digit after a restart, because the
		// digit is stored under its own address.
		String key = redis_key_prefix + getIpAddress();
		String value = JedisUtil.get(key);
		
		logger.info(key + ":" + value);
		if(value == null || "".equals(value)){
			value = getServerId();
		}
		
		serverId = value;
	}

	/**
	 * The result is the 12-character yyMMddHHmmss time, then serverId, then exactly five counter
	 * digits, which gives 18 characters for a one-character serverId.
	 */
	public static String nextId() {
		long v = counter.getAndIncrement();
		
		StringBuilder sb = new StringBuilder(18);
		String date = fdf.format(new Date());
		sb.append(date).append(serverId);
		
		String value = String.valueOf(Math.abs(v));
		
		// Short counters are left-padded with zeros, so v=42 gives "00042".
		if (value.length() < 5) {
			for (int i = 0; i < 5 - value.length(); i++) {
				sb.append("0");
			}
		} else if (value.length() > 5) {
			// Long counters keep only their last five digits, so v=123456 gives "23456", and IDs
			// can repeat within the same second after the counter wraps.
			value = value.substring(value.length() - 5, value.length());
		}
		
		sb.append(value);
		
		return sb.toString();
	}
	//最多支持9台使用cmpp
	public static String getServerId() {
		String sid = "0";
		// Tries each slot in order. The first setnx that succeeds owns taskid_prefix_<sid>, and
		// the host key then records that sid. If none succeeds, the loop leaves sid at the last
		// entry without storing it.
		for(int i = 0; i < serverIds.length; i++){
			 sid = serverIds[i];
			 String key = redis_key_prefix + getIpAddress();
			 // setnx claims the slot at once, so two hosts starting together cannot both take it
			 if(JedisUtil.setnx("taskid_prefix_" + sid, key)){
				 JedisUtil.set(key, sid);
				 break;
			 }
		}
		logger.info("ServerId:" + sid);
		return sid;
	}
	
	/**
	 * Returns the first IPv4 address on an interface that is up, not loopback and not virtual.
	 */
	public static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
            InetAddress ip = null;
            while (allNetInterfaces.hasMoreElements()){
                NetworkInterface netInterface = allNetInterfaces.nextElement();
                if (netInterface.isLoopback()|| netInterface.isVirtual() || !netInterface.isUp()){
                    continue;
                }else{
                    Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
                    while (addresses.hasMoreElements()){
                        ip = addresses.nextElement();
                        if (ip != null && ip instanceof Inet4Address){
                            return ip.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
        	logger.warn("IP地址获取失败" + e.toString());
        }
        // When no such address is found, the local host name is used instead, or "" if that lookup
        // fails.
        String host = "";
        try {
	    	InetAddress addr = InetAddress.getLocalHost(); 
	    	host = addr.getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	    return host;
        
    }

	
}
