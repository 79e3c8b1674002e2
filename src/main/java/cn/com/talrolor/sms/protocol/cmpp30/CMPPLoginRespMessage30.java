/*
 * CMPP 3.0 connect response: passes a status width of 4 to CMPPLoginRespBase and exposes the
 * inherited status as a plain int.
 */
package cn.com.talrolor.sms.protocol.cmpp30;

import cn.com.talrolor.sms.protocol.cmpp.CMPPLoginRespBase;

/**
 * CMPP 3.0 CMPP_CONNECT_RESP，Status 四个字节。
 */
public class CMPPLoginRespMessage30 extends CMPPLoginRespBase {

    public CMPPLoginRespMessage30() {
        super(4);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
