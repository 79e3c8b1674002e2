/*
 * Starts the whole gateway through Main with the RocketMQ back end selected, submits one message
 * as a CMPP SP and then polls the broker topic hy_1 with a pull consumer until that message turns
 * up. The consumer keeps a read offset per queue across passes, so each pass reads only what is
 * new. Once the message is found, its tag and JSON body are checked, and a send through a closed
 * handler must report false.
 */
package cn.com.talrolor.sms.mq;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;
import cn.com.talrolor.sms.main.Main;
import cn.com.talrolor.sms.protocol.cmpp.CmppClient;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * With mq_type=rocket a submit to the gateway goes to the RocketMQ broker (started by
 * stubs/rocketmq/start before Maven) and is read back from its topic with a pull consumer.
 */
public class RocketMQTest {

    static {
        // Set in the static initializer, so the property is already in place when the test later
        // calls Main.main and MQFactory.
        System.setProperty("mq_type", "rocket");
    }

    @Test
    public void submitReachesTheBrokerTopic() throws Exception {
        TestSupport.startMongo();
        Main.main(new String[0]);
        // Shows that Main picked the RocketMQ handler from the property rather than the default
        // one.
        assertTrue(MQFactory.getInstance() instanceof SendToRocketMQHandler);

        // The pull consumer needs the same name server as the gateway, which is why the address is
        // taken from the shared SystemMessage configuration.
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("sms_test");
        consumer.setNamesrvAddr(SystemMessage.getString("name_server"));
        consumer.start();
        // Holds the next offset to read for each queue of the topic and lives across all polling
        // passes.
        Map<MessageQueue, Long> from = new HashMap<MessageQueue, Long>();
        try {
            // "139" plus the clock in milliseconds modulo 10^8; for example, a clock ending in
            // 12345678 gives 13912345678, which ties the message found to this run.
            String mdn = "139" + System.currentTimeMillis() % 100000000;
            TestSupport.connect("cmpp_port").close();
            try (CmppClient sp = new CmppClient(SystemMessage.getInteger("cmpp_port", 0), 0x20, null)) {
                assertEquals(0, sp.login("test01", "secret"));
                sp.submit(mdn, 15, 0, "rocket".getBytes("gbk"));
            }
            // Runs up to 100 passes with a 100 ms sleep in the update step, so about 10 s in all;
            // the sleep also runs after a continue.
            for (int i = 0; i < 100; i++, Thread.sleep(100)) {
                Set<MessageQueue> queues;
                try {
                    // Throws until the topic exists, so the first passes may only wait.
                    queues = consumer.fetchSubscribeMessageQueues("hy_1");
                } catch (MQClientException e) { // the first send creates the topic
                    continue;
                }
                for (MessageQueue q : queues) {
                    // The first time a queue is seen, reading starts at its smallest kept offset,
                    // so a message written before the topic was listed is not missed.
                    from.putIfAbsent(q, consumer.minOffset(q));
                    PullResult r = consumer.pull(q, "*", from.get(q), 32);
                    // Moves the offset past what was just pulled, so the next pass never re-reads
                    // the same messages.
                    from.put(q, r.getNextBeginOffset());
                    // getMsgFoundList is null when a pull finds nothing, so an empty list stands
                    // in for it.
                    for (MessageExt m : r.getMsgFoundList() == null ? new java.util.ArrayList<MessageExt>() : r.getMsgFoundList()) {
                        JSONObject json = JSON.parseObject(new String(m.getBody(), "utf-8"));
                        if (mdn.equals(json.getString("mdn"))) {
                            assertEquals("cmpp", m.getTags());
                            assertEquals("rocket", json.getString("content"));
                            // a hand-off that fails at once is reported as not sent
                            SendToRocketMQHandler.getInstance().close();
                            assertFalse(MQFactory.getInstance().send("{}", "hy_1", "cmpp", mdn));
                            return;
                        }
                    }
                }
            }
            fail("submit not on topic hy_1");
        } finally {
            // Runs on success, failure and the early return alike, so the consumer is always shut
            // down.
            consumer.shutdown();
        }
    }
}
