/*
 * Drives the sync-file handlers and checks their effects. The account files are joined into
 * SpInfoCache and the report return codes are loaded into a map. CloseConnetcHandler writes the
 * live CMPP connections to the connect file and closes the connections named in the close file.
 */
package cn.com.talrolor.sms.handler;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.cache.SpInfoCache;
import cn.com.talrolor.sms.protocol.cmpp.server.ConnectManager;
import cn.com.talrolor.sms.util.SystemMessage;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The sync files under sync_file_path: accounts, report return codes, and the CMPP close and
 * connect files.
 */
public class SyncFilesTest {

    /**
     * Resolved once from system.properties or a -D override; every file below lies under it.
     */
    private static final String SYNC = SystemMessage.getString("sync_file_path") + File.separator;

    @Test
    public void accountFilesJoinForEveryLogin() {
        UserInfoHandler.getInstance().process();
        SpInfoHandler.getInstance().process();

        // A lookup by client id alone returns the joined account: sp id, password, access number
        // and IP.
        UserInfo byClientId = SpInfoCache.getSpByCode("test01");
        assertEquals("901234", byClientId.getSpId());
        assertEquals("secret", byClientId.getPassword());
        assertEquals("10690001", byClientId.getUnicom_num());
        assertEquals("127.0.0.1", byClientId.getSpIp());

        // A lookup by sp id plus login name returns an account whose user_id is the two joined by
        // an underscore.
        UserInfo byLogin = SpInfoCache.getSpByCode("901234", "test01");
        assertEquals("901234_test01", byLogin.getUser_id());
        // Unknown names give null instead of throwing.
        assertNull(SpInfoCache.getSpByCode("nobody"));
        assertNull(SpInfoCache.getSpByCode("901234", "nobody"));
    }

    @Test
    public void reportReturnCodesLoad() {
        // Constructing the handler loads the map that the static getter then returns.
        new ReportReturnCodeHandler();
        assertEquals("delivered", ReportReturnCodeHandler.getReturn_code_map().get("DELIVRD"));
    }

    @Test
    public void closeFileClosesOneConnectionOrAllOfAnSp() throws Exception {
        EmbeddedChannel one = new EmbeddedChannel(), two = new EmbeddedChannel(), three = new EmbeddedChannel();
        // Two connections under sp 901234 and one under 777 make it possible to tell closing one
        // connection from closing a whole sp.
        ConnectManager.addConnect("901234", "conn-901234-1", new ConnectManager("127.0.0.1", 1, "901234", "conn-901234-1", "t", one));
        ConnectManager.addConnect("901234", "conn-901234-2", new ConnectManager("127.0.0.1", 2, "901234", "conn-901234-2", "t", two));
        ConnectManager.addConnect("777", "conn-777-1", new ConnectManager("127.0.0.1", 3, "777", "conn-777-1", "t", three));
        CloseConnetcHandler handler = CloseConnetcHandler.getInstance();

        // Writes each connection as a line of sp id, connection id, IP, port and the last
        // constructor field.
        handler.printCmppInfo();
        String connect = new String(Files.readAllBytes(new File(SYNC + "cmpp/connect").toPath()), "utf-8");
        assertTrue(connect, connect.contains("901234,conn-901234-2,127.0.0.1,2,t"));

        File close = new File(SYNC + "cmpp/close");
        // A line naming an sp and a connection id closes only that channel.
        Files.write(close.toPath(), "901234,conn-901234-1\n".getBytes());
        handler.process();
        assertFalse(one.isOpen());
        assertTrue(two.isOpen());

        // A * in place of the connection id closes every connection of sp 777 and leaves 901234's
        // open.
        Files.write(close.toPath(), "777,*\n".getBytes());
        handler.process();
        assertFalse(three.isOpen());
        assertTrue(two.isOpen());
    }
}
