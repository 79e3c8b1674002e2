/*
 * CMPP 3.0 status report data; it differs from its parent only by passing 32 to the CMPPReportData
 * constructor.
 */
package cn.com.talrolor.sms.protocol.cmpp30;

import cn.com.talrolor.sms.protocol.cmpp.CMPPReportData;

/**
 * CMPP 3.0 状态报告，Dest_terminal_Id 为 32 字节。
 */
public class CMPPReportData30 extends CMPPReportData {

    public CMPPReportData30() {
        super(32);
    }
}
