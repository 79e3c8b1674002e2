/*
 * Models a SUBMIT body: a receiver count, one 21-byte field per number, a schedule time, a coding
 * flag, a length, the content bytes and 8 reserve bytes. setBody parses a received body into the
 * String fields and decodes the content with the charset picked by the coding flag. For sending,
 * setMessageContent encodes the text into bMsgContent and sets messageLength, and getBody builds
 * the body from those values. Because of that, setMessageCoding has to be called before
 * setMessageContent.
 */
package cn.com.talrolor.sms.protocol.custom;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

public class FCMPSubmitMessage extends FCMPBaseMessage {

    public FCMPSubmitMessage() {
        this.commandId = FCMPConstants.SUBMIT;
    }


    /**
     * 3-21<br>
     * 接收短消息的手机号码，多个号码用逗号“,”分开
     */
    private String userNumber;

    /**
     * 24-14<br>
     * 定时发送时间
     */
    private String scheduleTime="";


    /**
     * Sent in the last 8 bytes of the body.
     */
    private String reserve = "";

    /**
     * 38-1<br>
     * 消息编码：1-gbk，2-utf-8，其他-ASCII
     */
    private String messageCoding;


    /**
     * 39-8<br>
     * 消息内容长度
     */
    private String messageLength;
    /**
     * 短信内容真实数据
     */
    private byte[] bMsgContent;


    /**
     * Holds the decoded text. setBody fills this alone, while setMessageContent also sets
     * bMsgContent and messageLength from it, and only bMsgContent is written by getBody.
     */
    private String messageContent;


    /**
     * 0-3<br>
     * 接收短消息的手机号码个数
     */
    private String userCount;




    /**
     * Layout: userCount (3 bytes), count × 21 number bytes, scheduleTime (14), messageCoding (1),
     * messageLength (8), the content bytes, then reserve (8). For example, 2 numbers and 5 content
     * bytes make an 81-byte body.
     */
    @Override
    protected void setBody(byte[] bodyBytes) throws Exception {
        int offset = 0;
        byte[] tmp = null;

        // 接收短消息的手机号个数
        tmp = new byte[3];
        System.arraycopy(bodyBytes, offset, tmp, 0, 3);
        this.userCount = new String(ByteUtil.rtrimBytes(tmp)).trim();
        offset += 3;

        // If the count is blank or zero, no number fields are read and userNumber keeps its
        // earlier value. A count that is not numeric makes parseInt throw NumberFormatException.
        if(this.userCount!=null && !this.userCount.trim().equals("")){
            if(Integer.parseInt(this.userCount.trim())>0){//allow zero mobile
                int count=Integer.parseInt(this.userCount.trim());

                StringBuffer sb=new StringBuffer();

                // Joins the numbers with commas. For example, count 2 gives the string "a,b", the
                // same form that getBody later splits.
                for (int i = 0; i < count; i++) {
                    tmp = new byte[21];
                    System.arraycopy(bodyBytes, offset, tmp, 0, 21);
                    if(i!=0){
                        sb.append(",");
                    }
                    sb.append(new String(ByteUtil.rtrimBytes(tmp)).trim());
                    offset += 21;
                }
                this.userNumber=sb.toString();
            }
        }


        tmp = new byte[14];
        System.arraycopy(bodyBytes, offset, tmp, 0, 14);
        this.scheduleTime = new String(ByteUtil.rtrimBytes(tmp)).trim();
        offset += 14;



        tmp = new byte[1];
        System.arraycopy(bodyBytes, offset, tmp, 0, 1);
        this.messageCoding = new String(ByteUtil.rtrimBytes(tmp)).trim();
        offset += 1;

        tmp = new byte[8];
        System.arraycopy(bodyBytes, offset, tmp, 0, 8);
        this.messageLength = new String(ByteUtil.rtrimBytes(tmp));
        offset += 8;

        // Coding "1" selects GBK, "2" selects UTF-8, and any other value, including an empty one,
        // falls back to ASCII.
        String charset="ASCII";
        if("1".equals(this.messageCoding)){
            charset="gbk";
        }

        if("2".equals(this.messageCoding)){
            charset="utf-8";
        }

        // With a length of 0 the content is skipped, the offset does not move, and messageContent
        // keeps its earlier value.
        if(this.messageLength!=null && Integer.valueOf(this.messageLength)>0){
            tmp = new byte[Integer.valueOf(this.messageLength)];
            System.arraycopy(bodyBytes, offset, tmp, 0, Integer.valueOf(this.messageLength));
            offset += Integer.valueOf(this.messageLength);
            try{
                this.messageContent = new String(ByteUtil.rtrimBytes(tmp),charset).trim();
            }catch(Exception ex){
                throw ex;
            }
        }


        // The reserve always comes right after the content, so its offset depends on the parsed
        // length.
        tmp = new byte[8];
        System.arraycopy(bodyBytes, offset, tmp, 0, 8);
        this.reserve = new String(ByteUtil.rtrimBytes(tmp));
        offset += 8;

    }

    /**
     * userNumber, userCount and messageCoding must be set first, or this throws
     * NullPointerException. userNumber must also hold at least userCount comma-separated entries,
     * or numbers[i] throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected byte[] getBody() throws Exception{
        // The length field and the body follow the content bytes actually written.
        this.messageLength="0";
        if(bMsgContent!=null && bMsgContent.length>0){
            this.messageLength=String.valueOf(bMsgContent.length);
        }
        // Each of the userCount numbers takes its own 21-byte field, as setBody reads them.
        String[] numbers = userNumber.split(",");
        int count = Integer.parseInt(userCount.trim());
        // For example, 2 numbers and 5 content bytes give 3 + 42 + 14 + 1 + 8 + 5 + 8 = 81 bytes.
        int len = 3+21*count+14+1+8+Integer.valueOf(this.messageLength)+8;
        int offset = 0;
        byte[] bodyBytes = new byte[len];

        ByteUtil.rfillBytes(userCount.getBytes(), 3, bodyBytes, offset);
        offset += 3;

        for (int i = 0; i < count; i++) {
            ByteUtil.rfillBytes(numbers[i].getBytes(), 21, bodyBytes, offset);
            offset += 21;
        }

        ByteUtil.rfillBytes(scheduleTime.getBytes(), 14, bodyBytes, offset);
        offset += 14;


        ByteUtil.rfillBytes(messageCoding.getBytes(), 1, bodyBytes, offset);
        offset += 1;

        ByteUtil.rfillBytes(this.messageLength.getBytes(), 8, bodyBytes, offset);
        offset += 8;

        // With no encoded content, the content region is zero bytes long and the offset moves by
        // 0.
        if(bMsgContent!=null && bMsgContent.length>0){
            ByteUtil.rfillBytes(bMsgContent, Integer.valueOf(this.messageLength), bodyBytes, offset);
        }
        offset += Integer.valueOf(this.messageLength);


        ByteUtil.rfillBytes(reserve.getBytes(), 8, bodyBytes, offset);
        offset += 8;

        return bodyBytes;
    }


    @Override
    public String toString() {
        StringBuffer buffer=new StringBuffer();
        buffer.append("FCMPSubmitMessage:[sequenceNumber=").append(this.sequenceNumber).append(",");
        buffer.append("UserCount=").append(this.userCount).append(",");
        buffer.append("UserNumber=").append(this.userNumber).append(",");

        buffer.append("MessageCoding=").append(this.messageCoding).append(",");
        buffer.append("MessageLength=").append(this.messageLength).append(",");

        buffer.append("msgContent=").append(this.getMessageContent()).append("]");

        return buffer.toString();
    }


    public String getUserCount() {
        return userCount;
    }
    public void setUserCount(String userCount) {
        this.userCount = userCount;
    }
    public String getUserNumber() {
        return userNumber;
    }
    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }
    public String getScheduleTime() {
        return scheduleTime;
    }
    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getMessageCoding() {
        return messageCoding;
    }

    public void setMessageCoding(String messageCoding) {
        this.messageCoding = messageCoding;
    }

    public String getMessageLength() {
        return messageLength;
    }

    public void setMessageLength(String messageLength) {
        this.messageLength = messageLength;
    }

    public String getMessageContent() {
            return this.messageContent;
    }


    /**
     * The encoding uses the current messageCoding, so the coding must be set before this call. The
     * byte count, not the character count, becomes messageLength. For example, two Chinese
     * characters under coding "2" give 6 bytes.
     */
    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;

        // A null value clears the text but leaves bMsgContent and messageLength as they were.
        if(messageContent!=null){
            try{
                if("1".equals(this.messageCoding)){
                    this.bMsgContent=messageContent.getBytes("gbk");
                }else if("2".equals(this.messageCoding)){
                    this.bMsgContent=messageContent.getBytes("utf-8");
                }else{
                    this.bMsgContent=messageContent.getBytes("ASCII");
                }
            }catch(Exception e){}
            this.messageLength=String.valueOf(this.bMsgContent.length);
        }
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }
}
