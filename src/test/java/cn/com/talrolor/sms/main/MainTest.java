/*
 * Starts the whole gateway through Main.main, with MongoDB already running. It then logs in once
 * on each of the CMPP, SGIP, SMGP and SMPP ports as test01 with the password secret. A status of 0
 * is expected in every login response.
 */
package cn.com.talrolor.sms.main;

import static org.junit.Assert.*;

import cn.com.talrolor.sms.TestSupport;
import cn.com.talrolor.sms.protocol.cmpp.CmppClient;
import cn.com.talrolor.sms.protocol.sgip.SGIPApi;
import cn.com.talrolor.sms.protocol.sgip.SGIPLoginMessage;
import cn.com.talrolor.sms.protocol.sgip.SGIPLoginRespMessage;
import cn.com.talrolor.sms.protocol.smgp.SMGPApi;
import cn.com.talrolor.sms.protocol.smgp.SMGPLoginMessage;
import cn.com.talrolor.sms.protocol.smgp.SMGPLoginRespMessage;
import cn.com.talrolor.sms.protocol.smpp.SMPPApi;
import cn.com.talrolor.sms.protocol.smpp.SMPPBaseMessage;
import cn.com.talrolor.sms.protocol.smpp.SMPPBindTransmitter;
import cn.com.talrolor.sms.protocol.util.MD5;
import cn.com.talrolor.sms.protocol.util.SequenceGenerator;
import cn.com.talrolor.sms.util.SystemMessage;

import org.junit.Test;

/**
 * The gateway as Main starts it: all four servers on the test ports, each taking a login.
 */
public class MainTest {

    @Test
    public void everyServerTakesALogin() throws Exception {
        TestSupport.startMongo();
        Main.main(new String[0]);

        // TestSupport.connect retries for up to about 10 s, so this waits until the CMPP port
        // listens before the client logs in.
        TestSupport.connect("cmpp_port").close();
        try (CmppClient cmpp = new CmppClient(SystemMessage.getInteger("cmpp_port", 0), 0x30, null)) {
            assertEquals(0, cmpp.login("test01", "secret"));
        }

        SGIPApi sgip = new SGIPApi(TestSupport.connect("sgip_port"));
        SGIPLoginMessage bind = new SGIPLoginMessage();
        // The SGIP bind carries a generated sequence number that is set here by hand.
        bind.setSequenceBytes(SequenceGenerator.generatSGIPSequence());
        bind.setLoginType((byte) 1);
        bind.setLoginName("test01");
        bind.setPassword("secret");
        sgip.sendMsg(bind);
        assertEquals(0, ((SGIPLoginRespMessage) sgip.receiveMsg()).getStatus());
        sgip.close();

        SMGPApi smgp = new SMGPApi(TestSupport.connect("smgp_port"));
        SMGPLoginMessage login = new SMGPLoginMessage();
        login.setClientId("test01");
        // The digit string given to md5Smgp must be the same number sent as the timestamp, or the
        // server's authenticator won't match the client's.
        login.setTimestamp(1217093000);
        login.setClientAuth(MD5.md5Smgp("test01", "secret", "1217093000"));
        login.setVersion((byte) 0x30);
        smgp.sendMsg(login);
        assertEquals(0, ((SMGPLoginRespMessage) smgp.receiveMsg()).getStatus());
        smgp.close();

        SMPPApi smpp = new SMPPApi(TestSupport.connect("smpp_port"));
        SMPPBindTransmitter transmitter = new SMPPBindTransmitter();
        transmitter.setSystemId("test01");
        transmitter.setPassword("secret");
        smpp.sendMsg(transmitter);
        // The bind reply is read as a base message, and only its command status is checked.
        assertEquals(0, ((SMPPBaseMessage) smpp.receiveMsg()).getCommandStatus());
        smpp.close();
    }
}
