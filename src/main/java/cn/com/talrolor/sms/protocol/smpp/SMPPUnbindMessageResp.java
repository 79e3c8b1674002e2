/*
 * Bodiless reply to the unbind message: the constructor sets SMPP_UNBIND_RESP, and toString
 * formats the sequence via sequenceString().
 */
package cn.com.talrolor.sms.protocol.smpp;

public class SMPPUnbindMessageResp
  extends SMPPBaseMessage
{
  public SMPPUnbindMessageResp()
  {
    this.commandId = SMPPConstants.SMPP_UNBIND_RESP;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPUnbindMessageResp:[sequenceNumber=").append(sequenceString()).append("]");
    return buffer.toString();
  }
}
