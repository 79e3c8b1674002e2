package cn.com.talrolor.sms.protocol.smpp;

public class SMPPActiveTestMessageResp
  extends SMPPBaseMessage
{
  public SMPPActiveTestMessageResp()
  {
    // -2147483627 is 0x80000015: request id 21 with the high bit set.
    this.commandId = -2147483627;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPActiveTestMessageResp:[sequenceNumber=").append(sequenceString()).append("]");
    return buffer.toString();
  }
}
