/*
 * Declares the CMPP 2.0 submit message by passing false to CMPPSubmitBase, where the 3.0 submit
 * passes true.
 */
package cn.com.talrolor.sms.protocol.cmpp;

/**
 * CMPP 2.0 CMPP_SUBMIT。
 */
public class CMPPSubmitMessage extends CMPPSubmitBase {

    public CMPPSubmitMessage() {
        super(false);
    }
}
