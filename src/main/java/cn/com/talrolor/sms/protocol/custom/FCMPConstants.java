/*
 * Holds the eight-character command ids: each reply id is its request id with the leading "0"
 * replaced by "8". fromBytes reads the id at bytes 8 to 15 and creates the matching subclass,
 * which then parses the whole packet through FCMPBaseMessage.fromBytes.
 */
package cn.com.talrolor.sms.protocol.custom;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

public class FCMPConstants {
	/**
	 * 登入信息
	 */
	public static final String BIND = "00000001";
	/**
	 * 登入应答信息
	 */
	public static final String BIND_RESP = "80000001";

	/**
	 * 退出信息
	 */
	public static final String UNBIND = "00000002";
	/**
	 * 退出应答信息
	 */
	public static final String UNBIND_RESP = "80000002";
	/**
	 * 提交信息  00000003H
	 */
	public static final String SUBMIT = "00000003";
	/**
	 * 提交应答信息
	 */
	public static final String SUBMIT_RESP = "80000003";
	/**
	 * 递送信息
	 */
	public static final String DELIVER = "00000004";
	/**
	 * 递送应答信息
	 */
	public static final String DELIVER_RESP = "80000004";
	/**
	 * 状态报告请求信息 		00000005H
	 */
	public static final String REPORT = "00000005";
	/**
	 * 状态报告请求应答信息
	 */
	public static final String REPORT_RESP = "80000005";
	/**
	 * 长连接保持信息        00000006H
	 */
	public static final String ACTIVE = "00000006";
	/**
	 * 长连接保持应答信息
	 */
	public static final String ACTIVE_RESP = "80000006";

	/**
	 * Returns null for null input, input under 32 bytes, an unknown command id, or a packet the
	 * subclass rejects. Exceptions thrown while parsing the header or body propagate to the
	 * caller.
	 */
	public static FCMPBaseMessage fromBytes(byte[] bytes) throws Exception {
		if (bytes == null) {
			return null;
		}

		if (bytes.length < FCMPBaseMessage.SZ_HEADER) {
			return null;
		}

		int offset = 0;
		byte[] tmp = new byte[8];
		System.arraycopy(bytes, offset, tmp, 0, 8);
		String commandLength = new String(ByteUtil.rtrimBytes(tmp));
		offset += 8;

		tmp = new byte[8];
		System.arraycopy(bytes, offset, tmp, 0, 8);
		String commandId = new String(ByteUtil.rtrimBytes(tmp));
		offset += 8;

		FCMPBaseMessage baseMsg = null;

		// The id is matched after rtrimBytes; for example, the id bytes "00000003" select
		// FCMPSubmitMessage.
		if (BIND.equals(commandId)) {
			baseMsg = new FCMPLoginMessage();
		} else if (BIND_RESP.equals(commandId)) {
			baseMsg = new FCMPLoginRespMessage();
		} else if (UNBIND.equals(commandId)) {
			baseMsg = new FCMPExitMessage();
		} else if (UNBIND_RESP.equals(commandId)) {
			baseMsg = new FCMPExitRespMessage();
		} else if (SUBMIT.equals(commandId)) {
			baseMsg = new FCMPSubmitMessage();
		} else if (SUBMIT_RESP.equals(commandId)) {
			baseMsg = new FCMPSubmitRespMessage();
		} else if (DELIVER.equals(commandId)) {
			baseMsg = new FCMPDeliverMessage();
		} else if (DELIVER_RESP.equals(commandId)) {
			baseMsg = new FCMPDeliverRespMessage();
		} else if (REPORT.equals(commandId)) {
			baseMsg = new FCMPReportMessage();
		} else if (REPORT_RESP.equals(commandId)) {
			baseMsg = new FCMPReportRespMessage();
		} else if (ACTIVE.equals(commandId)) {
			baseMsg = new FCMPActiveTestMessage();
		} else if (ACTIVE_RESP.equals(commandId)) {
			baseMsg = new FCMPActiveTestRespMessage();
		}

		// 未知命令字
		if (baseMsg == null) {
			return null;
		}

		// The subclass re-reads the whole header, so the returned message also carries its length
		// and sequence number.
		if (!baseMsg.fromBytes(bytes)) {
			return null;
		}
		return baseMsg;
	}
}
