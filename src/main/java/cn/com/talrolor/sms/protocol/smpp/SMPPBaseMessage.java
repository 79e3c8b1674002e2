/*
 * Base codec for SMPP PDUs. fromBytes strips the 16-byte header and passes the body to setBody.
 * toBytes wraps getBody's output in a header whose command_length it computes. Subclasses fix
 * commandId and override the body hooks. The base hooks drop the body, so an unknown command
 * re-encodes as a header alone.
 */
package cn.com.talrolor.sms.protocol.smpp;

import cn.com.talrolor.sms.protocol.BaseMessage;
import cn.com.talrolor.sms.protocol.util.ByteUtil;

/**
 * SMPP 3.4 消息基类：16 字节消息头（command_length、command_id、command_status、sequence_number），
 * 消息体由子类的 setBody/getBody 解析与组装。未知命令以本类实例表示。
 */
public class SMPPBaseMessage extends BaseMessage {
    protected int commandId;
    protected int commandStatus;
    protected int sequenceNumber;

    /**
     * commandId is fixed by the class (or set by SMPPConstants for unknown ids), so only the
     * status, the sequence and the body are read here.
     */
    public void fromBytes(byte[] all) throws Exception {
        this.commandStatus = ByteUtil.byte2int(all, 8);
        this.sequenceNumber = ByteUtil.byte2int(all, 12);
        // command_length is not checked against the array; the body is whatever follows byte 16.
        byte[] body = new byte[all.length - 16];
        System.arraycopy(all, 16, body, 0, body.length);
        setBody(body);
    }

    public byte[] toBytes() throws Exception {
        byte[] body = getBody();
        byte[] all = new byte[16 + body.length];
        // command_length includes the header, so an empty body gives 16.
        ByteUtil.int2byte(all.length, all, 0);
        ByteUtil.int2byte(this.commandId, all, 4);
        ByteUtil.int2byte(this.commandStatus, all, 8);
        ByteUtil.int2byte(this.sequenceNumber, all, 12);
        System.arraycopy(body, 0, all, 16, body.length);
        return all;
    }

    protected void setBody(byte[] body) throws Exception {
    }

    protected byte[] getBody() throws Exception {
        return new byte[0];
    }

    /**
     * Returns the sequence number in decimal; the subclasses' toString methods use it.
     */
    public String sequenceString() {
        return String.valueOf(this.sequenceNumber);
    }

    public int getCommandId() {
        return this.commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public int getCommandStatus() {
        return this.commandStatus;
    }

    public void setCommandStatus(int commandStatus) {
        this.commandStatus = commandStatus;
    }

    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String toString() {
        return "SMPPBaseMessage:[commandId=" + this.commandId + ",sequenceNumber=" + this.sequenceNumber + "]";
    }
}
