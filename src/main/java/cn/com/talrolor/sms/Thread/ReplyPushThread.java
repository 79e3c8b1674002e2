/*
 * Runs a loop for one connection. Every two seconds, while the link is up, it takes a Redis lock
 * for the sp and fetches pending replies for the client. It then rewrites each reply's callmdn,
 * sends it over the api and confirms the batch. The callmdn is chosen in this order: a value
 * stored earlier for this mdn and callmdn, then a prefix rewrite onto the sp's default number
 * checked against stored records, then a mapping between carrier prefixes, with stored lookups as
 * the fallback. When the connection drops, the thread closes the api and ends.
 */
package cn.com.talrolor.sms.Thread;

import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.handler.ReplyHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.protocol.MsgApi;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyPushThread extends Thread{
    private static final Logger log=LoggerFactory.getLogger(ReplyPushThread.class);
    private MsgApi api;
    private String clientId;
    private String spId;
    private String ip;
    /**
     * Read once when the class loads. The value "1" sends every stored-callmdn lookup to Mongo and
     * turns on the earlier-callmdn lookup; any other value uses the MySQL lookups.
     */
    private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
    /**
     * Only run sets this, just before breaking out, so the loop ends only when the api reports
     * that it is disconnected.
     */
    private boolean stop=false;
    private ReplyHandler replyHandler=null;

    public ReplyPushThread(MsgApi api,String clientId,String spId,String ip){
        this.api=api;
        this.clientId=clientId;
        this.spId=spId;
        this.ip=ip;
        // One handler per thread, bound to the client id; it supplies the replies and confirms
        // them after each batch.
        replyHandler=new ReplyHandler(clientId);
    }

    @Override
    public void run() {
        log.info(spId+",start ReplyPushThread Thread");
        while(!stop){
            try{
                // The pause comes first, so every pass waits two seconds, including one that gave
                // up because another holder had the lock. An interrupt is only printed and the
                // loop goes on.
                Thread.sleep(2000);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                if(api.isConnected()){
                    // redis lock so that only one instance pushes replies for this sp at a time
                    String key="lock_reply_"+spId;
                    boolean setlock = JedisUtil.setnx(key, "1");
                    if(setlock){
                      // The 120-second expiry frees the lock if its holder dies. A pass longer
                      // than that can overlap with another holder.
                      JedisUtil.expire(key, 120);
                    }else{
                        // Redis reports -1 for a key with no expiry and -2 for a key that is
                        // already gone. A gone key is left alone because the next setnx will take
                        // it.
                        long ttl = JedisUtil.ttl(key);
                        // a lock without expiry is stale, drop it
                        if(ttl<0){
                            if(ttl==-1){
                                JedisUtil.delObject(key);
                            }
                        }
                        // This pass touches no replies; the next attempt comes after the
                        // two-second sleep.
                        continue;
                    }
                    try {
                        // Replies are fetched for this thread's ip. A null or empty result still
                        // reaches confirmReplys below.
                        JSONArray array = replyHandler.getReplys(ip);
                        if(array!=null && array.size()>0){
                            log.info(spId+":"+clientId+":Replys is :"+array.size());
                            for(int i=0;i<array.size();i++){
                                JSONObject json = array.getJSONObject(i);
                                String callmdn = json.getString("callmdn");
                                String mdn = json.getString("mdn");
                                String new_callmdn = "";
                                // The sp record is looked up again for each reply by client code;
                                // it supplies the three carrier prefixes and the default callmdn.
                                UserInfo sp = SpInfoCache.getSpByCode(clientId);
                                String unicom_num = sp.getUnicom_num();
                                String mobile_num = sp.getMobil_num();
                                String telcom_num = sp.getTel_num();
                                String default_callmdn = sp.getCallmdn();
                                String oldCallMdn=null;
                                // With Mongo on, a callmdn stored for this sp, mdn and incoming
                                // callmdn takes precedence over every rewrite below.
                                if("1".equals(userMongoFlag)){
                    				oldCallMdn = replyHandler.getOldCallMdnFromMongo(spId, mdn,callmdn);
                                }
                                if(oldCallMdn != null && !"".equals(oldCallMdn)){
                					new_callmdn=oldCallMdn;
                				}else if(default_callmdn!=null && !"".equals(default_callmdn)){
                                    // Prefixes are tried as mobile, then unicom, then telcom, and the
                                    // first match wins. Only the prefix is swapped: mobile "1065" with
                                    // default "1069" turns "106510" into "106910".
                                    if(callmdn!=null&&mobile_num!=null && !"".equals(mobile_num.trim()) && callmdn.startsWith(mobile_num)){
                                        new_callmdn=default_callmdn+callmdn.substring(mobile_num.length());
                                    }else if(callmdn!=null&&unicom_num!=null && !"".equals(unicom_num.trim()) && callmdn.startsWith(unicom_num)){
                                        new_callmdn=default_callmdn+callmdn.substring(unicom_num.length());
                                    }else if(callmdn!=null&&telcom_num!=null && !"".equals(telcom_num.trim()) && callmdn.startsWith(telcom_num)){
                                        new_callmdn=default_callmdn+callmdn.substring(telcom_num.length());
                                    }
                                    // This holds whenever one of the three prefixes matched, since
                                    // the result then begins with the default number. The
                                    // rewritten value goes to the three-argument lookup; a
                                    // non-empty answer replaces it, otherwise the lookup by sp and
                                    // mdn alone supplies the value.
                                    if(new_callmdn!=null&&!"".equals(new_callmdn) && new_callmdn.startsWith(default_callmdn)){
                                    	String db_callmdn=null;
                                    	if("1".equals(userMongoFlag)){
        	                                db_callmdn = replyHandler.getCallMdnFromMongo(spId,mdn,new_callmdn);
                                    	}else{
        	                                db_callmdn = replyHandler.getCallMdnFromMysql(spId,mdn,new_callmdn);
                                    	}
                                        log.info(clientId+","+spId+","+new_callmdn+","+mdn+","+db_callmdn);
                                        if(db_callmdn!=null && !"".equals(db_callmdn)){
                                        	new_callmdn=db_callmdn;
                                        }else{
                                        	if("1".equals(userMongoFlag)){
            	                                new_callmdn = replyHandler.getCallMdnFromMongo(spId, mdn);
                                        	}else{
            	                                new_callmdn = replyHandler.getCallMdnFromMysql(spId, mdn);
                                        	}
                                        }
                                    }else{
                                    	// No prefix matched, so the number comes only from the
                                    	// lookup by sp and mdn.
                                    	if("1".equals(userMongoFlag)){
    	                                    new_callmdn = replyHandler.getCallMdnFromMongo(spId, mdn);
                                    	}else{
    	                                    new_callmdn = replyHandler.getCallMdnFromMysql(spId, mdn);
                                    	}
                                    }
                                } else {
                                    // Without a default number, the first non-empty carrier number
                                    // in the order mobile, unicom, telcom becomes the target. A
                                    // callmdn that starts with a later carrier's prefix has that
                                    // prefix swapped for it: mobile "1065" and unicom "1066" turn
                                    // "106612" into "106512".
                                    log.info(spId+":callmdn:"+callmdn+"mobile_num:"+mobile_num+"unicom_num:"+unicom_num+"telcom_num:"+telcom_num);
                                    if (mobile_num!=null && !"".equals(mobile_num)){
                                        if (callmdn!=null && callmdn.startsWith(mobile_num))
                                            new_callmdn = callmdn;
                                        else if (callmdn!=null && unicom_num!=null && unicom_num.length() > 0 && callmdn.startsWith(unicom_num)){
                                            new_callmdn = mobile_num + callmdn.substring(unicom_num.length());
                                        }else if (callmdn!=null && telcom_num!=null && telcom_num.length() > 0 && callmdn.startsWith(telcom_num)){
                                            new_callmdn = mobile_num + callmdn.substring(telcom_num.length());
                                        }
                                    }else if (unicom_num!=null && !"".equals(unicom_num)){
                                        if (callmdn!=null && callmdn.startsWith(unicom_num))
                                            new_callmdn = callmdn;
                                        else if (callmdn!=null && telcom_num!=null && telcom_num.length() > 0 && callmdn.startsWith(telcom_num)){
                                            new_callmdn = unicom_num + callmdn.substring(telcom_num.length());
                                        }
                                    }else if (telcom_num!=null && !"".equals(telcom_num)){
                                        if (callmdn!=null && callmdn.startsWith(telcom_num))
                                            new_callmdn = callmdn;
                                        else{
                                        	// Only in this telcom-only case, and when no carrier
                                        	// number is set at all, does a non-matching callmdn
                                        	// fall back to the stored lookup.
                                        	if("1".equals(userMongoFlag)){
    	                                        new_callmdn = replyHandler.getCallMdnFromMongo(spId, mdn);
                                        	}else{
    	                                        new_callmdn = replyHandler.getCallMdnFromMysql(spId, mdn);
                                        	}
                                        }
                                    }else{
                                    	if("1".equals(userMongoFlag)){
                                        	new_callmdn = replyHandler.getCallMdnFromMongo(spId, mdn);
                                    	}else{
                                    		new_callmdn = replyHandler.getCallMdnFromMysql(spId, mdn);
                                    	}
                                    }
                                }
                                // A null or empty result leaves the incoming callmdn in place.
                                // That happens when no prefix matched in the mobile or unicom
                                // branches, or when a lookup returned nothing.
                                if(new_callmdn!=null && !"".equals(new_callmdn)){
                                    json.put("callmdn",new_callmdn);
                                }
                                // Every reply is sent, rewritten or not. An exception here leaves
                                // the rest of the batch unsent and skips confirmReplys, while the
                                // finally still frees the lock.
                                api.sendReply(json);
                            }
                        }
                        // Reached only after every reply in the batch was sent without an
                        // exception.
                        replyHandler.confirmReplys();
                    } finally {
                        // Released after the whole batch, or when it fails, so other instances
                        // wait for all sends.
                        JedisUtil.delObject(key);
                    }
                }else{
                    // A lost connection ends the thread for good; the api is closed first.
                    api.close();
                    log.info(spId+":ReplyPushThread is over");
                    stop=true;
                    break;
                }
            } catch (Exception e) {
                log.error(spId+":"+e.getMessage(),e);
                // A NOWRITE error from a read-only Redis adds a one-minute wait before the usual
                // two-second pause. Other errors just retry on the next pass.
                if(e.getMessage()!=null && e.getMessage().contains("NOWRITE You can't write against a non-write redis")){
                    try {
                        Thread.sleep(60000);
                    }catch (Exception ex){
                    	ex.printStackTrace();
                    }
                }
                continue;
            }
        }
    }
}
