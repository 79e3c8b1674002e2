/*
 * CMPP 3.0 deliver response on CMPPMsgIdRespBase with a result width of 4; status is read and
 * written as a full int with no masking.
 */
package cn.com.talrolor.sms.protocol.cmpp30;

import cn.com.talrolor.sms.protocol.cmpp.CMPPConstants;
import cn.com.talrolor.sms.protocol.cmpp.CMPPMsgIdRespBase;

/**
 * CMPP 3.0 CMPP_DELIVER_RESP，Result 四个字节。
 */
public class CMPPDeliverRespMessage30 extends CMPPMsgIdRespBase {

    public CMPPDeliverRespMessage30() {
        super(CMPPConstants.CMPP_DELIVER_RESP, 4);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
