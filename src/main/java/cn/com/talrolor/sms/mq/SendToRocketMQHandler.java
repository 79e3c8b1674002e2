/*
 * Sends JSON messages through one RocketMQ producer, created and started when the class loads, in
 * group "send_submit", with name server and instance name from configuration. The one-, two- and
 * three-argument sends wait for the broker. They return true only for SEND_OK, taking a missing
 * topic or tag from the "topic" and "tag" settings. The four-argument send and send2 hand the
 * message off asynchronously with a key. sendAsync sends one-way with no result. close shuts the
 * shared producer down.
 */
package cn.com.talrolor.sms.mq;

import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过RocketMQ发送消息
 */
public class SendToRocketMQHandler implements SendToMQInterface {
    private static final Logger log = LoggerFactory.getLogger(SendToRocketMQHandler.class);
    
    /**
     * Every send on the singleton goes through this producer. If start throws, the error is only
     * printed and the instance is still created; any exception a later send raises is caught and
     * turned into false.
     */
    private DefaultMQProducer producer;
    
    private static SendToRocketMQHandler instance = new SendToRocketMQHandler();
    
    public static SendToRocketMQHandler getInstance() {
        return instance;
    }
    
    private SendToRocketMQHandler() {
        initConnect();
        log.info("SenderToMQ start succ");
    }
    
    private void initConnect(){
        try {
            
            producer = new DefaultMQProducer("send_submit");
            producer.setNamesrvAddr(SystemMessage.getString("name_server"));
            producer.setInstanceName(SystemMessage.getString("producer_Instance"));
            // Heartbeat every 60000 ms; the largest message is 1024 * 2048 = 2,097,152 bytes; a
            // synchronous send waits up to 10000 ms.
            producer.setHeartbeatBrokerInterval(60000);
            producer.setMaxMessageSize(1024 * 2048);
            producer.setSendMsgTimeout(10000);
            producer.start();
            
            log.info("initConnect succ");
        } catch (MQClientException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean send(String json){
        // Both topic and tag come from configuration here.
        String tag = SystemMessage.getString("tag");
        String topic = SystemMessage.getString("topic");
        return send(json,topic,tag);
    }
    
    @Override
    public boolean send(String json,String tag){
        String topic = SystemMessage.getString("topic");
        return send(json,topic,tag);
    }
    
    @Override
    public boolean send(String json,String topic,String tag){
        try {
            long begin = System.currentTimeMillis();
            
            //创建消息对象，指定主题Topic、Tag和消息体
            Message msg = new Message(topic, tag, json.getBytes("UTF-8"));
            //发送消息，并得到消息的发送结果
            SendResult sr = producer.send(msg);
            // The status name is compared as text; any other status, such as a flush or slave
            // timeout, yields false.
            String result = sr.getSendStatus().toString();
            long duration = System.currentTimeMillis() - begin;
            log.info(json + ",res:"+result+",d:"+duration);
            
            if("SEND_OK".equals(result)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.warn("Exception:" + e);
            log.warn("json not send:" + json);
        }
        
        return false;
    }
    
    @Override
    public boolean send(String json, String topic, String tag, String key) {
        long begin = System.currentTimeMillis();
        // send2 is asynchronous: flag is false only when the hand-off itself fails, and duration
        // covers only the hand-off, not the broker reply.
        boolean flag = send2(json, topic, tag, key);
        long duration = System.currentTimeMillis() - begin;
        log.info("topic:"+ topic + ","+ json + ",d:"+ duration+",flag:"+flag);
        return flag;
    }

    /**
     * Failures are logged with the full JSON under json_not_send, either from the catch, which
     * returns false, or later from the callback on a client thread. The body is UTF-8, as in the
     * other sends.
     */
    public boolean send2(String json, String topic, String tag, String key){
        try {
            // The key argument becomes the message key, and the body is encoded as UTF-8.
            Message msg = new Message(topic, tag, key,json.getBytes("UTF-8"));
            
            // Final copies let the anonymous callback read these values after this method has
            // returned.
            final String json_msg = json;
            final String taskId = key;
            final String sendTopic = topic;
            
            // Captured so onSuccess logs the time up to the broker's reply, not just the hand-off.
            final long begin = System.currentTimeMillis();
            
            producer.send(msg, new SendCallback() {
                public void onSuccess(SendResult sendResult) {
                    long duration = System.currentTimeMillis() - begin;
                    log.info(sendTopic+","+taskId+"("+duration+"ms)");
                }
                public void onException(Throwable e) {
                    log.info(sendTopic+","+taskId+","+false);
                    log.warn("Exception:" + e.getMessage(), e);
                    log.error("json_not_send:" + json_msg);
                }
            });
        } catch (Exception e) {
            log.warn("Exception:" + e.getMessage(), e);
            log.error("json_not_send:" + json);
            return false;
        }

        // True only means the message was given to the client.
        return true;
    }

    /**
     * send one-way, without waiting for a result
     */
    public boolean sendAsync(String json, String topic, String tag, String key){
        try {
            Message msg = new Message(topic, tag, key,json.getBytes("UTF-8"));
                // One-way sending gives no delivery result, so true means only that no exception
                // was raised; failures are logged without the exception itself.
                producer.sendOneway(msg);
            return true;
        } catch (Exception e) {
            log.error("json not send:" + json);
        }
        return false;
    }
    
    public void close(){
        // Stops the producer shared by every send on this singleton.
        producer.shutdown();
    }
}
