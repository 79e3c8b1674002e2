/*
 * Keeps a map from dialling-code prefixes to country names, loaded from a "country" file under
 * sync_file_path and reloaded in the background. getInstance creates the single instance, starts
 * its thread and then calls process on the caller's thread, so the map is filled before it
 * returns; run then calls process every minute. process rereads the file when the "country.done"
 * marker's modification time has grown, or on every pass while no marker exists. getMdnCountry
 * reads the current map without going through getInstance.
 */
package cn.com.talrolor.sms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountryCodeHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(CountryCodeHandler.class);

    /**
     * Replaced whole by process; a published map is never modified afterwards, and readers use
     * whichever reference is current.
     */
    private static volatile Map<String, String> countryMap = new ConcurrentHashMap<String, String>();

    private static CountryCodeHandler instance = null;

    private static String file_path = SystemMessage.getString("sync_file_path")
            + File.separator + "CountryCode" + File.separator;
    private static String country_file = file_path + "country";
    private static String country_file_done = file_path + "country.done";

    /**
     * Marker modification time at the last reload; 0 means none yet, so the first marker seen
     * always triggers a read.
     */
    private static long lastmodify = 0;

    public static synchronized CountryCodeHandler getInstance() {
        if (instance == null) {
            instance = new CountryCodeHandler();
            instance.start();
            instance.process();
        }
        return instance;
    }

    private CountryCodeHandler() {

    }

    public void process() {
        try {
    
            File done_file = new File(country_file_done);
            if (done_file.exists()) {
                long done_lastmodify = done_file.lastModified();
                //如果done文件修改了，则重新读文件
                if (done_lastmodify > lastmodify) {
                    countryMap = readFile();
                    lastmodify = done_lastmodify;
                }
            } else {
                // Without a marker the data file is reread on every pass.
                countryMap = readFile();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Sleeps first, since getInstance has already done the initial load.
                Thread.sleep(1 * 60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 处理
            this.process();
        }
    }

    /**
     * 功能描述 :读取文件到内存
     */
    private static Map<String, String> readFile() {
        LineNumberReader read = null;
        // A missing file gives an empty map, and an exception mid-read gives the entries read so
        // far; either one replaces the current map.
        Map<String, String> map = new HashMap<String, String>();
        try {
            log.debug("read country price:" + country_file);
    
            File file = new File(country_file);
            if (file.exists()) {
                read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
                String line = null;
                int total = 0;
                while ((line = read.readLine()) != null) {
                    total++;
                    // Each line must be "code,country". A line without a comma is skipped.
                    String[] record = line.split(",");
                    if (record.length < 2) {
                        continue;
                    }
                    String code = record[0];
                    String country = record[1];
    
                    // A repeated code keeps the country from its last line; fields after the
                    // second are ignored.
                    map.put(code, country);

                }
                log.debug("country price:" + total);
    
            } else {
                log.debug("country price not exist");
            }
    
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (read != null)
                    read.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public Map<String, String> getCountryMap() {
        return countryMap;
    }

    /**
     * 根据mdn返回国家
     * @param mdn
     * @return
     */
    public static String getMdnCountry(String mdn) {
        // Returns the longest matching prefix, so of the codes "1" and "1242" a number starting
        // 1242 gets the second.
        String found = null;
        // Returned when no code is a prefix of mdn, including when the map is empty or getInstance
        // has not run; mdn must not be null once the map has entries.
        String country = "未知";
        if (countryMap != null) {  
            Iterator<String> it = countryMap.keySet().iterator();
            while (it.hasNext()) {
                String code = it.next();
                if (mdn.startsWith(code) && (found == null || code.length() > found.length())) {
                    found = code;
                    country = countryMap.get(code);
                }
            }
        }

        return country;
    }
}
