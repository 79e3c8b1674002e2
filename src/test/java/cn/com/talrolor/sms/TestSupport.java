package cn.com.talrolor.sms;

import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.ConnectException;
import java.net.Socket;

import redis.clients.jedis.Jedis;
import stubs.MongoStub;
import stubs.ReplyApiStub;

/**
 * Shared test set-up: the MongoDB and reply-API stand-ins on the test ports (once per JVM), and
 * reading what the gateway queued in Redis.
 */
public class TestSupport {

    private static boolean mongo;

    private static boolean replyApi;

    public static synchronized void startMongo() {
        if (!mongo) {
            MongoStub.start(Integer.parseInt(SystemMessage.getString("mongdb_port")));
            mongo = true;
        }
    }

    public static synchronized void startReplyApi() throws java.io.IOException {
        if (!replyApi) {
            ReplyApiStub.start(Integer.parseInt(SystemMessage.getString("http_reply_url").replaceAll(".*:(\\d+)/.*", "$1")));
            replyApi = true;
        }
    }

    /** Connects to the server on the port setting, waiting for it to listen. */
    public static Socket connect(String portKey) throws Exception {
        for (int i = 0;; i++) {
            try {
                Socket s = new Socket("127.0.0.1", SystemMessage.getInteger(portKey, 0));
                s.setSoTimeout(10000);
                return s;
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public static Jedis redis() {
        return new Jedis(SystemMessage.getString("redis_host"), Integer.parseInt(SystemMessage.getString("redis_port")));
    }

    /**
     * Waits up to 5 s for a JSON message on the Redis list topic whose field equals value, and
     * takes it off the list; null when none came.
     */
    public static JSONObject takeQueued(String topic, String field, String value) throws InterruptedException {
        try (Jedis jedis = redis()) {
            for (int i = 0; i < 50; i++) {
                for (String s : jedis.lrange(topic, 0, -1)) {
                    JSONObject json = JSON.parseObject(s);
                    if (value.equals(json.getString(field))) {
                        jedis.lrem(topic, 1, s);
                        return json;
                    }
                }
                Thread.sleep(100);
            }
        }
        return null;
    }
}
