/*
 * CMPP 3.0 submit response on CMPPMsgIdRespBase with a result width of 4; status is stored as the
 * full int, whereas the 2.0 variant masks it to one byte.
 */
package cn.com.talrolor.sms.protocol.cmpp30;

import cn.com.talrolor.sms.protocol.cmpp.CMPPConstants;
import cn.com.talrolor.sms.protocol.cmpp.CMPPMsgIdRespBase;

/**
 * CMPP 3.0 CMPP_SUBMIT_RESP，Result 四个字节。
 */
public class CMPPSubmitRespMessage30 extends CMPPMsgIdRespBase {

    public CMPPSubmitRespMessage30() {
        super(CMPPConstants.CMPP_SUBMIT_RESP, 4);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
