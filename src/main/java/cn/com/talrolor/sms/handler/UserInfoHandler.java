/*
 * Runs a background thread that, once a minute, reloads per-client records from a tab-separated
 * sync file into a map keyed "api_user_" plus the clientId value. The singleton is built when the
 * class loads, and its constructor starts the thread. Each pass of process compares the
 * modification time of the ".done" marker with the time of the last load. When the marker is
 * absent, it reloads on every pass. readFile fills a new map, and only a successful read replaces
 * the shared reference, so readers through getUserInfoMap see one whole map at a time.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时从同步文件加载用户信息
 */
public class UserInfoHandler extends Thread {
    private static final Logger log = LoggerFactory.getLogger(UserInfoHandler.class);
    
    /**
     * Each match is a key with no '=' or tab, then '=', then a value running to the next tab:
     * "clientId=c1\tname=a" yields clientId→c1 and name→a.
     */
    private static String parsePattern = "([^=\t]+)=([^\t]*)";
    
    private static String USER_PREFIX = "api_user_";
    
    /**
     * Volatile because the polling thread replaces the reference while other threads read it.
     */
    private static volatile Map<String, Map<String, String>> userInfoMap = new ConcurrentHashMap<>();
    
    private static UserInfoHandler instance = new UserInfoHandler();
    
    private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "user" + File.separator;
    private static String user_file = file_path + "user_file";
    private static String user_file_done = file_path  + "user_file.done";

	/**
	 * Marker time of the last successful load; starting at 0 makes the first existing marker
	 * trigger a load.
	 */
	private static long lastmodify = 0;
    
    public static UserInfoHandler getInstance() {
        return instance;
    }
    
    /**
     * Every construction starts its own polling thread.
     */
    public UserInfoHandler() {
    	start();
    }
    
    public void process() {
    	try {
            File done_file = new File(user_file_done);
            if (done_file.exists()) {
                long done_lastmodify = done_file.lastModified();
                // Only a marker newer than the last load causes a reread; an unchanged marker
                // leaves the current map in place.
                if(done_lastmodify > lastmodify) {
            		log.debug("user_file_done new modify time "+new Date(done_lastmodify)+",lastmodify "+ new Date(lastmodify));
            		userInfoMap = readFile();
            		// Not reached when readFile fails, so that marker is read again on the next pass.
            		lastmodify = done_lastmodify;
                }
            } else {
            	 // With no marker, user_file is reread on every pass and lastmodify stays
            	 // unchanged.
            	 userInfoMap = readFile();
            	 log.debug("user_file_done no exists");
            }
    	} catch (Exception e) {
			// A missing or unreadable user_file ends up here, and the previous map stays in use
			// because the assignment never ran.
			e.printStackTrace();
		}
    }
    
    @Override
	public void run() {
    	while(true) {
    		try {
				// Sleeping first means the first load happens one minute after the thread starts;
				// an interrupt is printed and the loop continues.
				Thread.sleep(1*60*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		process();
    	}
	}
    
    private static Map<String, Map<String, String>> readFile() throws Exception {
        
        LineNumberReader read = null;
        // A fresh map keeps a half-read file from ever being visible to readers.
        Map<String, Map<String, String>> spMap = new HashMap<>();
        
        try {
            log.debug("read user_file:" + user_file);
            
            File file = new File(user_file);
            read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            String line = null;
            
            while((line = read.readLine()) != null) {
                Map record = parse(line);
                // A line without clientId, including a blank line, is stored under
                // "api_user_null"; a later line with the same clientId replaces the earlier one.
                String clientId = (String) record.get("clientId");
                String key = USER_PREFIX + clientId;
                spMap.put(key, record);
            }
            
            log.debug("user info size:" + spMap.size());
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so process skips both the swap and the lastmodify update.
            throw e;
        } finally {
            try {
                if (read != null)
                    read.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return spMap;
    }
    
    private static Properties parse(String line) {
        Matcher m = Pattern.compile(parsePattern).matcher(line);
        Properties result = new Properties();
        while(m.find()) {
           String key = m.group(1).trim();
           // Both parts are trimmed, and the value may be empty.
           String value = m.group(2).trim();
           result.put(key,value);
        }
        return result;
    }
    
    /**
     * The reference is replaced on every reload, so callers must call again to see newer data.
     */
    public Map<String, Map<String, String>> getUserInfoMap(){
    	return userInfoMap;
    }
}
