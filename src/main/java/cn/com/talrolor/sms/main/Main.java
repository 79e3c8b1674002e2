/*
 * Starts the gateway in a fixed order: the storage backend, then the named handlers and
 * country-code lookup, then the message-queue sender, and last the SMGP, SGIP, SMPP and CMPP
 * server singletons.
 */
package cn.com.talrolor.sms.main;

import cn.com.talrolor.sms.handler.CloseConnetcHandler;
import cn.com.talrolor.sms.handler.MongoDBHandler;
import cn.com.talrolor.sms.handler.ReportReturnCodeHandler;
import cn.com.talrolor.sms.handler.SystemInfoHandler;
import cn.com.talrolor.sms.mq.MQFactory;
import cn.com.talrolor.sms.protocol.cmpp.server.CMPPServer2;
import cn.com.talrolor.sms.protocol.sgip.server.SGIPServer;
import cn.com.talrolor.sms.protocol.smgp.server.SMGPServer;
import cn.com.talrolor.sms.protocol.smpp.server.SMPPServer;
import cn.com.talrolor.sms.util.CountryCodeHandler;
import cn.com.talrolor.sms.util.DbUtil;
import cn.com.talrolor.sms.util.SystemMessage;

public class Main {
    /**
     * Read once when the class loads; only "1" selects MongoDB, and any other value, including a
     * missing one, uses DbUtil.
     */
    private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
    public static void main(String[] args){
        if("1".equals(userMongoFlag)){
            MongoDBHandler.getInstance();
        }else{
            DbUtil.configure(); 
        }
        
        new ReportReturnCodeHandler();

        SystemInfoHandler.getInstance();
        CloseConnetcHandler.getInstance();
        CountryCodeHandler.getInstance();
        
        // The result is discarded; the call only makes the chosen sender singleton initialize
        // before the servers start.
        MQFactory.getInstance();
        
        /**
         * 启动相关协议服务
         */
        SMGPServer.getSingleton();
        SGIPServer.getSingleton();
        SMPPServer.getSingleton();
        CMPPServer2.getSingleton();
    }
}
