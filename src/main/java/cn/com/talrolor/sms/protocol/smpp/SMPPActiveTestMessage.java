/*
 * Bodiless message whose constructor sets the command id to SMPP_ACTIVE_TEST; toString reports
 * only the sequence number, read straight from the field.
 */
package cn.com.talrolor.sms.protocol.smpp;

public class SMPPActiveTestMessage
  extends SMPPBaseMessage
{
  public SMPPActiveTestMessage()
  {
    this.commandId = SMPPConstants.SMPP_ACTIVE_TEST;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPActiveTestMessage:[sequenceNumber=").append(this.sequenceNumber).append("]");
    return buffer.toString();
  }
}
