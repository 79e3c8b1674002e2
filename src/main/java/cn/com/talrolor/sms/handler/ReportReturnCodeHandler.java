/*
 * Keeps a map from report codes to return codes, loaded from a "code;value" text file under the
 * configured sync path. A background thread reloads the file every five minutes. Readers get the
 * current map through getReturn_code_map.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportReturnCodeHandler extends Thread{
	private static final Logger log = LoggerFactory.getLogger(ReportReturnCodeHandler.class);
	private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "report_return_code"  + File.separator;
	private static String report_file = file_path + "report";
	private static String report_file_done = file_path + "report.done";
	/**
	 * This is the modification time of report.done when the map was last accepted, and 0 until the
	 * first reload triggered by that file.
	 */
	private static long lastmodify = 0;
	private static Map<String, String> return_code_map = new ConcurrentHashMap<String, String>();
	
	
	public ReportReturnCodeHandler(){
		// Loads the map right away and then starts the polling thread, so each new instance starts
		// its own thread.
		return_code_map = readFile();
		start();
	}
	
	public void process(){
		try {
			File done_file = new File(report_file_done);
			if(done_file.exists()){
				long done_lastmodify = done_file.lastModified();
				// report.done acts as the signal to reload: the file is reread only when this
				// marker is newer than the last accepted load.
				if(done_lastmodify > lastmodify){
					log.debug("report_file_done new modify time:" + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
					Map<String, String> map_tmp = readFile();
					// The map is replaced only by a non-empty result, so a missing or empty report
					// file keeps the previous codes. lastmodify moves only then, and a failed load
					// is tried again on the next cycle.
					if(map_tmp != null && map_tmp.size() > 0){
						return_code_map = map_tmp;
						lastmodify = done_lastmodify;
					}
				}
			}else{
				// Without the marker, the file is reread on every cycle, and lastmodify stays
				// unchanged.
				Map<String, String> map_tmp = readFile();
				if(map_tmp != null && map_tmp.size() > 0){
					return_code_map = map_tmp;
				}
				log.debug("report_file_done:no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		//定期的去获取文件内容
		while(true){
			process();
			try {
				// Waits 60 × 5 × 1000 = 300000 ms, which is five minutes, between reloads. An
				// interrupt is printed and the loop continues.
				Thread.sleep(60*5*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static Map<String, String> getReturn_code_map() {
		return return_code_map;
	}
	
	private static Map<String, String> readFile(){
		
		LineNumberReader read = null;
		Map<String, String> map = new ConcurrentHashMap<String, String>();
		try {
			log.debug("read report code:" + report_file);
			File file = new File(report_file);
			if(file.exists()){
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while((line = read.readLine()) != null){
					// Fields are split on ';'. A line with fewer than two fields is skipped,
					// fields after the second are ignored, and a repeated code keeps its later
					// value.
					String[] codes = line.split(";");
					if(codes.length >= 2){
						map.put(codes[0], codes[1]);
					}
				}
			}
			log.info("report code size:" + map.size());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			 try {
		        if (read != null) {
		        	read.close();
		        }
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		}
		return map;
	}

}
