/*
 * Turns a raw CMPP packet into a typed message object. It reads the command id at byte offset 4
 * and picks a message class by that id. For login response, submit, submit response, deliver and
 * deliver response, a version of 0x30 picks the 3.0 class and any other value picks the older one.
 * The chosen object then parses the whole buffer itself. Null, too-short or unknown input yields
 * null.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import cn.com.talrolor.sms.protocol.cmpp30.CMPPDeliverMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPDeliverRespMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPLoginRespMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPSubmitMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPSubmitRespMessage30;
import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * 定义CMPP的常量，CMPP操作命令ID
 */
public class CMPPConstants {

    /**
     * Each response id is its request id with the high bit set, e.g. submit 0x00000004 becomes
     * 0x80000004.
     */
    public static final int CMPP_LOGIN = 0x00000001;
    public static final int CMPP_LOGIN_RESP = 0x80000001;

    public static final int CMPP_SUBMIT = 0x00000004;
    public static final int CMPP_SUBMIT_RESP = 0x80000004;

    public static final int CMPP_DELIVER = 0x00000005;
    public static final int CMPP_DELIVER_RESP = 0x80000005;

    public static final int CMPP_ACTIVE_TEST = 0x00000008;


    public static final int CMPP_ACTIVE_TEST_RESP = 0x80000008;

    public static final int CMPP_EXIT_TEST = 0x00000002;
    public static final int CMPP_EXIT_RESP = 0x80000002;

    /**
     * Exceptions thrown by a message's own fromBytes are not caught here and reach the caller.
     */
    public static CMPPBaseMessage fromBytes(byte[] src, int version) throws Exception {
        if (src == null) {
            return null;
        }
        // Packets shorter than 12 bytes give null rather than an index error, since the command id
        // needs bytes 4 to 7.
        if (src.length < 12) {
            return null;
        }

        CMPPBaseMessage baseMsg = null;
        int commandId = ByteUtil.byte2int(src, 4);
        switch (commandId) {
            case CMPP_LOGIN_RESP:{
                if (version != 0x30) {
                    baseMsg = new CMPPLoginRespMessage();
                } else {
                    baseMsg = new CMPPLoginRespMessage30();
                }
                break;
            }
            case CMPP_EXIT_RESP:{
                baseMsg = new CMPPExitRespMessage();
                break;
            }
            case CMPP_SUBMIT_RESP:{
                if (version != 0x30) {
                    baseMsg = new CMPPSubmitRespMessage();
                } else {
                    baseMsg = new CMPPSubmitRespMessage30();
                }
                break;
            }
            case CMPP_DELIVER_RESP:{
                if (version != 0x30) {
                    baseMsg = new CMPPDeliverRespMessage();
                } else {
                    baseMsg = new CMPPDeliverRespMessage30();
                }
                break;
            }
            case CMPP_ACTIVE_TEST_RESP:{
                baseMsg = new CMPPActiveTestRespMessage();
                break;
            }

            case CMPP_LOGIN:{
                baseMsg = new CMPPLoginMessage();
                break;
            }
            case CMPP_EXIT_TEST:{
                baseMsg = new CMPPExitMessage();
                break;
            }
            case CMPP_SUBMIT:{
                if (version != 0x30) {
                    baseMsg = new CMPPSubmitMessage();
                } else {
                    baseMsg = new CMPPSubmitMessage30();
                }
                break;
            }
            case CMPP_DELIVER:{
                if (version != 0x30) {
                    baseMsg = new CMPPDeliverMessage();
                } else {
                    baseMsg = new CMPPDeliverMessage30();
                }
                break;
            }
            case CMPP_ACTIVE_TEST:{
                baseMsg = new CMPPActiveTestMessage();
                break;
            }
            // An unknown id returns null, the same result as null or short input, so callers
            // cannot tell these cases apart.
            default:{
                baseMsg = null;
                break;
            }
        }
        // The full buffer, header included, goes to the subclass, so its parser must handle the
        // header offsets itself.
        if (baseMsg != null) {
            baseMsg.fromBytes(src);
        }
        return baseMsg;
    }
}
