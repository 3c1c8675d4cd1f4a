/*
 * Builds a version 2 seal in three steps. getToSignData encodes the seal information with the
 * maker certificate and the OID. getSignData signs those bytes through a signing server or with a
 * local SM2 key. getSealData rearranges the to-sign structure and the signature into the final
 * seal. With no certificate, the constructor makes its own key pair and certificate, which
 * getSignData then uses by default.
 */
package com.garsalix.ofd.core;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.SM2;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.utils.ServerSignUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

/**
 * 制作国密(GM/T 0031 版本2)电子印章
 */
public class BuildSealData {

    /**
     * Written as the vendor id into every seal header that sealInfo produces, version 2 and 4
     * alike.
     */
    static final String VENDOR_ID = "AlmeTix";
    static final String SM2_SIGN_OID = "1.2.156.10197.1.501";

    private String signName;
    private byte[] cert;
    private String imgType;
    private byte[] imgData;
    private float width;
    private float height;
    private String createDate;
    private String validStart;
    private long sealPeriod;
    /**
     * A random UUID with its hyphens removed: 32 hex characters, fresh for each object.
     */
    private String esID = UUID.randomUUID().toString().replace("-", "");
    /**
     * The key pair made for the local flow, when no certificate is given.
     */
    private AsymmetricCipherKeyPair keyPair;

    /**
     * @param createDate UTCTime文本，如 new DERUTCTime(date).toString()
     * @param validStart UTCTime文本，有效期截止为其后 sealPeriod 年
     * @param cert       制章人证书，为null时生成SM2密钥对与自签名证书（本地制章）
     */
    public BuildSealData(String signName, byte[] cert, String imgType, byte[] imgData, float width, float height,
                         String createDate, String validStart, long sealPeriod) {
        this.signName = signName;
        this.imgType = imgType;
        this.imgData = imgData;
        this.width = width;
        this.height = height;
        this.createDate = createDate;
        this.validStart = validStart;
        this.sealPeriod = sealPeriod;
        this.cert = cert;
        if (cert == null) {
            // Makes a new SM2 key pair for each object; CertUtil turns it into the certificate
            // stored in cert, and any failure is rethrown unchecked.
            keyPair = SM2.getInstance().ecc_key_pair_generator.generateKeyPair();
            try {
                this.cert = CertUtil.buildCert(keyPair);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * @return DER of SEQUENCE{ sealInfo, OCTET STRING cert, OID }
     */
    public byte[] getToSignData() {
        try {
            DERUTCTime start = new DERUTCTime(validStart);

            ASN1EncodableVector property = new ASN1EncodableVector();
            property.add(new DERInteger(1));
            property.add(new DERUTF8String(signName));
            property.add(new DERSequence(new DEROctetString(cert)));
            property.add(new DERUTCTime(createDate));
            property.add(start);
            // The validity end is the start plus sealPeriod years: 190813131005Z with a period of
            // 5 ends at 240813131005Z.
            property.add(new DERUTCTime(addYears(start.getAdjustedDate(), sealPeriod)));

            ASN1Encodable sealInfo = sealInfo(2, esID,
                    new DERSequence(property), picture(imgType, imgData, width, height), null);
            // The order sealInfo, cert, OID matters, because getSealData takes the parts back out
            // by index 0, 1 and 2.
            return new DERSequence(new ASN1Encodable[]{sealInfo, new DEROctetString(cert),
                    new ASN1ObjectIdentifier(SM2_SIGN_OID)}).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 对印章待签名数据签名。有keySN时由签名服务器签名，否则用SM2密钥对（keyPair为null时用本地制章的密钥对）。
     */
    public byte[] getSignData(byte[] toSignData, String url, AsymmetricCipherKeyPair keyPair, String keySN,
                              KGHashType hashType) {
        // A non-empty keySN selects the signing server: the bytes go out Base64-encoded and the
        // reply is Base64-decoded. url and keySN are used only on this path.
        if (keySN != null && !"".equals(keySN)) {
            KGBase64 base64 = new KGBase64();
            return base64.decode(ServerSignUtil.signByISignatureServerSM2(url, base64.encode(toSignData), keySN));
        }
        // Without keySN, the given pair is used, or else the pair made by the constructor. If a
        // certificate was supplied and no pair is passed, both are null and SM2.sign fails.
        return SM2.getInstance().sign(keyPair == null ? this.keyPair : keyPair, toSignData);
    }

    /**
     * @return DER of SES_Seal SEQUENCE{ sealInfo, SEQUENCE{ OCTET cert, OID, BIT STRING signValue } }
     */
    public byte[] getSealData(byte[] toSignData, byte[] signValue) {
        // Expects exactly the bytes from getToSignData; the signature is added after the
        // certificate and OID, as a BIT STRING inside a new inner SEQUENCE.
        ASN1Sequence toSign = ASN1Sequence.getInstance(toSignData);
        try {
            return new DERSequence(new ASN1Encodable[]{toSign.getObjectAt(0), new DERSequence(new ASN1Encodable[]{
                    toSign.getObjectAt(1), toSign.getObjectAt(2), new DERBitString(signValue)})}).getEncoded();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static Date addYears(Date date, long years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adds years in the default time zone, with the period narrowed to int. Calendar clamps
        // the day, so 29 February plus 1 year gives 28 February.
        calendar.add(Calendar.YEAR, (int) years);
        return calendar.getTime();
    }

    /**
     * SEQUENCE{ header SEQ{"ES", version, vendor id}, esID, property, picture [, extDatas] }
     */
    static ASN1Encodable sealInfo(int version, String esID, ASN1Encodable property, ASN1Encodable picture,
                                  ASN1Encodable extDatas) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The header is SEQUENCE{"ES", version, VENDOR_ID}; AbstractSign reads the version back
        // from element 1 of this header.
        v.add(new DERSequence(new ASN1Encodable[]{new DERIA5String("ES"), new DERInteger(version),
                new DERIA5String(VENDOR_ID)}));
        v.add(new DERIA5String(esID));
        v.add(property);
        v.add(picture);
        if (extDatas != null) {
            v.add(extDatas);
        }
        return new DERSequence(v);
    }

    /**
     * SEQUENCE{ type, data, width, height }, width and height in mm
     */
    static ASN1Encodable picture(String type, byte[] data, float width, float height) {
        // Width and height are truncated to whole units, so 40.9 is stored as 40.
        return new DERSequence(new ASN1Encodable[]{new DERIA5String(type), new DEROctetString(data),
                new DERInteger((int) width), new DERInteger((int) height)});
    }
}
