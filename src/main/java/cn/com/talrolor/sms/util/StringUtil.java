/*
 * Null and blank checks for strings, plus stripping of the China country prefix from phone
 * numbers.
 */
package cn.com.talrolor.sms.util;

/**
 * 
 * @description String Utility Class
 */
public final class StringUtil {
	public static boolean isEmpty(String stringValue) {
		if (stringValue == null || stringValue.trim().length() == 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Unlike isEmpty this does not trim, so "  " is not empty here.
	 */
	public static boolean isNullOrEmpty(String stringValue) {
		if (stringValue == null || "".equals(stringValue)) {
			return true;
		}

		return false;
	}
	
	public static String nullToEmpty(String nullString) {
		if (isEmpty(nullString)) {
			return "";
		}

		return nullString;
	}
	
	/**
	 * Only the country code "CN" is handled; any other code yields "". Both "86123" and "+86123"
	 * become "123".
	 */
	public static String toRawNumber(String countryCode,
			String phoneNumber) {
		String rawNumberValue = "";

		if ("CN".equals(countryCode)) {
			if (phoneNumber.startsWith("86")) {
				rawNumberValue = phoneNumber.substring(2);
			} else if (phoneNumber.startsWith("+86")) {
				rawNumberValue = phoneNumber.substring(3);
			} else {
				rawNumberValue = phoneNumber;
			}
		}

		return rawNumberValue;
	}
}
