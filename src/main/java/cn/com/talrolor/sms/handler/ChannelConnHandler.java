/*
 * Immutable pair of a Netty ChannelHandlerContext and the name it was created with; both are fixed
 * at construction and exposed only through getters.
 */
package cn.com.talrolor.sms.handler;

import io.netty.channel.ChannelHandlerContext;

/**
 * One Netty CMPP connection and its ConnectManager name.
 */
public class ChannelConnHandler {

    private ChannelHandlerContext ctx;

    private String name;

    public ChannelConnHandler(ChannelHandlerContext ctx, String name) {
        this.ctx = ctx;
        this.name = name;
    }

    public ChannelHandlerContext getCtx() {
        return ctx;
    }

    public String getName() {
        return name;
    }
}
