/*
 * Declares the CMPP 3.0 submit message by passing true to CMPPSubmitBase, where the 2.0 submit
 * passes false.
 */
package cn.com.talrolor.sms.protocol.cmpp30;

import cn.com.talrolor.sms.protocol.cmpp.CMPPSubmitBase;

/**
 * CMPP 3.0 CMPP_SUBMIT。
 */
public class CMPPSubmitMessage30 extends CMPPSubmitBase {

    public CMPPSubmitMessage30() {
        super(true);
    }
}
