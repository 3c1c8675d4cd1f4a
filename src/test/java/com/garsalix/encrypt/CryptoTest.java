/*
 * Exercises the crypto helpers end to end with keys made fresh for each test: SM2 sign and verify,
 * the SM3-with-Z digest against one assembled by hand, a self-signed certificate, PKCS#12 signing
 * through KGSignature, and seals of both versions built, read back with SealUtil and checked with
 * VerifyBeforeSign. Tests share nothing but the DATA constant and build their inputs through
 * TestFiles. Tamper checks flip one bit and expect verification to fail.
 */
package com.garsalix.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsalix.TestFiles;
import com.garsalix.exception.KGVerifyException;
import com.garsalix.ofd.core.BuildSealData;
import com.garsalix.ofd.core.VerifyBeforeSign;
import com.garsalix.ofd.seal.Seal;
import com.garsalix.ofd.seal.SealUtil;
import com.garsalix.ofd.utils.GarsaLixUtils;
import com.garsalix.stubs.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * SM2, SM3 with Z, certificates, PKCS#12 signing, and seals made and read back.
 */
public class CryptoTest {

    /**
     * getBytes with no charset uses the platform default; the tests need only the same bytes on
     * both sides.
     */
    private static final byte[] DATA = "待签名数据".getBytes();

    private static byte[] publicKey(TestFiles.Key key) {
        // Takes bytes 1 to 64 of the encoded point, dropping the leading format byte of the
        // uncompressed encoding and leaving x then y, the form Verify and the Z digest take.
        return Arrays.copyOfRange(((ECPublicKeyParameters) key.pair.getPublic()).getQ().getEncoded(), 1, 65);
    }

    @Test
    public void sm2SignatureVerifiesAndAChangeFails() throws Exception {
        TestFiles.Key key = new TestFiles.Key();
        SM2 sm2 = new SM2(true);
        // sign returns DER; sigDataAns1To64bit turns it into the 64-byte r then s form that Verify
        // takes.
        byte[] signature = GarsaLixUtils.sigDataAns1To64bit(sm2.sign(key.pair, DATA));
        assertTrue(sm2.Verify(DATA, signature, publicKey(key)));
        byte[] changed = DATA.clone();
        changed[0] ^= 1;
        assertFalse(sm2.Verify(changed, signature, publicKey(key)));
        // Index 63 is the last byte of s.
        signature[63] ^= 1;
        assertFalse(sm2.Verify(DATA, signature, publicKey(key)));
        assertFalse("a signature of zeros", sm2.Verify(DATA, new byte[64], publicKey(key)));
    }

    @Test
    public void sm3WithZOfTheCertificateKey() throws Exception {
        TestFiles.Key key = new TestFiles.Key();
        // ENTL 0x0080 is the bit length of the 16-byte ID that follows: 16 x 8 = 128.
        byte[] pk = publicKey(key);
        // Z = SM3(ENTL || ID || a || b || xG || yG || x || y) on the recommended curve
        byte[] za = sm3(Hex.decode("0080"), "1234567812345678".getBytes(),
                Hex.decode("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC"),
                Hex.decode("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93"),
                Hex.decode("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7"),
                Hex.decode("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"), pk);
        // SM3withZ reads the key from the certificate, so matching the hand-built digest shows it
        // extracts the same key bytes.
        X509CertificateStructure cert = X509CertificateStructure.getInstance(ASN1Sequence.getInstance(key.cert));
        // The expected value is SM3 over Z followed by the message, fed in that order.
        assertArrayEquals(sm3(za, DATA), SM3withZ.sm3WithZ(cert, DATA));
    }

    /**
     * Feeds each part in order into one SM3 digest, which equals hashing their concatenation, and
     * returns the 32-byte result.
     */
    private static byte[] sm3(byte[]... parts) {
        org.bouncycastle.crypto.digests.SM3Digest sm3 = new org.bouncycastle.crypto.digests.SM3Digest();
        for (byte[] part : parts) {
            sm3.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return out;
    }

    @Test
    public void builtCertificateIsSignedByItsOwnKey() throws Exception {
        TestFiles.Key key = new TestFiles.Key();
        X509CertificateStructure cert = X509CertificateStructure.getInstance(ASN1Sequence.getInstance(key.cert));
        // A self-signed certificate names itself as issuer, and its signature must check against
        // its own public key.
        assertEquals(cert.getIssuer(), cert.getSubject());
        byte[] signature = GarsaLixUtils.sigDataAns1To64bit(cert.getSignature().getBytes());
        // The signature covers the DER of the TBSCertificate, not the whole certificate.
        assertTrue(new SM2(true).Verify(cert.getTBSCertificate().getEncoded(), signature, publicKey(key)));
    }

    @Test
    public void pkcs12Signing() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        // Valid from one minute ago (60000 ms) to one day ahead (86400000 ms), so the current time
        // falls inside.
        X509Certificate valid = TestFiles.rsaCert(pair, new Date(now - 60000), new Date(now + 86400000L));
        KeyStore store = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        // Loading with a null stream creates an empty store; a KeyStore must be loaded before
        // setKeyEntry.
        store.load(null, null);
        store.setKeyEntry("signer", pair.getPrivate(), "pwd".toCharArray(), new Certificate[]{valid});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        store.store(p12, "pwd".toCharArray());

        // The store and the key entry were saved with the same password, so both password
        // arguments are pwd.
        KGSignature signer = new KGSignature(new ByteArrayInputStream(p12.toByteArray()), "pwd", "pwd");
        signer.update(DATA);
        byte[] signature = signer.sign();
        Certificate cert = signer.getChain()[0];
        assertTrue(KGSignature.verify(cert, signature, DATA, KGSignature.SHA1WITHRSA));
        assertFalse(KGSignature.verify(cert, signature, "其他数据".getBytes(), KGSignature.SHA1WITHRSA));
        // Returns true for this currently valid certificate and false for the expired one below.
        assertTrue(signer.verifyCertificateIsExpired());

        // Validity runs from two days back to one day back, so it has already ended.
        X509Certificate expired = TestFiles.rsaCert(pair, new Date(now - 2 * 86400000L), new Date(now - 86400000L));
        assertFalse(new KGSignature(pair.getPrivate(), new Certificate[]{expired}).verifyCertificateIsExpired());
    }

    @Test
    public void selfMadeSealVerifiesAndAChangeFails() throws Exception {
        byte[] picture = "picture".getBytes();
        // A seal that starts now and runs 5 years; its picture is plain text bytes, which
        // getImageFromSeal hands back Base64-encoded.
        byte[] seal = TestFiles.v2Seal(picture, 0, 5);
        new VerifyBeforeSign(null).verifySeal(seal);
        assertEquals(new KGBase64().encode(picture), GarsaLixUtils.getImageFromSeal(seal));

        // Flips one bit at the first place the picture appears inside the seal, so the embedded
        // signature no longer matches.
        int at = indexOf(seal, picture);
        seal[at] ^= 1;
        try {
            new VerifyBeforeSign(null).verifySeal(seal);
            fail("the picture was changed");
        } catch (KGVerifyException e) {
            assertEquals("验证电子印章失败：验证电子印章签名值失败！", e.getMessage());
        }
    }

    /**
     * Returns the first index where part occurs; the loop has no bound, so part must be present,
     * and once i passes data's length copyOfRange throws.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; ; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
    }

    @Test
    public void toSignDataOfBothSealVersionsReadsBack() throws Exception {
        TestFiles.Key key = new TestFiles.Key();
        byte[] picture = "picture".getBytes();
        // The same UTC time fills both time arguments and the period is 2, so the validity end is
        // expected two years after the start.
        String start = new DERUTCTime("250101000000Z").toString();
        byte[] toSign = GarsaLixUtils.getToSignDataByBuildSealData("合同章", key.cert, picture, "png", 40f, 30f,
                start, start, 2);
        Seal seal = SealUtil.getSeal(toSign);
        assertEquals("合同章", seal.getSealName());
        // SealUtil reports times in the JVM's local zone, so the expected text formats the same
        // instants with the same pattern.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(local.format(new DERUTCTime("250101000000Z").getAdjustedDate()), seal.getValidStart());
        assertEquals(local.format(new DERUTCTime("270101000000Z").getAdjustedDate()), seal.getValidEnd());
        assertEquals(40, seal.getWidth());
        assertEquals(30, seal.getHeight());
        assertEquals("GM", seal.getSealType());
        // The constructor arguments are empty or zero; the v2 seal is assembled only from toSign
        // and an SM2 signature over it, and it must still verify.
        byte[] v2 = new BuildSealData("", null, "", picture, 0, 0, start, start, 0)
                .getSealData(toSign, new SM2(true).sign(key.pair, toSign));
        new VerifyBeforeSign(null).verifySeal(v2);

        String time = new DERGeneralizedTime(new Date()).getTimeString();
        // The three trailing arrays are parallel, with one entry each.
        byte[] sealInfo = GarsaLixUtils.getToSignDataByBuildZWSealData("国标章", key.cert, 1, picture, "png", 40f, 30f,
                time, time, 3, "32010000000003", new String[]{"1.2.156.1"}, new boolean[]{false}, new String[]{"扩展"});
        byte[] v4 = StubServer.signV4Seal(sealInfo, key.cert, key.pair);
        seal = SealUtil.getSeal(v4);
        assertEquals("32010000000003", seal.getEsid());
        assertEquals("GB", seal.getSealType());
        assertEquals("4", seal.getHeaderVer());
        assertEquals(new KGBase64().encode(key.cert), seal.getSignatureCertData());
        // The end year must be the start year plus the period of 3; a start in year Y expects an
        // end in year Y + 3.
        assertEquals(Integer.parseInt(time.substring(0, 4)) + 3, Integer.parseInt(seal.getValidEnd().substring(0, 4)));
        // The unsigned seal info is an ASN.1 sequence of five elements.
        assertEquals(5, ASN1Sequence.getInstance(sealInfo).size());
        new VerifyBeforeSign(null).verifySeal(v4);
    }

    @Test
    public void signatureFormsUndoEachOther() throws Exception {
        // The first value has its top bit set in r and in the first byte of s, which DER must pad
        // with a zero byte to stay positive; the second starts r with zero bytes, which DER drops
        // and the 64-byte form must restore.
        byte[][] values = {Hex.decode("80" + repeat("11", 31) + "FF" + repeat("22", 31)),
                Hex.decode("0000" + repeat("33", 30) + "7F" + repeat("44", 31))};
        for (byte[] value : values) {
            byte[] der = GarsaLixUtils.sigData64bit2Ans1(value);
            // Checks r only: element 0 of the sequence is r, read back through its decimal text.
            assertTrue("positive integers", new BigInteger(ASN1Sequence.getInstance(der).getObjectAt(0).toString()).signum() > 0);
            assertArrayEquals(value, GarsaLixUtils.sigDataAns1To64bit(der));
        }
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
