/*
 * Watches the ReportPushThread registered for spId in ReportPushThread.reportThreads and replaces
 * it when it is missing or no longer alive. Every 10 s, run calls needRestart; if true,
 * restartLogicThread builds a new thread. The new thread gets the old thread's connection list
 * when it is non-empty, or else the connection given at construction. The old thread is
 * interrupted, and the new one is started and registered. Monitoring ends after close() or an
 * interrupt during the sleep.
 */
package cn.com.talrolor.sms.netty.Thread;

import cn.com.talrolor.sms.handler.ChannelConnHandler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDaemonMonitor extends Thread {
	private static final Logger log = LoggerFactory.getLogger(ReportDaemonMonitor.class);
	private volatile boolean running = true;  // 标示是否运行
    private int restartCount = 0;              // 逻辑线程重启次数
    private String spId;
    private String reportType;
    private String ip;
    private int version = 0x20;
    private ChannelConnHandler connHandler;
   
    public ReportDaemonMonitor(String spId,String reportType,int version,String ip,ChannelConnHandler connHandler) {
    	this.spId = spId;
    	this.reportType = reportType;
    	this.version = version;
    	this.ip = ip;
    	this.connHandler = connHandler;
    }
    
    public void run() {
        log.info(spId+",start ReportDaemonMonitor");
        while (running) {
        	// Sleeps before checking, so the first check comes 10 s after start; an interrupt here
        	// ends the monitor.
        	try{
        	    Thread.sleep(10000);
        	}  catch (InterruptedException e) {
        	    break;
        	}
            try{
                // running is checked again after the sleep, so a close() during the wait skips the
                // restart.
                if(running && needRestart()) {
			        restartLogicThread();// 判断是否要重启周期间隔逻辑线程
    		    }
            } catch (Exception e) {
                // A failed check is logged and the loop keeps going.
                log.error(spId+",ReportDaemonMonitor is over");  
            }
        }
        log.info(spId+",ReportDaemonMonitor is over");  
    }
    
    private synchronized void restartLogicThread() {
        // 防止多线程同时修改引用出现线程安全问题
        restartCount++;
        log.info(spId +"，第 " + restartCount + " 次重启逻辑线程");
        startLogicThread();// 启动新的周期间隔逻辑线程
    }
    
    private void startLogicThread() {
    	ReportPushThread reportPushThread = ReportPushThread.reportThreads.get(spId);
        // Built from this monitor's reportType, version and ip, not from the old thread's.
        ReportPushThread report = new ReportPushThread(spId,"2",reportType,version,ip);
		report.setName("Thread-report-"+spId);
        // 沿用旧线程的连接，没有则使用当前连接
        if (reportPushThread != null) {
        	List<ChannelConnHandler> list =  reportPushThread.getConn_list();
        	if (list != null && list.size() > 0) {
        		report.setConn_list(list);
        	} else {
        		report.addConn(connHandler);
        	}
            // Interrupted only after its connection list has been handed to the new thread.
            reportPushThread.interrupt();// 停止当前周期间隔逻辑线程
        } else {
        		report.addConn(connHandler);
        }
	    report.start();// 启动新的周期间隔逻辑线程
		// Registered after start, replacing the old entry for spId.
		ReportPushThread.reportThreads.put(spId, report);
		log.info(spId+",start report Thread:"+ip);
    }
    
    private boolean needRestart() {
    	ReportPushThread reportPushThread = ReportPushThread.reportThreads.get(spId);
    	if(reportPushThread!=null) {
    		log.debug(spId+",reportPushThread isAlive:"+reportPushThread.isAlive()+",stat:"+reportPushThread.getState());
    	}
    	// True when nothing is registered, or when the registered thread isn't alive, which covers
    	// a thread never started as well as one that has finished.
    	return (reportPushThread == null 
    			|| !reportPushThread.isAlive() 
    			|| reportPushThread.getState() == Thread.State.TERMINATED) ;
    }
    
    /**
     * 关闭检测线程
     */
    public void close() {
        // Takes effect at the next loop check, up to 10 s later unless the thread is interrupted.
        this.running = false;// 停止监控线程
    }
}
