/*
 * Bind-as-transmitter request with four C-string fields and three single-byte fields. setBody
 * reads them in a fixed order and getBody writes them in exactly that order, so a new field must
 * go into both at the same position or every later field shifts. toString prints every field, the
 * password included. Only systemId, password, systemType and interfaceVersion have accessors;
 * addrTon, addrNpi and addressRange change only by parsing a body.
 */
package cn.com.talrolor.sms.protocol.smpp;

import cn.com.talrolor.sms.protocol.util.ByteBuffer;

public class SMPPBindTransmitter
  extends SMPPBaseMessage
{
  private String systemId;
  private String password;
  private String systemType;
  private byte interfaceVersion;
  /**
   * Both default to 1, so a message built by hand and encoded without parsing sends 1 for each.
   */
  private byte addrTon = 1;
  private byte addrNpi = 1;
  private String addressRange;
  
  public SMPPBindTransmitter()
  {
    this.commandId = SMPPConstants.SMPP_BIND_TRANSMITTER;
  }
  
  protected void setBody(byte[] bodyBytes)
    throws Exception
  {
    // Fields are consumed left to right: systemId, password, systemType, then the version, TON and
    // NPI bytes, then addressRange. If reading stops early, the exception is printed and
    // swallowed, so fields already read keep their new values and the rest keep their earlier
    // ones.
    try
    {
      ByteBuffer bb = new ByteBuffer();
      bb.setBuffer(bodyBytes);
      this.systemId = bb.removeCString();
      this.password = bb.removeCString();
      this.systemType = bb.removeCString();
      this.interfaceVersion = bb.removeByte();
      this.addrTon = bb.removeByte();
      this.addrNpi = bb.removeByte();
      this.addressRange = bb.removeCString();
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
    buffer.appendCString(this.password);
    buffer.appendCString(this.systemType);
    buffer.appendByte(this.interfaceVersion);
    buffer.appendByte(this.addrTon);
    buffer.appendByte(this.addrNpi);
    buffer.appendCString(this.addressRange);
    return buffer.getBuffer();
  }
  
  public String getSystemId()
  {
    return this.systemId;
  }
  
  public void setSystemId(String systemId)
  {
    this.systemId = systemId;
  }
  
  public String getPassword()
  {
    return this.password;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  public String getSystemType()
  {
    return this.systemType;
  }
  
  public void setSystemType(String systemType)
  {
    this.systemType = systemType;
  }
  
  public byte getInterfaceVersion()
  {
    return this.interfaceVersion;
  }
  
  public void setInterfaceVersion(byte interfaceVersion)
  {
    this.interfaceVersion = interfaceVersion;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPBindTransmitter:[sequenceNumber=").append(sequenceString()).append(",");
    buffer.append("systemId=").append(this.systemId).append(",");
    buffer.append("password=").append(this.password).append(",");
    buffer.append("systemType=").append(this.systemType).append(",");
    buffer.append("interfaceVersion=").append(this.interfaceVersion).append(",");
    buffer.append("addrTon=").append(this.addrTon).append(",");
    buffer.append("addrNpi=").append(this.addrNpi).append(",");
    buffer.append("addressRange=").append(this.addressRange).append("]");
    return buffer.toString();
  }
}
