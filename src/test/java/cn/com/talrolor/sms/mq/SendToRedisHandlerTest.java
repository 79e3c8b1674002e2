/*
 * Checks the Redis-backed queue handler: that send pushes JSON onto the configured topic list or a
 * named one, how createJson fills in fields from the cached SP account, the international flag and
 * the message format, and the shape of the IDs from SequeuesHandler.
 */
package cn.com.talrolor.sms.mq;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;
import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.SequeuesHandler;
import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.handler.UserInfoHandler;
import cn.com.talrolor.sms.util.CountryCodeHandler;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class SendToRedisHandlerTest {

    @Test
    public void sendQueuesTheJsonOnTheTopicList() throws Exception {
        // The nanoTime suffix makes the sn unique, so takeQueued picks out this message and not
        // one left by an earlier run.
        String json = new JSONObject().fluentPut("sn", "redis-" + System.nanoTime()).toJSONString();
        // The one-argument send goes to the list named by the "topic" setting, and that is where
        // the message is looked for next.
        assertTrue(MQFactory.getInstance().send(json));
        JSONObject queued = TestSupport.takeQueued(SystemMessage.getString("topic"), "sn", JSONObject.parseObject(json).getString("sn"));
        assertNotNull(queued);

        // The four-argument form puts the message on the given topic, hy_1 here.
        assertTrue(MQFactory.getInstance().send(json, "hy_1", "tag", "key"));
        assertNotNull(TestSupport.takeQueued("hy_1", "sn", queued.getString("sn")));
    }

    @Test
    public void createJsonMarksInternationalNumbersAndFormats() throws Exception {
        // These handlers are run for their loading side effects, so that getSpByCode and the
        // country-code check have data to read.
        UserInfoHandler.getInstance().process();
        SpInfoHandler.getInstance().process();
        CountryCodeHandler.getInstance();
        UserInfo sp = SpInfoCache.getSpByCode("test01");
        SendToRedisHandler h = SendToRedisHandler.getInstance();

        // A number that starts with 00 and then a code other than 86 is marked inter "1". The
        // spCode 901234 and the password come from the cached account, not from the "test01"
        // argument.
        JSONObject inter = h.createJson(sp, "00441234567", "hi", "01", "sn1", "test01", "10690001", "127.0.0.1", "1", (byte) 8);
        assertEquals("1", inter.getString("inter"));
        assertEquals("", inter.getString("msgFmt"));
        assertEquals("901234", inter.getString("spCode"));
        assertEquals("secret", inter.getString("password"));

        // Here the 0086 prefix is the home code, so no inter key is set. The format byte 0xF6 is
        // signed -10, which shows up as msgFmt "-10", while format 8 above gave "".
        JSONObject home = h.createJson(sp, "008613800000000", "hi", "", "sn2", "test01", "10690001", "127.0.0.1", "1", (byte) 0xF6);
        assertNull(home.get("inter"));
        assertEquals("-10", home.getString("msgFmt"));
        // Each createJson call draws a fresh id, even for the same account.
        assertNotEquals(inter.getString("id"), home.getString("id"));
    }

    @Test
    public void nextIdIsEighteenCharsAndUnique() {
        String a = SequeuesHandler.nextId(), b = SequeuesHandler.nextId();
        assertEquals(18, a.length());
        assertNotEquals(a, b);
    }
}
