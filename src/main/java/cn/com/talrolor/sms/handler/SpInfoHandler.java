/*
 * Keeps an in-memory table of per-user records, loaded from a tab-separated key=value file in the
 * "sp" folder under sync_file_path, and refreshes it from a background thread. getInstance creates
 * and starts that one thread. run wakes each minute and calls process, which compares the ".done"
 * marker file's timestamp with lastmodify before calling readFile. readFile builds a new map that
 * replaces spInfoMap whole, so callers of getSpInfoMap see either the old table or the new one,
 * never a half-built one.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.ConvertUtil;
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

public class SpInfoHandler extends Thread {
    private final static Logger log           = LoggerFactory.getLogger(SpInfoHandler.class);
    /**
     * Each match is a key made of characters other than '=' or tab, then '=', then a value that
     * runs to the next tab, so "user_id=7\tname=a=b" yields USER_ID=7 and NAME=a=b.
     */
    private static String       parsePattern  = "([^=	]+)=([^	]*)";
    private static String       SP_PREFIX     = "api_sp_";
    /**
     * Volatile because the refresh thread swaps the reference while other threads read it; until
     * the first load it is this empty map.
     */
    private static volatile Map<String, UserInfo> spInfoMap = new ConcurrentHashMap<String, UserInfo>();
    private static SpInfoHandler         instance = null;
    private static String file_path =  SystemMessage.getString("sync_file_path")+File.separator+"sp"+ File.separator;
    private static String sp_file = file_path+"sp_file";
    private static String sp_file_done = file_path+"sp_file.done";
    /**
     * Marker time of the last load, in milliseconds; 0 means nothing has loaded yet, so any
     * existing marker triggers a read.
     */
    private static long lastmodify=0;
    
    public static synchronized  SpInfoHandler getInstance(){
    	// The first call starts the refresh thread, and nothing is loaded until its first pass a
    	// minute later.
    	if(instance==null){
    		instance = new SpInfoHandler();
    		instance.start();
    	}
    	return instance;
    }
    
    /**
     * Reloads when the marker is newer than the last load, and on every pass while the marker is
     * absent. A failed read keeps the map and the marker time, so the next pass reads again.
     */
    public void process(){
		File done_file = null;
    	try {
    		done_file =   new File(sp_file_done);
			if(done_file.exists()){
				long done_lastmodify = done_file.lastModified(); 
				if(done_lastmodify>lastmodify){
					log.debug("sp_file_done new modify time "+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
					spInfoMap = readFile();
					lastmodify = done_lastmodify;
				}
			}else{
				spInfoMap = readFile();
				log.debug("sp_file_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	public void run() {
		while(true){
			try {
				// Because the sleep comes before process, the first pass runs a minute after
				// start; an interrupt only ends the sleep early and the loop goes on.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
    }
    
    private static Map<String, UserInfo> readFile() throws Exception {
        LineNumberReader read = null;
        Map<String, UserInfo> spMap = new HashMap<String, UserInfo>();
        try {
            log.info("read sp_file:"+sp_file);
            File file = new File(sp_file);
            // A missing sp_file gives an empty map, which process then installs in place of the
            // current one.
            if(file.exists()) {
                read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
                String line = null;
                while ((line = read.readLine()) != null) {
                    Map record = parse(line);
                    String userId = (String) record.get("USER_ID");
                    UserInfo userInfo = new UserInfo();
                    userInfo = (UserInfo) ConvertUtil.convert2Bean(record, userInfo);
                    // A record without USER_ID is stored under "api_sp_null", and when two lines
                    // share a USER_ID the later line wins.
                    String key = SP_PREFIX + userId;
                    spMap.put(key,userInfo);
                }
            }
            log.info("sp info size:"+spMap.size());
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            throw e;
        } finally {
            try {
				if(read!=null)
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
        while (m.find()) {
            String key = m.group(1).trim();
            String value = m.group(2).trim();
            // Upper-casing lets lookups such as "USER_ID" match whatever case the file used; a
            // blank line yields an empty record.
            result.put(key.toUpperCase(), value);
        }
        return result;
    }

	public Map<String, UserInfo> getSpInfoMap() {
		return spInfoMap;
	}
 
    
}
