package cn.com.talrolor.sms.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads system.properties from the classpath once. A -D system property of the same name takes
 * precedence, so a run can switch a setting without editing the file. A missing key gives null,
 * or the default where one is passed.
 */
public class SystemMessage {

    private static final Properties props = new Properties();

    static {
        try (InputStream in = SystemMessage.class.getClassLoader().getResourceAsStream("system.properties")) {
            if (in != null) {
                props.load(new java.io.InputStreamReader(in, "utf-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getString(String key) {
        return System.getProperty(key, props.getProperty(key));
    }

    public static String getString(String key, String dflt) {
        String value = getString(key);
        return value == null ? dflt : value;
    }

    public static int getInteger(String key, int dflt) {
        String value = getString(key);
        try {
            return value == null ? dflt : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static boolean getBoolean(String key, boolean dflt) {
        String value = getString(key);
        return value == null ? dflt : Boolean.parseBoolean(value.trim());
    }
}
