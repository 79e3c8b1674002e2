/*
 * Bodiless reply to the active-test message: the constructor sets SMPP_ACTIVE_TEST_RESP, and
 * toString formats the sequence through sequenceString().
 */
package cn.com.talrolor.sms.protocol.smpp;

public class SMPPActiveTestMessageResp
  extends SMPPBaseMessage
{
  public SMPPActiveTestMessageResp()
  {
    this.commandId = SMPPConstants.SMPP_ACTIVE_TEST_RESP;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPActiveTestMessageResp:[sequenceNumber=").append(sequenceString()).append("]");
    return buffer.toString();
  }
}
