/*
 * Bodiless message with no other fields: the constructor sets SMPP_UNBIND, and toString reports
 * the sequence through sequenceString().
 */
package cn.com.talrolor.sms.protocol.smpp;

public class SMPPUnbindMessage
  extends SMPPBaseMessage
{
  public SMPPUnbindMessage()
  {
    this.commandId = SMPPConstants.SMPP_UNBIND;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPUnbindMessage:[sequenceNumber=").append(sequenceString()).append("]");
    return buffer.toString();
  }
}
