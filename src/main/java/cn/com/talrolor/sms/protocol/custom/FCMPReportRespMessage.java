/*
 * Models a REPORT_RESP body, a 2-byte result code followed by 8 reserve bytes. setBody parses a
 * received body into the fields, and getBody builds the same 10-byte layout from result.
 */
package cn.com.talrolor.sms.protocol.custom;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

public class FCMPReportRespMessage extends FCMPBaseMessage {

    //结果
    private String result;
    //    保留字段
    private String reserve = "";

    public FCMPReportRespMessage() {
        this.commandId = FCMPConstants.REPORT_RESP;
    }

    /**
     * The result comes from offsets 0 to 1 and the reserve from offsets 2 to 9, both decoded with
     * the platform default charset.
     */
    @Override
    protected void setBody(byte[] bodyBytes) throws Exception {
        int offset = 0;
        byte[] tmp = null;

        tmp = new byte[6];
        System.arraycopy(bodyBytes, offset, tmp, 0, 2);
        this.result = new String(ByteUtil.rtrimBytes(tmp));
        offset += 2;


        tmp = new byte[8];
        System.arraycopy(bodyBytes, offset, tmp, 0, 8);
        this.reserve = new String(ByteUtil.rtrimBytes(tmp));
        offset += 8;
    }

    @Override
    protected byte[] getBody() throws Exception {
        int len = 10;
        int offset = 0;
        byte[] bodyBytes = new byte[len];

        // result must be set before this call, because a null result throws NullPointerException
        // here.
        ByteUtil.rfillBytes(result.getBytes(), 2, bodyBytes, offset);
        offset += 2;

        // The reserve is always written from an empty string, whatever value setBody or the field
        // initializer left in it.
        this.reserve="";
        ByteUtil.rfillBytes(reserve.getBytes(), 8, bodyBytes, offset);
        offset += 8;

        return bodyBytes;
    }

    public String getResult() {
        return this.result;
    }

    public void setResult(String result) {
        this.result = result;
    }


    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("FCMPReportRespMessage:[sequenceNumber=").append(this.sequenceNumber).append(",");
        buffer.append("result=").append(this.result).append(",");
        buffer.append("]");

        return buffer.toString();
    }
}
