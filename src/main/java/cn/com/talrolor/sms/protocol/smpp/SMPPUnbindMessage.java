package cn.com.talrolor.sms.protocol.smpp;

public class SMPPUnbindMessage
  extends SMPPBaseMessage
{
  public SMPPUnbindMessage()
  {
    // 6 is 0x00000006; the response id is 0x80000006.
    this.commandId = 6;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPUnbindMessage:[sequenceNumber=").append(sequenceString()).append("]");
    return buffer.toString();
  }
}
