/*
 * Checks a client IP against the comma-separated address list of a UserInfo, returning null when
 * the request passes and "2" when it is rejected.
 */
package cn.com.talrolor.sms.util;

import cn.com.talrolor.sms.handler.UserInfo;

public class ValidUtil {
	public static String validIp(UserInfo userInfo, String ip) {
		String ips = userInfo.getSpIp();

		if (ip != null && !ip.equals("127.0.0.1")
				&& !ip.startsWith("192.168.") && ips != null
				&& !ips.trim().equals("")) {
			String result = null;
			boolean flag = false;

			if (isListed(ip, ips.split(","))) {
				return null;
			}

			// List entries are tried first as exact strings, then as regular expressions; a
			// comma-separated IP chain passes if any trimmed part matches an entry.
			if (ip != null && ip.contains(",")) {
				String[] client_ips = ip.split(",");
				for (int i = 0; i < client_ips.length; i++) {
					flag = hasMatch(client_ips[i].trim(), ips.split(","));

					if (flag) {
						return null;
					}
				}
			} else {
				flag = hasMatch(ip, ips.split(","));

			}

			if (!flag) {
				result = "2"; // 错误的SP端IP地址
			}

			return result;
		} else {
			return null;
		}
	}

	private static boolean isListed(String clientAddr, String[] addrs) {
		for (int i = 0; i < addrs.length; i++) {
			if (clientAddr.equals(addrs[i].trim())) {
				return true;
			}
		}

		return false;
	}

	private static boolean hasMatch(String clientAddr, String[] regExps) {
		for (int i = 0; i < regExps.length; i++) {
			if (clientAddr.matches(regExps[i].trim())) {
				return true;
			}
		}

		return false;
	}
}
