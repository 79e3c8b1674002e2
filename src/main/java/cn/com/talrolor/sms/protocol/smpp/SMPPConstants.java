/*
 * Command-id table for SMPP, plus a factory that turns a raw packet into the matching message
 * object. fromBytes reads the id at byte offset 4, picks the subclass, and then lets that object's
 * own fromBytes parse the whole packet.
 */
package cn.com.talrolor.sms.protocol.smpp;

import cn.com.talrolor.sms.protocol.util.ByteUtil;

public class SMPPConstants
{
  public static final int SMPP_BIND_RECEIVER = 1;
  /**
   * Each response id is its request id with the top bit set: 0x80000000 | 1 = 0x80000001, which as
   * a signed int is -2147483647. Likewise, 9 gives -2147483639 and 21 gives -2147483627.
   */
  public static final int SMPP_BIND_RECEIVER_RESP = -2147483647;
  public static final int SMPP_BIND_TRANSMITTER = 9;
  public static final int SMPP_BIND_TRANSMITTER_RESP = -2147483639;
  public static final int SMPP_SUBMIT = 4;
  public static final int SMPP_SUBMIT_RESP = -2147483644;
  public static final int SMPP_DELIVER = 5;
  public static final int SMPP_DELIVER_RESP = -2147483643;
  public static final int SMPP_ACTIVE_TEST = 21;
  public static final int SMPP_ACTIVE_TEST_RESP = -2147483627;
  public static final int SMPP_UNBIND = 6;
  public static final int SMPP_UNBIND_RESP = -2147483642;
  public static final int SMPP_NACK = -2147483648;
  
  public static SMPPBaseMessage fromBytes(byte[] bytes)
    throws Exception
  {
    if (bytes == null) {
      return null;
    }
    // A null array, or anything shorter than the 16-byte header (length, id, status and sequence,
    // four bytes each), yields null.
    if (bytes.length < 16) {
      return null;
    }
    int commandId = ByteUtil.byte2int(bytes, 4);
    
    SMPPBaseMessage baseMsg = null;
    switch (commandId)
    {
    case SMPP_BIND_RECEIVER_RESP: 
      baseMsg = new SMPPBindReceiverResp();
      break;
    case SMPP_BIND_TRANSMITTER_RESP: 
      baseMsg = new SMPPBindTransmitterResp();
      break;
    case SMPP_SUBMIT_RESP: 
      baseMsg = new SMPPSubmitMessageResp();
      break;
    case SMPP_DELIVER_RESP: 
      baseMsg = new SMPPDeliverMessageResp();
      break;
    case SMPP_ACTIVE_TEST_RESP: 
      baseMsg = new SMPPActiveTestMessageResp();
      break;
    case SMPP_UNBIND_RESP: 
      baseMsg = new SMPPUnbindMessageResp();
      break;
    case SMPP_BIND_RECEIVER: 
      baseMsg = new SMPPBindReceiver();
      break;
    case SMPP_BIND_TRANSMITTER: 
      baseMsg = new SMPPBindTransmitter();
      break;
    case SMPP_SUBMIT: 
      baseMsg = new SMPPSubmitMessage();
      break;
    case SMPP_DELIVER: 
      baseMsg = new SMPPDeliverMessage();
      break;
    case SMPP_ACTIVE_TEST: 
      baseMsg = new SMPPActiveTestMessage();
      break;
    case SMPP_UNBIND: 
      baseMsg = new SMPPUnbindMessage();
      break;
    // An unknown id still produces an object: a plain SMPPBaseMessage relabeled SMPP_NACK. As a
    // result, a full-length packet does not return null from this switch.
    default: 
      baseMsg = new SMPPBaseMessage();
      baseMsg.setCommandId(SMPP_NACK);
    }
    baseMsg.fromBytes(bytes);
    return baseMsg;
  }
}
