package cn.com.talrolor.sms.handler;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;

import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

import stubs.ReplyApiStub;

/**
 * Replies fetched from the platform's reply API (its stand-in), each batch confirmed once sent.
 */
public class ReplyHandlerTest {

    @Test
    public void repliesFetchedForTheAccountAndConfirmed() throws Exception {
        TestSupport.startReplyApi();
        UserInfoHandler.getInstance().process();
        SpInfoHandler.getInstance().process();
        ReplyApiStub.add("901234", "test01", "13800000000", "1069000101", "a&b=c 回复");
        ReplyApiStub.add("901234", "other", "13800000001", "1069000102", "not ours");

        ReplyHandler h = new ReplyHandler("test01");
        JSONArray replys = h.getReplys("127.0.0.1");
        assertEquals(1, replys.size());
        assertEquals("a&b=c 回复", replys.getJSONObject(0).getString("content"));
        assertEquals("1069000101", replys.getJSONObject(0).getString("callmdn"));

        // unconfirmed, as when the link drops before every reply is sent: the batch comes again
        assertEquals(1, h.getReplys("127.0.0.1").size());
        h.confirmReplys();
        // confirmed: the batch is gone, the next poll is empty
        assertEquals(0, h.getReplys("127.0.0.1").size());
        assertEquals(0, ReplyApiStub.pending());
    }
}
