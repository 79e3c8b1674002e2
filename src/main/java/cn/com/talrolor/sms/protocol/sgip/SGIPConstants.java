/*
 * Holds the SGIP command ids and turns a raw message into the matching message object. Each
 * response id is its request id with the top bit set, as with 0x03 and 0x80000003. fromBytes reads
 * the command id from header bytes 4 to 7, creates the subclass for it and lets that object parse
 * the whole array.
 */
package cn.com.talrolor.sms.protocol.sgip;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

public class SGIPConstants {

	
	public final static int SGIP_LOGIN = 0x01;
	public final static int SGIP_LOGIN_RESP = 0x80000001;
		

	public final static int SGIP_SUBMIT = 0x03;
	public final static int SGIP_SUBMIT_RESP = 0x80000003;
	
	public final static int SGIP_DELIVER = 0x04;
	public final static int SGIP_DELIVER_RESP = 0x80000004;
	
	public final static int SGIP_REPORT = 0x05;
	public final static int SGIP_REPORT_RESP = 0x80000005;
	
	
	public final static int SGIP_EXIT_TEST = 0x02;			
	public final static int SGIP_EXIT_RESP = 0x80000002;
	

	/**
	 * Returns null for null input or for fewer than SZ_HEADER bytes. An unknown command id still
	 * yields a plain SGIPBaseMessage, so callers get an object for any complete header. Example:
	 * id 0x80000003 gives an SGIPSubmitRespMessage.
	 */
	public static SGIPBaseMessage fromBytes(byte[] bytes) throws Exception {
		if (bytes == null) {
			return null;
		}

		// 消息头长度为20字节
		if (bytes.length < SGIPBaseMessage.SZ_HEADER) {
			return null;
		}

		ByteUtil.byte2int(bytes, 0);
		int commandId = ByteUtil.byte2int(bytes, 4);

		SGIPBaseMessage baseMsg = null;
		switch (commandId) {
			case SGIPConstants.SGIP_LOGIN_RESP:
				baseMsg = new SGIPLoginRespMessage();
				break;
			case SGIPConstants.SGIP_EXIT_RESP:
				baseMsg = new SGIPExitRespMessage();
				break;
			case SGIPConstants.SGIP_SUBMIT_RESP:
				baseMsg = new SGIPSubmitRespMessage();
				break;
			case SGIPConstants.SGIP_DELIVER_RESP:
			
				baseMsg = new SGIPDeliverRespMessage();
				break;
			case SGIPConstants.SGIP_REPORT_RESP:
				baseMsg = new SGIPReportRespMessage();
				break;
			case SGIPConstants.SGIP_LOGIN:
				baseMsg = new SGIPLoginMessage();
				break;
			case SGIPConstants.SGIP_EXIT_TEST:
				baseMsg = new SGIPExitMessage();
				break;
			case SGIPConstants.SGIP_SUBMIT:
				baseMsg = new SGIPSubmitMessage();
				break;
			case SGIPConstants.SGIP_DELIVER:
				baseMsg = new SGIPDeliverMessage();
				break;
			case SGIPConstants.SGIP_REPORT:
				baseMsg = new SGIPReportMessage();
				break;
			default:
				baseMsg = new SGIPBaseMessage();
		}
		baseMsg.fromBytes(bytes);

		return baseMsg;

	}

}
