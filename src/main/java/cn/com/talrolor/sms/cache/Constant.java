package cn.com.talrolor.sms.cache;

import cn.com.talrolor.sms.util.SystemMessage;

/**
 * Every field is read once from SystemMessage when this class is first loaded, so later
 * configuration changes are not seen. The fields are public, static and not final, so any code can
 * reassign them at runtime, and every reader sees the new value.
 */
public class Constant {
    
    /**
     * mq类型
     */
    public static String mq_type = SystemMessage.getString("mq_type");
    
    /**
     * CMPP协议回执文件备份目录
     */
    public static String cmpp_report_backup_path = SystemMessage.getString("cmpp_report_backup_path");
    
    /**
     * CMPP协议回执响应文件备份目录
     */
    public static String cmpp_report_resp_backup_path = SystemMessage.getString("cmpp_report_resp_backup_path");
    
    /**
     * 推送回执类型
     */
    public static String push_sum_flag = SystemMessage.getString("push_sum_flag", "0");
    
    /**
     * 回执推送天数
     */
    public static Integer push_report_days = SystemMessage.getInteger("push_report_days", 7);
    
    /**
     * Whether or not the idle object evictor validates idle objects.
     */
    public static boolean testWhileIdle = SystemMessage.getBoolean("testWhileIdle", true);

    /**
     * The number of milliseconds to sleep between runs of the idle object evictor thread. When
     * non-positive, no idle object evictor thread will be run.
     */
    public static Integer timeBetweenEvictionRunsMillis = SystemMessage.getInteger("timeBetweenEvictionRunsMillis", 30 * 1000);

    /**
     * The minimum amount of time an object may sit idle in the pool before it is eligable for
     * eviction by the idle object evictor (if any).
     */
    public static Integer minEvictableIdleTimeMillis = SystemMessage.getInteger("minEvictableIdleTimeMillis", 2 * 60 * 1000);

    /**
     * The number of objects to examine during each run of the idle object evictor thread (if any).
     */
    public static Integer numTestsPerEvictionRun = SystemMessage.getInteger("numTestsPerEvictionRun", -1);
    
    /**
     * 回执限制
     */
    public static Integer report_limit = SystemMessage.getInteger("report_limit", 2000);
    
    /**
     * 特定SP
     */
    public static String special_sp = SystemMessage.getString("special_sp", "");
    
    /**
     * 连接限制
     */
    public static Integer con_limit = SystemMessage.getInteger("con_limit", 100);

}
