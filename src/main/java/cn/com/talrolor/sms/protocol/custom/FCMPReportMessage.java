/*
 * Models a REPORT body that carries a submitted message's id, the receiving number, a state, an
 * error code and reserve bytes, all as fixed-width fields. setBody reads a 48-byte body into the
 * String fields, and getBody writes the same layout back from them. The command id is set to
 * REPORT when the object is built.
 */
package cn.com.talrolor.sms.protocol.custom;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

public class FCMPReportMessage extends FCMPBaseMessage {

    /**
     * 提交短消息命令响应时获得的消息ID
     */
    private String submitSequenceNumber;

    /**
     * 接收短消息的手机号码
     */
    private String userNumber;

    /**
     * 指示短消息的执行结果
     */
    private String state;

    /**
     * 对状态的进一步描述
     */
    private String errorCode;

    private String reserve = "";

    public FCMPReportMessage() {
        this.commandId = FCMPConstants.REPORT;
    }

    /**
     * Reads the fields back to back at offsets 0, 16, 37, 38 and 40, ending at 48, and decodes
     * each with the platform default charset. A body shorter than 48 bytes makes System.arraycopy
     * throw IndexOutOfBoundsException.
     */
    @Override
    protected void setBody(byte[] bodyBytes) throws Exception {
        int offset = 0;
        byte[] tmp = null;

        tmp = new byte[16];
        System.arraycopy(bodyBytes, offset, tmp, 0, 16);
        this.submitSequenceNumber = new String(ByteUtil.rtrimBytes(tmp));
        offset += 16;


        tmp = new byte[21];
        System.arraycopy(bodyBytes, offset, tmp, 0, 21);
        this.userNumber = new String(ByteUtil.rtrimBytes(tmp));
        offset += 21;

        tmp = new byte[1];
        System.arraycopy(bodyBytes, offset, tmp, 0, 1);
        this.state = new String(ByteUtil.rtrimBytes(tmp));
        offset += 1;

        tmp = new byte[2];
        System.arraycopy(bodyBytes, offset, tmp, 0, 2);
        this.errorCode = new String(ByteUtil.rtrimBytes(tmp));
        offset += 2;


        tmp = new byte[8];
        System.arraycopy(bodyBytes, offset, tmp, 0, 8);
        this.reserve=new String(ByteUtil.rtrimBytes(tmp));
        offset += 8;

    }

    @Override
    protected byte[] getBody() throws Exception{
        // 48 is the sum of the field widths: 16 + 21 + 1 + 2 + 8.
        int len = 48;
        int offset = 0;
        byte[] bodyBytes = new byte[len];


        // submitSequenceNumber, userNumber, state and errorCode must all be set first, or getBytes
        // throws NullPointerException. reserve starts as an empty string, so it may be left unset.
        ByteUtil.rfillBytes(submitSequenceNumber.getBytes(), 16, bodyBytes, offset);
        offset += 16;

        ByteUtil.rfillBytes(userNumber.getBytes(), 21, bodyBytes, offset);
        offset += 21;

        // The state field is only one byte wide, so it holds a single-byte value.
        ByteUtil.rfillBytes(state.getBytes(), 1, bodyBytes, offset);
        offset += 1;

        ByteUtil.rfillBytes(errorCode.getBytes(), 2, bodyBytes, offset);
        offset += 2;

        ByteUtil.rfillBytes(reserve.getBytes(), 8, bodyBytes, offset);
        offset += 8;

        return bodyBytes;
    }
    /**
     * The reserve field is not included in this text.
     */
    @Override
    public String toString() {
        StringBuffer buffer=new StringBuffer();
        buffer.append("FCMPReportMessage:[sequenceNumber=").append(this.sequenceNumber).append(",");
        buffer.append("submitSequenceNumber=").append(this.submitSequenceNumber).append(",");
        buffer.append("UserNumber=").append(this.userNumber).append(",");
        buffer.append("State=").append(this.state).append(",");
        buffer.append("ErrorCode=").append(this.errorCode).append("]");
        return buffer.toString();
    }
    public String getSubmitSequenceNumber() {
        return submitSequenceNumber;
    }

    public void setSubmitSequenceNumber(String submitSequenceNumber) {
        this.submitSequenceNumber = submitSequenceNumber;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

}
