/*
 * Exercises signing with seal pictures and seal data at the four placements: XY, keyword,
 * cross-page and semantic-tree node. Signatures are then read back through OfdSignDetails,
 * verified, and removed with DeleteSignature. Helper methods build an image seal with a fixed name
 * and signer, list a file's signatures, and read one Sign_n/Signature.xml entry. Most tests sign a
 * TestFiles OFD in place and check the Boundary and Clip values in the XML. Failure cases check
 * that the file is unchanged or that no Signatures.xml was written.
 */
package com.garsalix.ofd.executes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsalix.TestFiles;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.SM2;
import com.garsalix.exception.KGVerifyException;
import com.garsalix.ofd.core.BuildSealData;
import com.garsalix.ofd.core.KGTextFinder;
import com.garsalix.ofd.core.MyContentSigner;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.enmu.KGQfzModeEnum;
import com.garsalix.ofd.executes.entity.Position;
import com.garsalix.ofd.executes.entity.SealInfo;
import com.garsalix.ofd.executes.entity.SignInfo;
import com.garsalix.ofd.signinter.SignatureInterByKey;
import com.garsalix.ofd.signinter.SignatureInterNoCert;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Signing with a seal, at the four placements; reading, verifying and deleting signatures.
 */
public class SignTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new seal is built on each call with a 40 by 30 stamp size, so settings from one signing
     * never carry into the next.
     */
    private OfdElectronicSeal4Image imageSeal() throws Exception {
        OfdElectronicSeal4Image seal = new OfdElectronicSeal4Image(TestFiles.pictureBytes(tmp.getRoot()), "png", 40, 30);
        seal.setSignName("自生成印章");
        seal.setInter(new SignatureInterNoCert());
        return seal;
    }

    /**
     * The details job only reads the file, so the output path is null.
     */
    private List<SignInfo> details(File ofd) throws Exception {
        OfdSignDetails details = new OfdSignDetails();
        details.execute(ofd.getPath(), null);
        return details.getSignInfos();
    }

    private String signature(File ofd, int n) throws Exception {
        // Returns null when the entry is missing, which the assertNull checks rely on.
        return TestFiles.entry(ofd, "Doc_0/Signs/Sign_" + n + "/Signature.xml");
    }

    @Test
    public void signTwiceAtXYListAndVerify() throws Exception {
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 2);
        File signed = new File(tmp.getRoot(), "signed.ofd");
        OfdElectronicSeal4Image seal = imageSeal();
        // With no pages set, the seal goes on both pages; lower-left 10, 20 plus the 40 by 30 size
        // gives urx 50 and ury 50.
        seal.setXY(10, 20);
        seal.execute(ofd.getPath(), signed.getPath());
        seal = imageSeal();
        seal.setPagens(new int[]{2});
        seal.setXY(50, 60);
        seal.execute(signed.getPath(), null);

        assertTrue(TestFiles.entry(signed, "OFD.xml").contains("<ofd:Signatures>/Doc_0/Signs/Signatures.xml</ofd:Signatures>"));
        String signatures = TestFiles.entry(signed, "Doc_0/Signs/Signatures.xml");
        // The two signatures use folders Sign_0 and Sign_1, and MaxSignId records 2.
        assertTrue(signatures.contains("<ofd:MaxSignId>2</ofd:MaxSignId>"));
        assertTrue(signatures.contains("BaseLoc=\"Sign_1/Signature.xml\""));
        assertTrue(signature(signed, 1).contains("<ofd:BaseLoc>/Doc_0/Signs/Sign_1/Seal.esl</ofd:BaseLoc>"));

        List<SignInfo> infos = details(signed);
        assertEquals(2, infos.size());
        SealInfo first = infos.get(0).getSealInfo();
        assertArrayEquals(new int[]{1, 2}, first.getPagen());
        assertEquals(10f, first.getLlx(), 0);
        assertEquals(50f, first.getUrx(), 0);
        assertEquals(50f, first.getUry(), 0);
        assertEquals("自生成印章", first.getSealName());
        assertEquals("2", first.getVersion());
        assertEquals(14, first.getSignDate().length());
        // valid for the image seal's default five years, read back as yyyyMMddHHmmss
        assertEquals(Long.parseLong(first.getValidStart()) + 50000000000L, Long.parseLong(first.getValidEnd()));
        assertArrayEquals(new int[]{2}, infos.get(1).getSealInfo().getPagen());
        assertEquals(60f, infos.get(1).getSealInfo().getLly(), 0);
        // verifySign needs the details instance that read the signatures, so a new one is made
        // here instead of reusing the list.
        OfdSignDetails details = new OfdSignDetails();
        details.execute(signed.getPath(), null);
        for (SignInfo info : details.getSignInfos()) {
            assertTrue(info.getFailReason(), info.verifySign(details));
        }

        // without MaxSignId the next folder follows the number of the last BaseLoc
        GarsaLixUtils.writeToZip(new net.lingala.zip4j.core.ZipFile(signed), "Doc_0/Signs/Signatures.xml", signatures
                .replaceAll("<ofd:MaxSignId>.*</ofd:MaxSignId>", "").replace("Sign_1/", "Sign_10/").getBytes("UTF-8"));
        seal = imageSeal();
        seal.setXY(10, 20);
        seal.execute(signed.getPath(), null);
        assertTrue(signature(signed, 11).contains("<ofd:BaseLoc>/Doc_0/Signs/Sign_11/Seal.esl</ofd:BaseLoc>"));
        // The last BaseLoc folder is Sign_10, so the new signature goes to Sign_11 and MaxSignId
        // becomes 12, written before the first Signature.
        assertTrue(TestFiles.entry(signed, "Doc_0/Signs/Signatures.xml").contains("<ofd:MaxSignId>12</ofd:MaxSignId><ofd:Signature "));
    }

    @Test
    public void sealGoesOverTheKeyword() throws Exception {
        File ofd = TestFiles.textOfd(tmp.getRoot());
        OfdElectronicSeal4Image seal = imageSeal();
        seal.setKeyword("签章", true);
        seal.execute(ofd.getPath(), null);
        Matcher m = Pattern.compile("<ofd:StampAnnot PageRef=\"1\" ID=\"01\" Boundary=\"([\\d.]+) ([\\d.]+) 40.0 30.0\"/>")
                .matcher(signature(ofd, 0));
        assertTrue(signature(ofd, 0), m.find());
        // "签章" runs from x 30 to 45 at y 100: the seal is centred there
        assertEquals(37.5 - 20, Float.parseFloat(m.group(1)), 3);
        // y 100 minus half the 30 stamp height gives 85, with a tolerance of 5.
        assertEquals(100 - 15, Float.parseFloat(m.group(2)), 5);

        // A new folder is used so this second file does not collide with the signed one.
        File plain = TestFiles.textOfd(tmp.newFolder());
        byte[] before = Files.readAllBytes(plain.toPath());
        seal = imageSeal();
        seal.setKeyword("丙方", true);
        try {
            seal.execute(plain.getPath(), null);
            fail("keyword not on the pages");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("未找到"));
        }
        // A missing keyword throws a message containing 未找到 and leaves the file byte for byte the
        // same.
        assertArrayEquals(before, Files.readAllBytes(plain.toPath()));
    }

    @Test
    public void keywordPositionsOnAPage() throws Exception {
        // Two TextObjects are built inline; the first has a CTM that scales x by 2, and its second
        // TextCode has no X of its own.
        String page = "<ofd:Page " + TestFiles.OFD_NS + "><ofd:Content><ofd:Layer ID=\"1\">"
                + "<ofd:TextObject ID=\"2\" Boundary=\"10 100 100 10\" Size=\"5\" CTM=\"2 0 0 1 0 0\">"
                + "<ofd:TextCode X=\"1\" Y=\"5\">AB</ofd:TextCode><ofd:TextCode Y=\"5\" DeltaX=\"3\">CD</ofd:TextCode></ofd:TextObject>"
                + "<ofd:TextObject ID=\"3\" Boundary=\"10 150 100 10\" Size=\"5\"><ofd:TextCode X=\"0\" Y=\"5\">EF</ofd:TextCode>"
                + "</ofd:TextObject></ofd:Layer></ofd:Content></ofd:Page>";
        KGTextFinder finder = new KGTextFinder(DocumentHelper.parseText(page));
        new KGTextFinder(DocumentHelper.parseText(page.replace("CD", "GH"))); // another page's finder
        finder.parseContentDoc();
        // The seal size is set before searching, so each Position's x is already shifted by half
        // the seal width.
        finder.setSeal(40, 30);
        Position p = finder.TextFinder("CD", true).get(0);
        // CTM a 2: "AB" at x 10 + 2, "CD" goes on from the scaled X, D 6 further; D is half of 5 * 2 wide
        assertEquals(12f, p.getLlx(), 0.01);
        assertEquals(18f + 5, p.getUrx(), 0.01);
        // The midpoint of llx 12 and urx 23 is 17.5; minus half the seal width, 20, gives -2.5.
        assertEquals(12f + 5.5f - 20, p.getX(), 0.01);
    }

    @Test
    public void crossPageSeal() throws Exception {
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 3);
        OfdElectronicSeal4Image seal = imageSeal();
        // The 100 is the seal's y on every page, as the Boundary values below show.
        seal.setQfz(KGQfzModeEnum.ALLPAGE, 100);
        seal.execute(ofd.getPath(), null);
        String xml = signature(ofd, 0);
        // page width 79, slice 40 / 3: slice i shows at the right edge, clipped from slice 1 on
        float slice = 40f / 3;
        // Slice 0 starts at 79 - 13.33 = 65.67 with no Clip; slice 1 starts at 79 - 26.67 = 52.33
        // and has a Clip.
        assertTrue(xml, xml.contains("Boundary=\"" + (79 - slice) + " 100.0 40.0 30.0\"/>"));
        assertTrue(xml, xml.contains("Boundary=\"" + (79 - 2 * slice) + " 100.0 40.0 30.0\" Clip=\""));
        assertEquals(3, TestFiles.count(xml, "<ofd:StampAnnot "));
        assertEquals(2, TestFiles.count(xml, "Clip="));

        ofd = TestFiles.imageOfd(tmp.newFolder(), "odd", 3);
        seal = imageSeal();
        seal.setQfz(KGQfzModeEnum.ODDPAGE, 100);
        seal.execute(ofd.getPath(), null);
        xml = signature(ofd, 0);
        // With ODDPAGE on three pages only two pages are stamped, so each slice is 20 wide: 79 -
        // 20 = 59, then 79 - 40 = 39, clipped from x 20.
        assertEquals(2, TestFiles.count(xml, "<ofd:StampAnnot "));
        assertTrue(xml, xml.contains("PageRef=\"10\" ID=\"01\" Boundary=\"59.0 100.0 40.0 30.0\"/>"));
        assertTrue(xml, xml.contains("Boundary=\"39.0 100.0 40.0 30.0\" Clip=\"20.0 0 20.0 30.0\"/>"));
    }

    @Test
    public void sealOnSemanticTreeNode() throws Exception {
        File ofd = TestFiles.textOfd(tmp.getRoot());
        OfdElectronicSeal4Image seal = imageSeal();
        seal.setSemanticTree("Seal");
        seal.execute(ofd.getPath(), null);
        // object 12 on page 2: Boundary 20 100 60 10, centre 50 105
        assertTrue(signature(ofd, 0), signature(ofd, 0).contains("PageRef=\"2\" ID=\"01\" Boundary=\"30.0 90.0 40.0 30.0\""));
    }

    @Test
    public void twoStepSigningWithClientKey() throws Exception {
        TestFiles.Key key = new TestFiles.Key();
        // the key's certificate, issued to CN=张三 by an authority, CN=测试CA
        byte[] cert = new X509v3CertificateBuilder(new X500Name("CN=测试CA, O=Test"), BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=张三, O=Test"),
                new X509CertificateHolder(key.cert).getSubjectPublicKeyInfo()).build(new MyContentSigner(key.pair)).getEncoded();
        KGBase64 base64 = new KGBase64();
        byte[] picture = TestFiles.pictureBytes(tmp.getRoot());
        // Each case gives the seal type, the seal data and the version the details must report.
        Object[][] cases = {{"GM", TestFiles.v2Seal(picture, 0, 5), "2"}, {"GB", TestFiles.v4Seal(key, picture, "32010000000002"), "4"}};
        for (Object[] c : cases) {
            File ofd = TestFiles.imageOfd(tmp.newFolder(), "in", 1);
            SignatureInterByKey inter = new SignatureInterByKey(base64.encode(cert), null);
            inter.setSealType((String) c[0]);
            OfdElectronicSeal seal = new OfdElectronicSeal();
            seal.setInter(inter);
            seal.setSealMsg((byte[]) c[1]);
            seal.setSealSize(40, 40);
            seal.setXY(20, 20);
            // execute prepares the signature without SignedValue.dat; getToSignData returns the
            // Base64 digest, which is signed with SM2 and handed to addSignData to finish the
            // file, so the calls must run in this order.
            seal.execute(ofd.getPath(), null);
            assertNull("signed in the second step", TestFiles.bytes(ofd, "Doc_0/Signs/Sign_0/SignedValue.dat"));
            seal.addSignData(SM2.getInstance().sign(key.pair, base64.decode(seal.getToSignData())));

            OfdSignDetails details = new OfdSignDetails();
            details.execute(ofd.getPath(), null);
            SignInfo info = details.getSignInfos().get(0);
            assertEquals(c[2], info.getSealInfo().getVersion());
            // The certificate read back must be exactly the bytes handed to the signer.
            assertArrayEquals(cert, info.getSealInfo().getCert());
            assertEquals("the certificate's subject", "张三", info.getSealInfo().getUserName());
            assertTrue(c[0] + ": " + info.getFailReason(), info.verifySign(details));
        }
    }

    @Test
    public void tamperingFailsAndSignaturesAreDeleted() throws Exception {
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 1);
        byte[] picture = TestFiles.pictureBytes(tmp.getRoot());
        for (int i = 0; i < 2; i++) {
            OfdElectronicSeal4Image seal = new OfdElectronicSeal4Image(picture, "png", 40, 40);
            SignatureInterNoCert inter = new SignatureInterNoCert();
            // The first signature hashes with SM3 and the second with SHA1, and the second's
            // References element records SHA1.
            inter.setHashType(i == 0 ? KGHashType.HASH_TYPE_SM3 : KGHashType.HASH_TYPE_SHA1);
            seal.setInter(inter);
            // x 10 and then 50 puts the two 40-wide stamps side by side.
            seal.setXY(10 + 40 * i, 10);
            seal.execute(ofd.getPath(), null);
        }
        assertTrue(signature(ofd, 1).contains("<ofd:References CheckMethod=\"SHA1\">"));
        // The signed value carries the seal picture, which must decode to the same Base64 as the
        // input.
        assertEquals(new KGBase64().encode(picture),
                GarsaLixUtils.getImageFromSignature(TestFiles.bytes(ofd, "Doc_0/Signs/Sign_1/SignedValue.dat")));

        DeleteSignature delete = new DeleteSignature();
        // Only the last signature, Sign_1, is removed, leaving one.
        delete.setDeleteLastOneSeal(true);
        delete.execute(ofd.getPath(), null);
        assertNull(signature(ofd, 1));
        assertNull(TestFiles.bytes(ofd, "Doc_0/Signs/Sign_1/SignedValue.dat"));
        assertEquals(1, details(ofd).size());

        net.lingala.zip4j.core.ZipFile zip = new net.lingala.zip4j.core.ZipFile(ofd);
        // Changing the page's PhysicalBox alters signed content, so the remaining signature must
        // fail with the tamper message.
        GarsaLixUtils.writeToZip(zip, "Doc_0/Pages/Page_0/Content.xml",
                TestFiles.entry(ofd, "Doc_0/Pages/Page_0/Content.xml").replace("0 0 79 52", "0 0 80 52").getBytes("UTF-8"));
        OfdSignDetails details = new OfdSignDetails();
        details.execute(ofd.getPath(), null);
        SignInfo info = details.getSignInfos().get(0);
        assertFalse(info.verifySign(details));
        assertEquals("验证电子签章失败, 文档内容被篡改！", info.getFailReason());

        // A DeleteSignature with default settings removes every signature, the Signatures.xml file
        // and its reference in OFD.xml.
        new DeleteSignature().execute(ofd.getPath(), null);
        assertFalse(TestFiles.entry(ofd, "OFD.xml").contains("Signatures"));
        assertNull(TestFiles.entry(ofd, "Doc_0/Signs/Signatures.xml"));
        assertNull(signature(ofd, 0));
        try {
            details(ofd);
            fail("no signatures left");
        } catch (RuntimeException e) {
            assertEquals("该文档中没有签章", e.getMessage());
        }
    }

    @Test
    public void sealWhoseValidityEndedIsRefused() throws Exception {
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 1);
        OfdElectronicSeal4KG seal = new OfdElectronicSeal4KG();
        seal.setSealMsg(TestFiles.v2Seal(TestFiles.pictureBytes(tmp.getRoot()), 10, 1));
        seal.setInter(new SignatureInterNoCert());
        // Verifying the seal makes its validity period checked before signing; the refusal is a
        // KGVerifyException and nothing is written.
        seal.setVerifySeal(true);
        seal.setXY(10, 10);
        try {
            seal.execute(ofd.getPath(), null);
            fail("the seal ended nine years ago");
        } catch (KGVerifyException e) {
            assertEquals("验证电子印章失败：验证电子印章的有效期失败！", e.getMessage());
        }
        assertNull(TestFiles.entry(ofd, "Doc_0/Signs/Signatures.xml"));

        // a seal signed with RSA passes
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair rsa = generator.generateKeyPair();
        // The RSA certificate is valid from one day before now to one day after.
        byte[] cert = TestFiles.rsaCert(rsa, new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 86400000L)).getEncoded();
        String time = new DERUTCTime(new Date(System.currentTimeMillis() - 1000)).toString();
        // The seal info is the first element of BuildSealData's to-sign sequence; it is grouped
        // with the certificate and the OID that goes with the SHA1withRSA signature below.
        ASN1Encodable[] toSign = {ASN1Sequence.getInstance(new BuildSealData("RSA章", cert, "png", TestFiles.pictureBytes(tmp.getRoot()),
                40, 40, time, time, 5).getToSignData()).getObjectAt(0), new DEROctetString(cert), new ASN1ObjectIdentifier("1.2.840.113549.1.1.5")};
        Signature rsaSign = Signature.getInstance("SHA1withRSA");
        rsaSign.initSign(rsa.getPrivate());
        rsaSign.update(new DERSequence(toSign).getEncoded());
        // The seal is rebuilt as the info followed by a sequence of certificate, OID and signature
        // bits, the same DER that was signed.
        seal.setSealMsg(new DERSequence(new ASN1Encodable[]{toSign[0], new DERSequence(new ASN1Encodable[]{toSign[1], toSign[2],
                new DERBitString(rsaSign.sign())})}).getEncoded());
        // Seal verification is still on, so this seal passes both the validity and the RSA
        // signature checks.
        seal.execute(ofd.getPath(), null);
        assertNotNull(signature(ofd, 0));
    }
}
