package cn.com.talrolor.sms.protocol;

/**
 * 各协议消息的公共父类（CMPP、SGIP、SMGP、SMPP），供 MsgApi 收发。
 */
public abstract class BaseMessage {

    /**
     * The whole PDU, header included.
     */
    public abstract byte[] toBytes() throws Exception;
}
