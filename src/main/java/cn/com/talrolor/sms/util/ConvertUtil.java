package cn.com.talrolor.sms.util;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Map 转 JavaBean。
 */
public class ConvertUtil {

    /**
     * Calls each String setter of bean whose property name matches a key of map, ignoring case
     * (the sync files' keys arrive upper-cased, e.g. USER_ID for user_id). Returns the bean.
     */
    @SuppressWarnings("rawtypes")
    public static Object convert2Bean(Map map, Object bean) throws Exception {
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().startsWith("set") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == String.class) {
                String property = m.getName().substring(3);
                for (Object key : map.keySet()) {
                    if (property.equalsIgnoreCase(String.valueOf(key))) {
                        m.invoke(bean, String.valueOf(map.get(key)));
                    }
                }
            }
        }
        return bean;
    }
}
