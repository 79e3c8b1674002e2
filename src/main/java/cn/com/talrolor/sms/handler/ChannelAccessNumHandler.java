/*
 * Keeps three comma-separated lists of access numbers in static arrays, which a background thread
 * reloads from a file in the sync directory. getInstance starts that thread once, and each minute
 * the thread calls process. process rereads the data file when the companion .done file is newer
 * than the last one seen, or on every pass when no .done file exists. Line one fills unicom, line
 * two mobile and line three telecom, and other code reads them through the static getters.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelAccessNumHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(ChannelAccessNumHandler.class);

    private static String[] unicom = null;

    private static String[] mobile = null;

    private static String[] telecom = null;

    // 实例
    private static ChannelAccessNumHandler instance = null;
    // 文件路径
    private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "channel_access_num" + File.separator;
    // 内容文件文件名
    private static String file_name = file_path + "access_num";
    // 内容修改.done文件
    private static String file_done = file_path + "access_num.done";
    // 目录文件上一次修改时间
    private static long lastmodify = 0;

    /**
     * Synchronized so that concurrent first callers create and start only one thread. The arrays
     * stay null until the first reload, which comes about a minute after this call because run
     * sleeps before its first pass.
     */
    public synchronized static ChannelAccessNumHandler getInstance() {
        if (instance == null) {
            instance = new ChannelAccessNumHandler();
            instance.start();
        }
        return instance;
    }

    public void process() {
        try {
            File done_file = new File(file_done);
            if (done_file.exists()) {
                long done_lastmodify = done_file.lastModified();
                if (done_lastmodify > lastmodify) {
                    log.debug("sp_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
                    readFile();
                    // The timestamp is stored only after readFile returns, and readFile rethrows
                    // its errors, so a failed read is retried on the next pass.
                    lastmodify = done_lastmodify;
                }
            } else {
                readFile();
                log.debug("sp_file_done no exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // 程序暂停产生间隔
        for (;;) {
            try {
                // An interrupt is printed and ignored, so the loop never exits.
                Thread.sleep(60 * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            process();
        }
    }

    private static void readFile() throws Exception {
        LineNumberReader read = null;
        try {
            log.info("read file:" + file_name);
            File file = new File(file_name);
            // If the data file is missing, nothing changes. A file with fewer than three lines
            // leaves the remaining arrays at their previous values, and lines after the third are
            // read but not used.
            if (file.exists()) {
                read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));

                String line = null;
                int i = 1;
                while ((line = read.readLine()) != null) {
                    if (i == 1) {
                        unicom = line.split(",");
                    }
                    if (i == 2) {
                        mobile = line.split(",");
                    }
                    if (i == 3) {
                        telecom = line.split(",");
                    }
                    i++;
                }
                log.info("sp info size:" + i);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            try {
                if (read != null) {
                    read.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String[] getUnicom() {
        return unicom;
    }

    public static void setUnicom(String[] unicom) {
        ChannelAccessNumHandler.unicom = unicom;
    }

    public static String[] getMobile() {
        return mobile;
    }

    public static void setMobile(String[] mobile) {
        ChannelAccessNumHandler.mobile = mobile;
    }

    public static String[] getTelecom() {
        return telecom;
    }

    public static void setTelecom(String[] telecom) {
        ChannelAccessNumHandler.telecom = telecom;
    }
}
