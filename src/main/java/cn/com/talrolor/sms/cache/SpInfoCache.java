/*
 * Resolves a client's SP record from the two in-memory maps held by UserInfoHandler and
 * SpInfoHandler, using the key prefixes below to address them. The one-argument lookup goes from
 * client to user entry to SP entry, then copies reporting and login fields from the user entry
 * onto the result. The two-argument lookup reads the SP map directly by code and login name. Both
 * return null when nothing matches or when any exception is thrown.
 */
package cn.com.talrolor.sms.cache;

import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.UserInfo;
import cn.com.talrolor.sms.handler.UserInfoHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpInfoCache {
    
    private static String SP_PREFIX = "api_sp_";
    private static String USER_PREFIX = "api_user_";
    
    private final static Logger logger = LoggerFactory.getLogger(SpInfoCache.class);
    
    @SuppressWarnings("unchecked")
    public static UserInfo getSpByCode(String clientId) {
        UserInfo userInfo = null;
        try {
            String key = USER_PREFIX + clientId;
            Map<String, String> user_map = UserInfoHandler.getInstance().getUserInfoMap().get(key);
            if (user_map == null || user_map.size() <= 0) {
                return null;
            }
            String userId = user_map.get("user_id");
            // The second key reuses the user's user_id, so client c1 with user_id 42 reads
            // api_user_c1 first and then api_sp_42.
            key = SP_PREFIX + userId;
            userInfo = SpInfoHandler.getInstance().getSpInfoMap().get(key);
            if (userInfo != null) {
                String reporttype = user_map.get("reporttype");
                String password = user_map.get("password");
                String callmdn = user_map.get("callmdn");
                // A missing reporttype becomes an empty string, while password and callmdn are
                // copied as they are, null included.
                userInfo.setReporttype(reporttype == null ? "" : reporttype);
                userInfo.setPassword(password);
                userInfo.setCallmdn(callmdn);
            }
            logger.debug("get UserInfo" + key + ":" + userInfo);
        } catch (Exception e) {
            logger.error(e.getMessage());
            return null;
        }
        return userInfo;
    }
    
    public static UserInfo getSpByCode(String spCode, String loginName) {
        UserInfo userInfo = null;
        try {
            String key = SP_PREFIX + spCode + "_" + loginName;
            userInfo = SpInfoHandler.getInstance().getSpInfoMap().get(key);
            logger.info("get UserInfo" + key + ":" + userInfo);
        } catch (Exception e) {
            logger.error(e.getMessage());
            return null;
        }
        return userInfo;
    }
}
