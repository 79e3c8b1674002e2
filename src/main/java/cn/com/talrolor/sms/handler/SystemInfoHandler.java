/*
 * Reads a system settings file of tab-separated key=value lines and writes each recognised
 * non-empty value into shared static settings: fields of Constant, the destination directories of
 * the two report writers, and the packsize and await fields of ReportPushThread. It follows the
 * same cycle as the sp handler: getInstance starts one thread, run calls process every minute, and
 * process rereads the file when the "info.done" marker is newer than lastmodify or is absent.
 * Nothing is reset between loads, so a key missing from the file keeps the value last applied.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.cache.Constant;
import cn.com.talrolor.sms.netty.Thread.ReportPushThread;
import cn.com.talrolor.sms.protocol.cmpp.server.CMPPServerHandler;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfoHandler extends Thread {
    private final static Logger log           = LoggerFactory.getLogger(SystemInfoHandler.class);
    /**
     * Same pattern as the sp handler: the key runs up to '=' and the value up to the next tab.
     */
    private static String       parsePattern  = "([^=	]+)=([^	]*)";
    private static SystemInfoHandler instance = null;
    private static String file_path =  SystemMessage.getString("sync_file_path")+File.separator+"system"+ File.separator;
    private static String system_file = file_path+"info";
    private static String system_file_done = file_path+"info.done";
    /**
     * Marker time of the last read in milliseconds; 0 lets any existing marker trigger the first
     * read.
     */
    private static long lastmodify=0;
    
    public static synchronized  SystemInfoHandler getInstance(){
    	if(instance==null){
        	instance = new SystemInfoHandler();
        	instance.start();
    	}
    	return instance;
    }
    
	public void process(){
		File done_file = null;
		try {
			done_file =   new File(system_file_done);
			if(done_file.exists()){
				long done_lastmodify = done_file.lastModified(); 
				if(done_lastmodify>lastmodify){
					log.debug("system_file_done new modify time "+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
					// The returned map is not used here; readFile acts through the static settings
					// it writes.
					readFile();
					// readFile catches its own errors, so lastmodify advances even when a read
					// stopped partway, and the file is read again only after the marker changes.
					lastmodify = done_lastmodify;
				}
			}else{
				// With no marker, the file is reread and every setting reapplied on each
				// one-minute pass.
				readFile();
				log.debug("sp_file_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
	}
    
	public void run() {
		while(true){
			try {
				// The first settings load happens a minute after getInstance starts the thread;
				// until then the static fields keep their starting values.
				Thread.sleep(60000);
			} catch (Exception e) {
				e.printStackTrace();			
			}
			process();
		}
    }
    
    private static Map<String, String> readFile() {
    	log.info("SystemInfoHandler run");
		LineNumberReader read = null;
		Map<String, String> spMap = new HashMap<String, String>();
		try {
			log.debug("read system_file:"+system_file);
			// Counts every line read, blank lines included, for the log line at the end.
			int size = 0;
		    File file = new File(system_file);
		    if(file.exists()) {
		        read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
		        String line = null;
		        while ((line = read.readLine()) != null) {
		            // Each line is applied on its own, so a key repeated on a later line overrides
		            // the value from an earlier one.
		            Map record = parse(line);
		            size++;
		            String mq_type = (String) record.get("MQ_TYPE");
		            // Missing or empty values are skipped for every key, so no setting can be
		            // cleared to empty through this file.
		            if(mq_type!=null && !"".equals(mq_type)){
		            	Constant.mq_type = mq_type;
		            }
		            String push_sum_flag = (String) record.get("PUSH_SUM_FLAG");
		            if(push_sum_flag!=null && !"".equals(push_sum_flag)){
		            	Constant.push_sum_flag = push_sum_flag;
		            }
		            String report_limit = (String) record.get("REPORT_LIMIT");
		            if(report_limit!=null && !"".equals(report_limit)){
		            	// A non-numeric value makes Integer.valueOf throw, and the outer catch
		            	// then ends the read: keys checked earlier on this line and on earlier
		            	// lines stay applied, and the rest are skipped.
		            	Constant.report_limit = Integer.valueOf(report_limit);
		            }
		            
		            // parse() stores keys upper-cased
		            String con_limit = (String) record.get("CON_LIMIT");
		            if(con_limit!=null && !"".equals(con_limit)){
		            	Constant.con_limit = Integer.valueOf(con_limit);
		            }
		            String push_report_days = (String) record.get("PUSH_REPORT_DAYS");
		            if(push_report_days!=null && !"".equals(push_report_days)){
		            	Constant.push_report_days = Integer.valueOf(push_report_days);
		            	log.info("read push_report_days:"+push_report_days);
		            }
		            String cmpp_report_backup_path = (String)record.get("CMPP_REPORT_BACKUP_PATH");
		            if(cmpp_report_backup_path!=null && !"".equals(cmpp_report_backup_path)){
		            	ReportPushThread.writer.setDestDir(cmpp_report_backup_path);
		            }
		            String cmpp_report_resp_backup_path =  (String)record.get("CMPP_REPORT_RESP_BACKUP_PATH");
		            if(cmpp_report_resp_backup_path!=null && !"".equals(cmpp_report_resp_backup_path)){
		            	CMPPServerHandler.writer.setDestDir(cmpp_report_resp_backup_path);
		            }
		            String report_packsize = (String)record.get("REPORT_PACKSIZE"); 
		            if(report_packsize!=null && !"".equals(report_packsize)){
		            	ReportPushThread.packsize = Integer.valueOf(report_packsize);
		            } 
		            String await = (String)record.get("AWAIT");
		            if(await!=null && !"".equals(await)){
		            	ReportPushThread.await = Integer.valueOf(await);
		            }
		            
		            String testWhileIdle = (String)record.get("TESTWHILEIDLE");
		            if(testWhileIdle!=null && !"".equals(testWhileIdle)){
		            	// Boolean.valueOf gives true only for "true" in any letter case, so any
		            	// other non-empty text sets false.
		            	Constant.testWhileIdle = Boolean.valueOf(testWhileIdle);
		            } 
		            
		            String timeBetweenEvictionRunsMillis = (String)record.get("TIMEBETWEENEVICTIONRUNSMILLIS"); 
		            if(timeBetweenEvictionRunsMillis!=null && !"".equals(timeBetweenEvictionRunsMillis)){
		            	Constant.timeBetweenEvictionRunsMillis = Integer.valueOf(timeBetweenEvictionRunsMillis);
		            } 
		            
		            String minEvictableIdleTimeMillis = (String)record.get("MINEVICTABLEIDLETIMEMILLIS"); 
		            if(minEvictableIdleTimeMillis!=null && !"".equals(minEvictableIdleTimeMillis)){
		            	Constant.minEvictableIdleTimeMillis = Integer.valueOf(minEvictableIdleTimeMillis);
		            } 
		            String numTestsPerEvictionRun = (String)record.get("NUMTESTSPEREVICTIONRUN"); 
		            if(numTestsPerEvictionRun!=null && !"".equals(numTestsPerEvictionRun)){
		            	Constant.numTestsPerEvictionRun = Integer.valueOf(numTestsPerEvictionRun);
		            } 
		            String special_sp = (String)record.get("SPECIAL_SP"); 
		            if(special_sp!=null && !"".equals(special_sp)){
		            	Constant.special_sp = special_sp;
		            }
		           
		        }
		    }
		    log.info("system_file size:"+size);
		} catch (Exception e) {
			// The error is logged and not rethrown, so process never learns that a read failed.
			log.error(e.getMessage(),e);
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
            // Trimming makes " report_limit = 5 " and "REPORT_LIMIT=5" the same entry.
            result.put(key.toUpperCase(), value);
        }
        return result;
    }

    
}
