/*
 * Copies every readable byte of each incoming buffer into a new array and passes that array on.
 * Packet framing must happen earlier in the pipeline, because this takes whatever bytes arrived.
 */
package cn.com.talrolor.sms.protocol.cmpp.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * 消息解码器，将可读字节读为字节数组
 */

public class MessagePacketDecoder extends MessageToMessageDecoder<ByteBuf> {
	@Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // An empty buffer yields a zero-length array.
        int byteLength = in.readableBytes();
        byte[] cmdBytes = new byte[byteLength];
        in.readBytes(cmdBytes);
        out.add(cmdBytes);
    }
}
