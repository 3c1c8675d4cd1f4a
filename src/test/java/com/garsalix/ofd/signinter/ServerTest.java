/*
 * Runs the signing executes against one StubServer, started for the class on a port the system
 * picks and stopped after the last test. Most tests place a seal at (10, 10) on an image OFD
 * through signAndVerify. That helper reads the file back with OfdSignDetails and asserts the first
 * signature verifies before its seal info is checked. The cases cover seals fetched from the seal
 * server and signed by server keys, an image seal built with a server certificate, and a GB seal
 * from the stamp system. They also cover refusals that must carry the server's message, and how a
 * DER signature is laid out as 64 bytes.
 */
package com.garsalix.ofd.signinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.garsalix.TestFiles;
import com.garsalix.ofd.executes.AbstractSign;
import com.garsalix.ofd.executes.OfdElectronicSeal4GB;
import com.garsalix.ofd.executes.OfdElectronicSeal4Image;
import com.garsalix.ofd.executes.OfdElectronicSeal4KG;
import com.garsalix.ofd.executes.OfdGBSignDetails;
import com.garsalix.ofd.executes.OfdSignDetails;
import com.garsalix.ofd.executes.entity.LogEntity;
import com.garsalix.ofd.executes.entity.SealInfo;
import com.garsalix.ofd.executes.entity.SignInfo;
import com.garsalix.ofd.signinter.impl.SignatureInterByGBImpl;
import com.garsalix.ofd.utils.ServerSignUtil;
import com.garsalix.stubs.StubServer;

import java.io.File;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Signing through the signature server, the seal server and the stamp system of the stub server.
 */
public class ServerTest {

    /**
     * Static so that all tests share one server, with the same keys, certificates and seals for
     * the whole class.
     */
    private static StubServer stub;
    private static String signUrl;
    private static String sealUrl;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port; getUrl reports the one actually bound.
        stub = new StubServer(0);
        signUrl = stub.getUrl() + "/sign";
        sealUrl = stub.getUrl() + "/seal";
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    private SealInfo signAndVerify(AbstractSign seal) throws Exception {
        // A new folder on each call, so a test that signs twice works on two separate files.
        return signAndVerify(seal, TestFiles.imageOfd(tmp.newFolder(), "in", 1));
    }

    /** Signs the OFD at (10, 10), and returns its verified signature. */
    private SealInfo signAndVerify(AbstractSign seal, File ofd) throws Exception {
        seal.setXY(10, 10);
        seal.execute(ofd.getPath(), null);
        OfdSignDetails details = new OfdSignDetails();
        details.execute(ofd.getPath(), null);
        // Index 0 holds because each file passed here has been signed exactly once.
        SignInfo info = details.getSignInfos().get(0);
        // The fail reason is the assertion message, so a broken verification says why it failed.
        assertTrue(info.getFailReason(), info.verifySign(details));
        return info.getSealInfo();
    }

    @Test
    public void sealFromSealServerSignedByServerKeys() throws Exception {
        // The seal is chosen by name (index 1 of SEAL_NAMES) and signed with KEY_SN, so the
        // certificate found must be that key's.
        OfdElectronicSeal4KG seal = new OfdElectronicSeal4KG(sealUrl, StubServer.KEY_SN, StubServer.PASSWORD, StubServer.SEAL_NAMES[1]);
        seal.setInter(new SignatureInterByServer(seal, signUrl, StubServer.KEY_SN));
        LogEntity log = new LogEntity();
        seal.setLogEntity(log);
        SealInfo info = signAndVerify(seal);
        assertEquals(StubServer.SEAL_NAMES[1], info.getSealName());
        assertArrayEquals(stub.getCert(StubServer.KEY_SN), info.getCert());
        assertEquals("00", log.getLogType());
        assertEquals("13", log.getLogSort());
        assertEquals(StubServer.KEY_SN, log.getKeySN());
        // The log must carry the seal's esid as its sign SN, the same value that SealInfo reports.
        assertEquals(info.getEsid(), log.getSignSN());

        // The seal is chosen by index 0, and no key SN is given for signing, so the server's
        // default key (empty key SN) must be the one that signed.
        seal = new OfdElectronicSeal4KG(sealUrl, StubServer.KEY_SN, StubServer.PASSWORD, 0);
        seal.setInter(new SignatureInterByServer(seal, signUrl));
        info = signAndVerify(seal);
        assertEquals(StubServer.SEAL_NAMES[0], info.getSealName());
        assertArrayEquals("the default key signs", stub.getCert(""), info.getCert());
    }

    @Test
    public void refusalsCarryTheServerMessage() throws Exception {
        try {
            // An unknown key SN must fail, and the message must end with the server's own text
            // after the client's prefix.
            ServerSignUtil.getCertFromISignatureServer(signUrl, "NOKEY");
            fail("unknown key SN");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("连接签章服务器获取证书异常：密钥不存在:NOKEY"));
        }
        // With a wrong seal password, the seal server's message reaches the caller unchanged as
        // the whole exception message.
        OfdElectronicSeal4KG seal = new OfdElectronicSeal4KG(sealUrl, StubServer.KEY_SN, "654321", 0);
        seal.setInter(new SignatureInterByServer(seal, signUrl, StubServer.KEY_SN));
        try {
            signAndVerify(seal);
            fail("wrong password");
        } catch (RuntimeException e) {
            assertEquals("印章密码错误", e.getMessage());
        }
    }

    @Test
    public void imageSealMadeWithServerCertificate() throws Exception {
        // A seal built locally from the test picture at 40 by 40; its certificate is fetched from
        // the signature server for KEY_SN, and no seal object is handed to SignatureInterByServer.
        OfdElectronicSeal4Image seal = new OfdElectronicSeal4Image(TestFiles.pictureBytes(tmp.getRoot()), "png", 40, 40);
        seal.setISignatureInfo(signUrl, StubServer.KEY_SN);
        seal.setInter(new SignatureInterByServer(null, signUrl, StubServer.KEY_SN));
        SealInfo info = signAndVerify(seal);
        assertArrayEquals(stub.getCert(StubServer.KEY_SN), info.getCert());
        // Seals built this way carry this fixed name.
        assertEquals("自生成印章", info.getSealName());
    }

    @Test
    public void gbSealThroughStampSystem() throws Exception {
        // The GB seal is fetched by ESID with the correct salt, and SignatureInterByGBImpl signs
        // through the same stamp system.
        OfdElectronicSeal4GB seal = new OfdElectronicSeal4GB(stub.getUrl(), StubServer.SALT, StubServer.APPID, StubServer.ESID);
        seal.setVerifySeal(true);
        seal.setInter(new SignatureInterByGBImpl(stub.getUrl(), StubServer.SALT, StubServer.APPID, StubServer.ESID, "order-1", "合同"));
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 1);
        SealInfo info = signAndVerify(seal, ofd);
        assertEquals("4", info.getVersion());
        assertEquals(StubServer.ESID, info.getEsid());
        // The same file is checked again by OfdGBSignDetails, whose first entry must report result
        // true.
        OfdGBSignDetails gbDetails = new OfdGBSignDetails();
        gbDetails.execute(ofd.getPath(), null);
        JSONObject gb = gbDetails.getSignInfos().getJSONObject(0);
        assertTrue(gb.getBooleanValue("result"));

        // A wrong salt makes the check code mismatch; the stamp system's code 1002 and its message
        // must appear in the exception text.
        seal = new OfdElectronicSeal4GB(stub.getUrl(), "wrong", StubServer.APPID, StubServer.ESID);
        try {
            seal.setXY(10, 10);
            seal.execute(ofd.getPath(), null);
            fail("wrong salt");
        } catch (RuntimeException e) {
            assertEquals("从电子印章系统获取印章异常, code=1002, message:校验码错误", e.getMessage());
        }
    }

    @Test
    public void shortSignatureIntegersAreRightAligned() throws Exception {
        BigInteger r = BigInteger.ONE.shiftLeft(240); // 31 bytes
        BigInteger s = BigInteger.ONE.shiftLeft(255); // 32 bytes, encoded with a leading 0
        // Worked case: 2^240 is 0x01 followed by 30 zero bytes, so right-aligned in the first 32
        // bytes it puts 1 at index 1. 2^255 is 0x80 followed by 31 zeros, and once the DER sign
        // byte is dropped, 0x80 lands at index 32.
        byte[] expected = new byte[64];
        expected[1] = 1;
        expected[32] = (byte) 0x80;
        assertArrayEquals(expected, new SignatureInterByServer().dealSignData(
                new DERSequence(new ASN1Encodable[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded()));
    }
}
