/*
 * Pushes JSON messages onto a Redis list through JedisUtil.lpush, using either the topic argument
 * or the configured "topic" setting as the list name. The tag and key arguments are ignored. Every
 * send returns true once the push returns and false after logging any exception. createJson
 * assembles the outbound submit record from the user info and message fields. It adds a generated
 * id, a timestamp, an international flag and a normalized msgFmt.
 */
package cn.com.talrolor.sms.mq;

import cn.com.talrolor.sms.handler.SequeuesHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.util.CountryCodeHandler;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过Redis队列发送消息
 */
public class SendToRedisHandler implements SendToMQInterface {
    private static final Logger logger = LoggerFactory.getLogger(SendToRedisHandler.class);
    private static SendToRedisHandler instance = new SendToRedisHandler();
    /**
     * FastDateFormat is thread-safe, so this one instance serves all callers; the pattern gives 14
     * digits.
     */
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
    
    public static SendToRedisHandler getInstance() {
        return instance;
    }
    
    private SendToRedisHandler() {
        logger.info("SenderToMQ start succ");
    }
    
    @Override
    public boolean send(String json) {
        try {
            
            String topic = SystemMessage.getString("topic");
            // The returned count is only logged.
            long len = JedisUtil.lpush(0,topic,new String[] { json});
            logger.info("len:" + len +",topic:"+topic+"," + json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(json + "_" + e.getMessage(), e);
        }
        return false;
    }
    
    @Override
    public boolean send(String json,String topic,String tag) {
        try {
            
            long len = JedisUtil.lpush(0,topic,new String[] { json});
            logger.info("len:" + len +",topic:"+topic+"," + json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(json + "_" + e.getMessage(), e);
        }
        return false;
    }
    
    @Override
    public boolean send(String json,String tag) {
        try {
            
            String topic = SystemMessage.getString("topic");
            long len = JedisUtil.lpush(0,topic,new String[] { json});
            logger.info("len:" + len +",topic:"+topic+"," + json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(json + "_" + e.getMessage(), e);
        }
        return false;
    }
    
    @Override
	public boolean send(String json, String topic, String tag, String key) {
        try {
            long begin = System.currentTimeMillis();
            long len = JedisUtil.lpush(0,topic,new String[] { json});
            long duration = System.currentTimeMillis() - begin;
            logger.info("topic:"+ topic + ","+ json + ",d:"+ duration+",len:"+len);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(json + "_" + e.getMessage(), e);
        }
        return false;
	}
	
	/**
	 * sp must be non-null, since its getters are called unconditionally.
	 */
	public JSONObject createJson(UserInfo sp,String mdn,String content,String extendNo,String sn,String clientId,String unicom_num,String ip,String type, byte msgFmt) throws Exception {
		JSONObject object = new JSONObject();
		
		String spCode = sp.getSpCode();
		String loginName = sp.getUser_name();
		String password = sp.getPassword();
		String userId = sp.getUser_id();
		String spId = sp.getSpId();
		
		object.put("spCode",spCode);
		object.put("loginName",loginName);
		object.put("password",password);
		object.put("mdn",mdn);
		
		// Only numbers starting with "00" but not "0086" are looked up, and inter=1 is added only
		// when a non-empty country comes back; other numbers get no "inter" field.
		if(mdn != null && mdn.startsWith("00") && !mdn.startsWith("0086")){
            String country = CountryCodeHandler.getMdnCountry(mdn);
            if(country != null && !"".equals(country)) {
                //国际地区
                object.put("inter","1");
            }
        }
		
		// A new id is drawn on every call, so building JSON twice for the same message gives two
		// ids.
		String id = SequeuesHandler.nextId();
		object.put("id",id);
		object.put("content",content);
		object.put("extendNo",extendNo);
		object.put("sn",sn);
		object.put("userId",userId);
		object.put("spId",spId);
		object.put("accessNo",unicom_num);
		object.put("ip",ip);
		object.put("type",type);
        object.put("t", fdf.format(new Date()));
		
		// (byte)0xF6 is -10 as a signed byte, so it is stored as "-10"; 0 becomes "0", and any
		// other value, such as 8, becomes "".
		if(msgFmt == (byte)0xF6) {
			object.put("msgFmt",String.valueOf(msgFmt));
		} else if(msgFmt == 0) {
			object.put("msgFmt",String.valueOf(msgFmt));
		} else {
			object.put("msgFmt","");
		}
		return object;
	}
}
