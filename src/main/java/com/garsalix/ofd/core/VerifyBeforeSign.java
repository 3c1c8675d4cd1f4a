/*
 * Checks an existing seal and a signer certificate before a new signature is applied. verifySeal
 * parses the seal, reads its version from the header, picks the certificate, algorithm OID and
 * signature value from positions that depend on that version, rebuilds the signed bytes, then
 * calls checkSigndata and checkSealTime. It sets the version and sm2Signed fields that those two
 * methods read, so calling them first uses the defaults. verifyCert runs on its own and checks the
 * certificate returned by the SignatureInter. Failures are thrown as RuntimeException or
 * KGVerifyException.
 */
package com.garsalix.ofd.core;

import com.garsalix.commons.KGDateUtils;
import com.garsalix.encrypt.SM2;
import com.garsalix.exception.KGVerifyException;
import com.garsalix.ofd.signinter.SignatureInter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class VerifyBeforeSign {

    /**
     * Starts true and is reset by verifySeal; it selects the SM2 or RSA branch in checkSigndata.
     */
    private boolean sm2Signed = true;
    /**
     * Stays 0 until verifySeal reads it from the seal header; checkSealTime picks its field
     * positions by it.
     */
    private int version;
    //签名档输入接口
    private SignatureInter inter;

    public VerifyBeforeSign(SignatureInter signatureParam) {
        this.inter = signatureParam;
    }

    /**
     * 判断签章人证书是否在有效期内
     *
     * @throws IOException
     */
    public void verifyCert() throws IOException {
        X509CertificateStructure cer = inter.getCer();
        // With no certificate, the check is skipped and nothing is thrown.
        if (cer != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
            long now = Long.parseLong(sdf.format(new Date()));
            // substring(2, 14) drops the two century digits and keeps year through second. Both
            // sides then become twelve-digit numbers in yyMMddHHmmss order, so numeric comparison
            // follows time order within one century.
            long start = Long.parseLong(cer.getStartDate().getTime().substring(2, 14));
            long end = Long.parseLong(cer.getEndDate().getTime().substring(2, 14));
            if (start > now || end < now) {
                throw new RuntimeException("验证签章人证书有效期失败！");
            }
        }
    }

    /**
     * 验签
     *
     * @param esealData 印章数据
     * @throws IOException
     */
    public void verifySeal(byte[] esealData) throws IOException {
        ASN1Sequence eseal = null;
        ASN1Sequence signinfo = null;
        ASN1ObjectIdentifier oid = null;
        DEROctetString certDerOct = null;
        DERBitString signValueDerBit = null;
        byte[] toSign = null;
        byte[] certDer = null;

        // The outer seal sequence holds the seal info at index 0; its header's second element is
        // the version.
        ASN1Sequence seals = ASN1Sequence.getInstance(esealData);
        eseal = (ASN1Sequence) seals.getObjectAt(0);
        ASN1Sequence header = (ASN1Sequence) eseal.getObjectAt(0);
        ASN1Integer verint = (ASN1Integer) header.getObjectAt(1);
        this.version = verint.getValue().intValue();
        // 版本4的印章没有signInfo，证书、算法和签名值直接位于外层序列中
        if (version == 4) {
            // For version 4, the certificate, OID and signature value sit at indexes 1, 2 and 3,
            // as SesSignature.buildGbASN1 lays them out. The signed bytes are the encoding of
            // element 0 alone.
            oid = (ASN1ObjectIdentifier) seals.getObjectAt(2);
            certDerOct= (DEROctetString) seals.getObjectAt(1);
            signValueDerBit = (DERBitString)seals.getObjectAt(3);
            toSign = eseal.getEncoded();
        } else {
            // Otherwise a signInfo sequence at index 1 holds the certificate, OID and signature
            // value at 0, 1 and 2. The signed bytes are rebuilt as seal info, certificate, OID in
            // that order; any other order gives different bytes and verification fails.
            signinfo = (ASN1Sequence) seals.getObjectAt(1);
            oid = (ASN1ObjectIdentifier) signinfo.getObjectAt(1);
            certDerOct = (DEROctetString) signinfo.getObjectAt(0);
            signValueDerBit = (DERBitString) signinfo.getObjectAt(2);
            ASN1EncodableVector v2 = new ASN1EncodableVector();
            v2.add(eseal);
            v2.add(certDerOct);
            v2.add(oid);
            DERSequence seq2 = new DERSequence(v2);
            toSign = seq2.getEncoded();
        }
        // Either OID selects the SM2 branch; any other OID uses the SHA1withRSA branch.
        sm2Signed = "1.2.156.10197.1.301".equals(oid.getId()) ||
                "1.2.156.10197.1.501".equals(oid.getId());
        certDer = certDerOct.getOctets();
        ASN1InputStream instream = new ASN1InputStream(certDer);
        X509CertificateStructure x509 = new X509CertificateStructure((ASN1Sequence) instream.readObject());
        byte[] signValue = signValueDerBit.getBytes();
        checkSigndata(x509, toSign, signValue, certDer);
        // The signature is checked before the validity period, so a bad signature is reported even
        // for an expired seal.
        checkSealTime(eseal);
    }

    /**
     * 验证签名值
     *
     * @param x509
     * @param data
     * @param signValue
     * @throws IOException
     */
    public void checkSigndata(X509CertificateStructure x509, byte[] data, byte[] signValue, byte[] certDer) throws IOException {
        // The SM2 branch works on a 64-byte r||s value. A value of any other length is read as a
        // DER SEQUENCE of two integers and converted.
        if (sm2Signed && signValue.length != 64) {
            signValue = sigDataAns1To64bit(signValue);
        }
        boolean flag = false;
        if (sm2Signed) {
            byte[] byPuk = x509.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            byte[] pk = new byte[64];
            // Skips the first byte of the key bit string and takes the next 64; a key shorter than
            // 65 bytes makes arraycopy throw.
            System.arraycopy(byPuk, 1, pk, 0, 64);
            SM2 sm2 = new SM2(true);
            flag = sm2.Verify(data, signValue, pk);
        } else {
            try {
                CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) certificatefactory.generateCertificate(new ByteArrayInputStream(certDer));
                PublicKey puk = cert.getPublicKey();
                // Uses a fresh BouncyCastle provider instance rather than a registered one.
                Signature sig = Signature.getInstance("SHA1withRSA", new BouncyCastleProvider());
                sig.initVerify(puk);
                sig.update(data);
                flag = sig.verify(signValue);
            } catch (InvalidKeyException e) {
                throw new RuntimeException(e);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
        if (!flag) {
            throw new KGVerifyException("验证电子印章失败：验证电子印章签名值失败！");
        }
    }

    /**
     * 验证印章中的证书
     *
     * @param x509
     */
    public void checkCert(X509CertificateStructure x509) {
        // Uses the same twelve-digit yyMMddHHmmss comparison as verifyCert, with inclusive bounds.
        long certstart = Long.parseLong(x509.getStartDate().getTime().substring(2, 14));
        long certend = Long.parseLong(x509.getEndDate().getTime().substring(2, 14));
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        long now = Long.parseLong(sdf.format(new Date()));
        if (!(certstart <= now && certend >= now)) {
            throw new KGVerifyException("验证电子印章失败：验证电子印章制章人证书有效期失败！");
        }
    }

    /**
     * 验证电子印章有效期
     *
     * @param eseal_info
     */
    public void checkSealTime(ASN1Sequence eseal_info) {
        boolean valid = false;
        Date sealStartTime = null;
        Date sealEndTime = null;
        // The third element of the seal info is the property sequence holding the validity dates.
        ASN1Sequence esealProperty = (ASN1Sequence) eseal_info.getObjectAt(2);

        // Version 4 stores GeneralizedTime values at indexes 5 and 6; other versions store UTCTime
        // values at 4 and 5, parsed through KGDateUtils.
        if (version == 4) {
            try {
                sealStartTime = ((ASN1GeneralizedTime) esealProperty.getObjectAt(5)).getDate();
                sealEndTime = ((ASN1GeneralizedTime) esealProperty.getObjectAt(6)).getDate();
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        } else {
            String startTimeStr = ((ASN1UTCTime) esealProperty.getObjectAt(4)).getTime();
            String endTimeStr = ((ASN1UTCTime) esealProperty.getObjectAt(5)).getTime();
            sealStartTime = KGDateUtils.parseUTCTime(startTimeStr);
            sealEndTime = KGDateUtils.parseUTCTime(endTimeStr);
        }
        Calendar calendar = Calendar.getInstance();
        Date nowDate = calendar.getTime();
        // Both comparisons are strict, so a current time equal to either bound fails the check.
        if ((sealStartTime.before(nowDate)) && (sealEndTime.after(nowDate))) {
            valid = true;
        }
        if (!valid) {
            throw new KGVerifyException("验证电子印章失败：验证电子印章的有效期失败！");
        }
    }

    /**
     * 将ASN.1编码的签名值转为64字节的r||s格式
     * @param signData ASN.1编码的签名值
     * @return 64字节签名值
     * @throws IOException
     */
    public byte[] sigDataAns1To64bit(byte[] signData) throws IOException {
        // BigInteger.toByteArray adds a leading zero when the top bit is set. A 33-byte r gives
        // srcPos 1 and length 32, dropping that zero. A 31-byte r gives srcPos 0 and length 31,
        // copied to offset 1, so buff[0] stays 0. s fills the second half by the same rule.
        ASN1Sequence sequence = ASN1Sequence.getInstance(signData);
        ASN1Integer asn1Int0 = (ASN1Integer) sequence.getObjectAt(0);
        ASN1Integer asn1Int1 = (ASN1Integer) sequence.getObjectAt(1);
        byte[] sig1 = asn1Int0.getValue().toByteArray();
        byte[] sig2 = asn1Int1.getValue().toByteArray();
        byte[] buff = new byte[64];
        // 去掉符号位前导0，不足32字节时右对齐
        int srcPos = (sig1.length > 32) ? sig1.length - 32 : 0;
        int length = sig1.length - srcPos;
        System.arraycopy(sig1, srcPos, buff, 32 - length, length);

        srcPos = (sig2.length > 32) ? sig2.length - 32 : 0;
        length = sig2.length - srcPos;
        System.arraycopy(sig2, srcPos, buff, 64 - length, length);
        return buff;
    }

}
