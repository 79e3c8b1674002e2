/*
 * Declares the CMPP 3.0 deliver message by passing true to CMPPDeliverBase; everything else is
 * inherited.
 */
package cn.com.talrolor.sms.protocol.cmpp30;

import cn.com.talrolor.sms.protocol.cmpp.CMPPDeliverBase;

/**
 * CMPP 3.0 CMPP_DELIVER。
 */
public class CMPPDeliverMessage30 extends CMPPDeliverBase {

    public CMPPDeliverMessage30() {
        super(true);
    }
}
