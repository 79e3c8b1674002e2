/*
 * 2.0 Deliver whose tail is exposed as Reserve, which CMPPApi fills with a report's crc.
 */
package cn.com.talrolor.sms.protocol.cmpp;

/**
 * CMPP 2.0 CMPP_DELIVER，末尾 Reserve(8)。
 */
public class CMPPDeliverMessage extends CMPPDeliverBase {

    public CMPPDeliverMessage() {
        super(false);
    }

    public String getReserve() {
        return tail;
    }

    public void setReserve(String reserve) {
        this.tail = reserve;
    }
}
