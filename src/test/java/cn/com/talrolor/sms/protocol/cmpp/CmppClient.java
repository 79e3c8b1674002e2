/*
 * Acts as a CMPP SP over a plain socket for the server tests: it logs in, sends submits and
 * Deliver_Resps, and reads framed PDUs back through the project's own message classes. Every PDU
 * goes through read, which rebuilds the full frame and decodes it by version. next filters that
 * stream by type and predicate, so responses and pushed Delivers can arrive in any order.
 */
package cn.com.talrolor.sms.protocol.cmpp;

import cn.com.talrolor.sms.protocol.cmpp30.CMPPDeliverRespMessage30;
import cn.com.talrolor.sms.protocol.cmpp30.CMPPSubmitMessage30;
import cn.com.talrolor.sms.protocol.util.MD5;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Predicate;

/**
 * A CMPP SP for the tests, built on the project's message classes.
 */
public class CmppClient implements AutoCloseable {

    /**
     * Public so that tests can write raw, malformed frames straight to the stream.
     */
    public final Socket socket = new Socket();

    /**
     * Wraps the socket input once, and read is its only user, so frames are consumed in order.
     */
    private final DataInputStream in;

    /**
     * Either 0x20 or 0x30; it decides which message classes are built and how incoming frames are
     * decoded.
     */
    public final byte version;

    /** Src_Id of the submits; null sends the field empty. */
    public String srcId = "1069000123";

    /**
     * A non-null localIp binds the socket to that source address before connecting, which lets
     * tests log in from an address the account does not allow.
     */
    public CmppClient(int port, int version, String localIp) throws IOException {
        this.version = (byte) version;
        if (localIp != null) {
            socket.bind(new InetSocketAddress(localIp, 0));
        }
        // Always connects to the loopback address; only the port varies.
        socket.connect(new InetSocketAddress("127.0.0.1", port));
        // With the 30 s read timeout, a missing message fails with SocketTimeoutException instead
        // of hanging, and tests shorten it to check that nothing comes.
        socket.setSoTimeout(30000);
        in = new DataInputStream(socket.getInputStream());
    }

    /** Connects and returns the Connect_Resp status (timestamp 0101010101 checks the padding). */
    public int login(String clientId, String password) throws Exception {
        CMPPLoginMessage m = new CMPPLoginMessage();
        m.setClientId(clientId);
        m.setVersion(version);
        // As an int, the timestamp loses its leading zero, while the authenticator uses the
        // ten-digit string, so login succeeds only if the server pads the number back to ten
        // digits.
        m.setTimestamp(101010101);
        m.setClientAuth(MD5.md5Cmpp(clientId, password, "0101010101"));
        send(m);
        // Takes the first Connect_Resp of either version, with no sequence check.
        CMPPLoginRespBase r = next(CMPPLoginRespBase.class, x -> true);
        // The 2.0 and 3.0 responses have no shared status getter, so the status is read from
        // whichever class came back.
        return r instanceof CMPPLoginRespMessage ? ((CMPPLoginRespMessage) r).getStatus() : ((cn.com.talrolor.sms.protocol.cmpp30.CMPPLoginRespMessage30) r).getStatus();
    }

    public CMPPMsgIdRespBase submit(String mdn, int fmt, int udhi, byte[] content) throws Exception {
        CMPPSubmitBase s = version == 0x30 ? new CMPPSubmitMessage30() : new CMPPSubmitMessage();
        // The mdn hash serves as the sequence number, so the Submit_Resp can be matched to this
        // submit. Callers wait for each reply before sending the next submit to the same number.
        s.setSequenceNumber(mdn.hashCode());
        s.setDestTermIdArray(new String[] { mdn });
        s.setSrcId(srcId);
        s.setMsgFmt((byte) fmt);
        s.setTpUdhi((byte) udhi);
        s.setBMsgContent(content);
        send(s);
        // Returns null if the server closes the link before a matching response arrives.
        return next(CMPPMsgIdRespBase.class, r -> r.getSequenceNumber() == mdn.hashCode());
    }

    public void deliverResp(byte[] msgId) throws Exception {
        // Only the Msg_Id is set; the status keeps the message class's default value.
        CMPPMsgIdRespBase r = version == 0x30 ? new CMPPDeliverRespMessage30() : new CMPPDeliverRespMessage();
        r.setMsgId(msgId);
        send(r);
    }

    public void send(CMPPBaseMessage m) throws Exception {
        // Writes the whole encoded PDU in one call, so frames are not interleaved within this
        // client.
        socket.getOutputStream().write(m.toBytes());
    }

    /** Reads one PDU; null once the server has closed the link. */
    public CMPPBaseMessage read() throws Exception {
        int len;
        try {
            // The first 4 bytes are Total_Length, which includes those 4 bytes.
            len = in.readInt();
        } catch (java.io.EOFException | java.net.SocketException e) {
            // A closed link maps to null, while a read timeout is not a SocketException and still
            // propagates.
            return null;
        }
        // The buffer holds the whole PDU: the rest is read from offset 4, and then the length is
        // written back big-endian (length 21 gives bytes 0,0,0,21), so fromBytes gets an intact
        // frame.
        byte[] b = new byte[len];
        in.readFully(b, 4, len - 4);
        b[0] = (byte) (len >>> 24);
        b[1] = (byte) (len >>> 16);
        b[2] = (byte) (len >>> 8);
        b[3] = (byte) len;
        return CMPPConstants.fromBytes(b, version);
    }

    /** Reads until a message of the type that matches comes, skipping others. */
    @SuppressWarnings("unchecked")
    public <T> T next(Class<T> type, Predicate<T> match) throws Exception {
        // Messages that don't match are dropped, so a caller waiting for one type may consume
        // pushes that another wait would have wanted.
        for (CMPPBaseMessage m = read(); m != null; m = read()) {
            if (type.isInstance(m) && match.test((T) m)) {
                return (T) m;
            }
        }
        return null;
    }

    /** The report inside a status-report Deliver. */
    public CMPPReportData report(CMPPDeliverBase d) {
        // The report body is 60 bytes in 2.0 and 71 in 3.0, so the parser class has to follow the
        // client's version.
        CMPPReportData r = version == 0x30 ? new cn.com.talrolor.sms.protocol.cmpp30.CMPPReportData30() : new CMPPReportData();
        r.fromBytes(d.getBMsgContent());
        return r;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
