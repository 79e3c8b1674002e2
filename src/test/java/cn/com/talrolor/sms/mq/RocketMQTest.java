package cn.com.talrolor.sms.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;

import org.junit.Test;

/**
 * With mq_type=rocket a message goes through MQFactory to the RocketMQ broker (started by
 * stubs/rocketmq/start before Maven) and is read back from its topic with a pull consumer.
 */
public class RocketMQTest {

    static {
        System.setProperty("mq_type", "rocket");
    }

    @Test
    public void submitReachesTopic() throws Exception {
        SendToMQInterface mq = MQFactory.getInstance();
        assertTrue(mq instanceof SendToRocketMQHandler);

        String topic = "sms_test_" + System.currentTimeMillis();
        JSONObject json = new JSONObject();
        json.put("spCode", "901234");
        json.put("mdn", "13800000000");
        json.put("content", "验证码 1234");
        assertTrue("SEND_OK", mq.send(json.toJSONString(), topic, "sms"));

        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("sms_test");
        consumer.setNamesrvAddr(SystemMessage.getString("name_server"));
        consumer.start();
        try {
            MessageExt got = null;
            for (int i = 0; i < 50 && got == null; i++) {
                for (MessageQueue q : consumer.fetchSubscribeMessageQueues(topic)) {
                    PullResult r = consumer.pull(q, "*", 0, 32);
                    if (r.getMsgFoundList() != null) {
                        got = r.getMsgFoundList().get(0);
                    }
                }
                if (got == null) {
                    Thread.sleep(100);
                }
            }
            assertEquals("sms", got.getTags());
            assertEquals(json, JSON.parseObject(new String(got.getBody())));
        } finally {
            consumer.shutdown();
            ((SendToRocketMQHandler) mq).close();
        }
    }
}
