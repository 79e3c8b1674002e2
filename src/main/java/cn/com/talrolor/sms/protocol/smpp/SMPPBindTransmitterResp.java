/*
 * Reply to the transmitter bind that holds only systemId. setBody fills it from the body's first C
 * string, and getBody emits it in the same form, so the two stay symmetric. The toString output
 * includes commandStatus, the field to check when a bind fails.
 */
package cn.com.talrolor.sms.protocol.smpp;

import cn.com.talrolor.sms.protocol.util.ByteBuffer;

public class SMPPBindTransmitterResp
  extends SMPPBaseMessage
{
  private String systemId;
  
  public SMPPBindTransmitterResp()
  {
    this.commandId = SMPPConstants.SMPP_BIND_TRANSMITTER_RESP;
  }
  
  public String getSystemId()
  {
    return this.systemId;
  }
  
  public void setSystemId(String systemId)
  {
    this.systemId = systemId;
  }
  
  protected void setBody(byte[] bodyBytes)
    throws Exception
  {
    try
    {
      // Null or zero-length bodies are skipped, so systemId keeps whatever it held before; a parse
      // error is printed and swallowed.
      if ((bodyBytes != null) && (bodyBytes.length > 0))
      {
        ByteBuffer bb = new ByteBuffer();
        bb.setBuffer(bodyBytes);
        this.systemId = bb.removeCString();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  protected byte[] getBody()
    throws Exception
  {
    ByteBuffer buffer = new ByteBuffer();
    buffer.appendCString(this.systemId);
    return buffer.getBuffer();
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPBindTransmitterResp:[sequenceNumber=").append(sequenceString()).append(",");
    buffer.append("commandStatus=").append(this.commandStatus);
    buffer.append(",systemId=").append(this.systemId).append("]");
    return buffer.toString();
  }
}
