/*
 * Starts the Netty CMPP listener once per process through getSingleton. The constructor fills the
 * user, SP and access-number caches, then builds a bootstrap whose child pipeline frames, decodes
 * and handles each connection. Failures inside the try are logged, not thrown, so a caller still
 * gets an instance when loading or binding failed. The port comes from the cmpp_port setting, read
 * when the instance is created.
 */
package cn.com.talrolor.sms.protocol.cmpp.server;

import cn.com.talrolor.sms.handler.ChannelAccessNumHandler;
import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.UserInfoHandler;
import cn.com.talrolor.sms.util.SystemMessage;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty 版 CMPP 服务：按 Total_Length 分帧，每条 PDU 转为字节数组交给该连接自己的 CMPPServerHandler。
 * 处理器写出的都是 ByteBuf，故管道里不放 MessagePacketEncoder。
 */
public class CMPPServer2 {
	private static final Logger log = LoggerFactory.getLogger(CMPPServer2.class);
	/**
	 * Field initializers run before the constructor body, so a cmpp_port value that
	 * Integer.valueOf cannot parse throws out of construction instead of reaching the catch below.
	 */
	private int port = Integer.valueOf(SystemMessage.getString("cmpp_port"));
	private static CMPPServer2 singleton = null;

	/**
	 * Synchronized so that two threads calling it first at the same time cannot both construct the
	 * server, and so cannot both try to bind the port.
	 */
	public static synchronized CMPPServer2 getSingleton() {
		if (singleton == null) {
			singleton = new CMPPServer2();
		}
		return singleton;
	}

	/**
	 * Loads the account caches, then binds; the event loops keep running after this returns.
	 */
	public CMPPServer2() {
		try {
			// The three caches are filled before bind, so no connection is accepted while they are
			// still empty; an exception here skips the bind entirely.
			UserInfoHandler.getInstance().process();
			SpInfoHandler.getInstance().process();
			ChannelAccessNumHandler.getInstance().process();
			ServerBootstrap b = new ServerBootstrap();
			// One thread accepts connections; the worker group, with Netty's default thread count,
			// runs the per-connection pipelines.
			b.group(new NioEventLoopGroup(1), new NioEventLoopGroup())
					.channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							// Total_Length counts the whole PDU, its own 4 bytes included.
							ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1000, 0, 4, -4, 0),
									new MessagePacketDecoder(), new CMPPServerHandler());
						}
					});
			// sync() blocks until the bind finishes and rethrows its failure, for example a port
			// already in use, which the catch below logs.
			b.bind(port).sync();
			log.info("start cmpp server:" + port);
		} catch (Exception e) {
			log.error("cmpp server:" + port + "," + e.getMessage(), e);
		}
	}
}
