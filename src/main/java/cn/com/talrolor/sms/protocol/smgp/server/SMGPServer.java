package cn.com.talrolor.sms.protocol.smgp.server;

import cn.com.talrolor.sms.handler.ChannelAccessNumHandler;
import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.UserInfoHandler;
import cn.com.talrolor.sms.protocol.smgp.SMGPApi;
import cn.com.talrolor.sms.util.DbUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMGPServer extends Thread
{
    private static final Logger log = LoggerFactory.getLogger(SMGPServer.class);
    /**
     * Read once per instance from the "smgp_port" setting; a missing or non-numeric value makes
     * construction throw NumberFormatException.
     */
    private int port = Integer.valueOf(SystemMessage.getString("smgp_port"));
    private ServerSocket server;
    private static SMGPServer singleton = null;

    /**
     * The first call creates the server, which binds and starts accepting at once.
     */
    public static SMGPServer getSingleton()
    {
        if (singleton == null)
        {
            singleton = new SMGPServer();
        }
        return singleton;
    }

    public SMGPServer()
    {
        try
        {
            // Backlog of 1000 pending connections. start() runs only after the socket binds, so if
            // binding fails no accept thread runs and the caller gets the failure.
            server = new ServerSocket(port, 1000);
            start();
        }
        catch (IOException e)
        {
            throw new IllegalStateException("cannot listen on " + port, e);
        }
    }

    public void stopServer()
    {
        interrupt();
        // accept() does not see the interrupt; closing the socket ends it and the loop.
        try
        {
            server.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void run()
    {
        // 加载登录用户
        UserInfoHandler.getInstance().process();
        // 加载sp配置的String
        SpInfoHandler.getInstance().process();
        // 加载通道接入码配置
        ChannelAccessNumHandler.getInstance().process();
        // 开启短信服务
        log.info("start server:" + port);
        // Each accepted socket gets its own SMGPListener thread, so this loop only accepts. An
        // accept error is printed and the loop keeps going.
        while (!server.isClosed())
        {
            try
            {
                Socket sock = server.accept();
                log.info("accept Socket:" + sock);
                SMGPApi mtApi = new SMGPApi(sock);
                new Thread(new SMGPListener(mtApi)).start();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void main(String args[])
    {
        // Alone (not under Main), the MariaDB pool must be set up here for reports and replies
        if (!"1".equals(SystemMessage.getString("userMongoFlag")))
        {
            DbUtil.configure();
        }
        getSingleton();
    }
}
