/*
 * Send contract shared by the Redis and RocketMQ senders; each overload reports whether the
 * message was handed off.
 */
package cn.com.talrolor.sms.mq;

public interface SendToMQInterface {

	public boolean send(String json, String topic, String tag);
	
	public boolean send(String json, String tag);
	
	public boolean send(String json);
	
	public boolean send(String json, String topic, String tag, String key);
}
