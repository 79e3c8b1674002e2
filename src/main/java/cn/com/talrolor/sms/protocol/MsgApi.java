package cn.com.talrolor.sms.protocol;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.io.IOException;

/**
 * 操作接口，网关连接对象应实现此接口。
 *
 */
public interface MsgApi {

    /***
     * 获取一个消息
     * @return 当接收到消息时返回，否则继续等待
     * @throws java.io.IOException 当异常时抛出
     */
    public BaseMessage receiveMsg() throws IOException;

    /**
     * 通信设备是否联通
     * @return 如果联通，返回true,否则返回false.
     */
    public boolean isConnected();

    /***
     * 关闭与中国移动网关的连接。
     */
    public void close();

    /**
     * 发送消息到中国移动网关
     * @param sendMessage 消息.
     * @return 发送成功返回true
     */
    public boolean sendMsg(BaseMessage sendMessage) throws IOException;

    /**
     * 发送报告消息到队列
     * @param report 报告消息
     * @return 发送成功返回true
     */
    public boolean sendReport(DBObject report) throws IOException;

    /**
     * 回复所感兴趣的消息
     * @param jsonObject 回复的消息
     * @throws IOException 当异常时抛出
     */
    public void sendReply(JSONObject jsonObject) throws IOException;
}
