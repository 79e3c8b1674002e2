/*
 * Picks the sender: RocketMQ when Constant.mq_type is exactly "rocket", Redis for any other value;
 * if the lookup throws, for example on a null mq_type, it returns null.
 */
package cn.com.talrolor.sms.mq;

import cn.com.talrolor.sms.cache.Constant;

public class MQFactory {
    
    public static SendToMQInterface getInstance() {
        try {
            String mq_type = Constant.mq_type;
            if(!mq_type.isEmpty() && "rocket".equals(mq_type)) {
                return SendToRocketMQHandler.getInstance();
            }else{
                return SendToRedisHandler.getInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

}
