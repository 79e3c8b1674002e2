/*
 * Active_Test_Resp: sets only the command id and relies on SMGPBaseMessage for the rest;
 * SMGPApi.receiveMsg builds this type for 0x80000004.
 */
package cn.com.talrolor.sms.protocol.smgp;

/**
 * Active_Test_Resp 消息（Request_ID 0x80000004），无消息体
 */
public class SMGPActiveTestRespMessage extends SMGPBaseMessage {

    public SMGPActiveTestRespMessage() {
        this.commandId = 0x80000004;
    }
}
