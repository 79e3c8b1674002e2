/*
 * Appends text records to a file that is replaced whenever the formatted current time changes;
 * with the default "yyyyMMddHHmm" pattern each minute gets its own file, named directory, prefix,
 * time text, suffix. Each writeRecord is synchronized and runs init, which opens, rolls over or
 * recreates the file, then a process overload that writes one line and flushes it. The writer
 * belongs to this object and is closed when init moves to another file.
 */
package cn.com.talrolor.sms.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileIntervalWriter {

    private static final Logger log = LoggerFactory.getLogger(FileIntervalWriter.class);
    
    private String destDir = null;
    
    /**
     * Sets the rollover interval: the file changes whenever this pattern's output changes.
     */
    private FastDateFormat DATE_FORMAT = null;
    
    private BufferedWriter writer;
    /**
     * Time text of the open file; null makes init open a file on the next record.
     */
    private String datePostfix;
    private File file = null;
    private String prefix = "";
    private String suffix = "";
    
    /**
     * Uses user.home/fail_file, creating it if missing, with "tmp_" and ".txt" around the time
     * text.
     */
    public FileIntervalWriter(){
        DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");
        destDir = System.getProperty("user.home")
                + File.separator + "fail_file";// 默认放在用户目录下
        File path = new File(destDir);
        if (!path.exists()) {
            path.mkdirs();
        }
        prefix = "tmp_";
        suffix =".txt";
    }
    /**
     * The directory is not created here; init creates it when the first file is opened.
     */
    public FileIntervalWriter(String dir,String prefix,String suffix,String  format){
        DATE_FORMAT = FastDateFormat.getInstance(format);
        destDir = dir;
        this.prefix = prefix;
        this.suffix =suffix;
    }
    
    public FileIntervalWriter(String dir,String prefix){
        
        DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");
        destDir = dir;
        this.prefix = prefix;
        
        try {
            InetAddress addr = InetAddress.getLocalHost();
            // If the host lookup fails the suffix stays empty, so names then end with the time
            // text.
            this.suffix = "_" + addr.getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * init runs even for a null record, so a file may be created with nothing written to it.
     */
    public synchronized void writeRecord(String s) {
        init();
        process(s);
    }
    public synchronized void writeRecord(Map<String,String> map){
        init();
        process(map);
    }
    private void init() {
        Date date = new Date();
        String datefix = DATE_FORMAT.format(date);
        // 判断是否时间变了
        if (file == null || datePostfix == null || writer == null
                || !datefix.equals(datePostfix)) {
            close();
            // 初始文件
            datePostfix = datefix;

            String filename = destDir + File.separator + prefix
                    + datefix + suffix;
            file = new File(filename);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Append mode, so reopening an existing name in the same interval continues that
                // file.
                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(file, true), "UTF-8"));
                
            } catch (IOException e) {
                log.error("New File Error : " + filename);
                e.printStackTrace();
                // Forgets the date, so the next record tries to open the file again.
                datePostfix = null;
                return;
            }
        } else {
            // 检查文件是否被删除了
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                close();
                try {
                    String filename = destDir + File.separator + prefix
                            + datefix + suffix;
                    file = new File(filename);
                    writer = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(file, true), "UTF-8"));
                    log.debug("New File " + filename);
                } catch (IOException e) {
                    log.error("New File Error : " + destDir + File.separator
                            + prefix + datefix + suffix);
                    e.printStackTrace();
                    return;
                }
            }
        }

    }
    
    private void process(Map<String,String> map){
        StringBuffer buffer = new StringBuffer();
        if(map!=null){
            Iterator<String> it = map.keySet().iterator();
            int n=0;
            while(it.hasNext()){
                String key = it.next();
                String value = map.get(key);
                // Keys are upper-cased and pairs tab-separated in map iteration order; a map
                // iterating a=1 then b=null gives "A=1\tB=" plus a newline.
                value = value==null?"":value;
                if(n>0){
                    buffer.append("\t");
                }
                buffer.append(key.toUpperCase()).append("=").append(value);
                n++;
            }
            buffer.append("\n");
            try {
                writer.write(buffer.toString());
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void process(String s) {
        StringBuffer buffer = new StringBuffer();
        if (s != null) {
            buffer.append(s);
            buffer.append("\n");
            
            try {
                writer.write(buffer.toString());
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void close() {
        try {
            if (writer != null) {
                writer.close();
            }
            log.debug("writer is closed.");
        } catch (Exception e) {
            log.warn("Failed to closed writer", e);
        }
    }
    public String getDestDir() {
        return destDir;
    }
    /**
     * A new directory, prefix or suffix takes effect only when init next opens a file.
     */
    public void setDestDir(String destDir) {
        this.destDir = destDir;
        File path = new File(destDir);
        if (!path.exists()) {
            path.mkdirs();
        }
    }
    public String getPrefix() {
        return prefix;
    }
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    public String getSuffix() {
        return suffix;
    }
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
    
}
