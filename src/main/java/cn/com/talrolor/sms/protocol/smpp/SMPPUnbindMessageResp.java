package cn.com.talrolor.sms.protocol.smpp;

public class SMPPUnbindMessageResp
  extends SMPPBaseMessage
{
  public SMPPUnbindMessageResp()
  {
    // -2147483642 is 0x80000006: unbind id 6 with the high bit set.
    this.commandId = -2147483642;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPUnbindMessageResp:[sequenceNumber=").append(sequenceString()).append("]");
    return buffer.toString();
  }
}
