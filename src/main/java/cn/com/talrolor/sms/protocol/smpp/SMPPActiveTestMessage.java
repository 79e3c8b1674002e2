package cn.com.talrolor.sms.protocol.smpp;

public class SMPPActiveTestMessage
  extends SMPPBaseMessage
{
  public SMPPActiveTestMessage()
  {
    // 21 is 0x00000015; its response is the same id with the high bit set.
    this.commandId = 21;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPActiveTestMessage:[sequenceNumber=").append(this.sequenceNumber).append("]");
    return buffer.toString();
  }
}
