/*
 * Active_Test request: sets only the command id and relies on SMGPBaseMessage for everything else.
 */
package cn.com.talrolor.sms.protocol.smgp;

/**
 * Active_Test 消息（Request_ID 0x00000004），无消息体
 */
public class SMGPActiveTestMessage extends SMGPBaseMessage {

    public SMGPActiveTestMessage() {
        this.commandId = 0x00000004;
    }
}
