/*
 * Base for blocking gateway connections. open wires up the socket's streams, a subclass's
 * receiveMsg reads through readPdu on one thread, and any thread may call sendMsg, whose writes
 * are serialised on the output stream. connected is volatile, so a close on one thread is seen by
 * a loop polling isConnected on another. Subclasses must call open first, because in and out are
 * null until then.
 */
package cn.com.talrolor.sms.protocol;

import cn.com.talrolor.sms.protocol.util.ByteUtil;
import cn.com.talrolor.sms.util.SPLongMsgTool;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一条阻塞 Socket 上的网关连接（CMPP、SGIP、SMGP、SMPP），其 PDU 都以 4 字节大端总长度开头。
 * 监听线程与推送线程共用一条连接，写入互斥；close() 可在任意线程多次调用。
 */
public abstract class SocketApi implements MsgApi {
    private static final Logger log = LoggerFactory.getLogger(SocketApi.class);

    protected Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private volatile boolean connected;

    protected void open(Socket socket) throws IOException {
        this.socket = socket;
        // Buffered, so readInt and readFully do not each go straight to the socket.
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = socket.getOutputStream();
        this.connected = true;
    }

    /**
     * Reads one whole PDU of min to max bytes, its length field included; null once the peer has
     * gone. A length outside the range is an IOException.
     */
    protected byte[] readPdu(int min, int max) throws IOException {
        try {
            // DataInputStream.readInt reads four bytes big-endian, the network byte order of the
            // length field.
            int len = in.readInt();
            if (len < min || len > max) {
                throw new IOException("invalid packet length:" + len);
            }
            // The length counts its own four bytes, so the array holds the full PDU and the body
            // fills positions 4 to len-1. The max bound limits how much is allocated from a value
            // the peer supplies.
            byte[] bytes = new byte[len];
            ByteUtil.int2byte(len, bytes, 0);
            in.readFully(bytes, 4, len - 4);
            return bytes;
        } catch (EOFException e) {
            return null;
        }
    }

    @Override
    public boolean sendMsg(BaseMessage sendMessage) throws IOException {
        byte[] bytes;
        try {
            bytes = sendMessage.toBytes();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        // Locking on out keeps the PDUs of two threads from interleaving on the wire.
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void close() {
        // Cleared before closing, so other threads stop treating the link as live even if
        // socket.close fails.
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.error("close:" + e.getMessage());
        }
    }

    public String getRemoteIp() {
        return socket.getInetAddress().getHostAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }

    /**
     * A reply's text in UCS-2: one part, or over 70 characters the UDH segments of SPLongMsgTool.
     */
    protected static byte[][] ucs2Parts(String content) {
        // 70 UCS-2 characters are 140 bytes, the payload of one short message; longer text is
        // split by SPLongMsgTool.
        return content.length() > 70 ? SPLongMsgTool.getMsgContent(content)
                : new byte[][] { SPLongMsgTool.UCS2Encoding(content) };
    }
}
