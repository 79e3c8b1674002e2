/*
 * Serializes outgoing messages by casting each one to CMPPBaseMessage and writing the bytes from
 * its toBytes() into the output buffer.
 */
package cn.com.talrolor.sms.protocol.cmpp.server;

import cn.com.talrolor.sms.protocol.cmpp.CMPPBaseMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class MessagePacketEncoder extends MessageToByteEncoder<Object> {
	@Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
		// The encoder accepts every Object, so a message of any other type fails here with
		// ClassCastException.
		CMPPBaseMessage baseMsg = (CMPPBaseMessage)msg;
		byte[] bytes = baseMsg.toBytes();
        out.writeBytes(bytes);
    }
}
