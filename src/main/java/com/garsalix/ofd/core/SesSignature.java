/*
 * Encodes the outer DER structure of an electronic seal signature in two layouts. The instance
 * builders read fields filled through the setters: buildGbASN1 writes the to-be-signed sequence,
 * certificate, algorithm OID and signature value, while buildGmASN1 writes only the to-be-signed
 * sequence and the signature value. The to-be-signed part comes from the TbsSign held in toSign,
 * so toSign, cert and signature must be set before building. The static helpers build the same Gb
 * layout from parts the caller has already encoded, without an instance.
 */
package com.garsalix.ofd.core;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;

public class SesSignature {
    /**待签名数据*/
    private TbsSign toSign;
    /**签名者证书*/
    private byte[] cert;
    /**签名算法*/
    private String signatureAlgID;
    /**签名值*/
    private byte[] signature;
    /**签名时间*/
    private String timeStamp;

    /**
     * Element order is fixed: VerifyBeforeSign, for version 4 seals, reads the certificate at
     * index 1, the OID at 2 and the signature at 3 of this sequence.
     */
    public byte[] buildGbASN1() {
        ASN1EncodableVector ses_signature = new ASN1EncodableVector();
        try {
            // ToSign,签名值的原文
            ses_signature.add(toSign.buildGbASN1Sequence());
            // certs 签名者证书
            DEROctetString octetString = new DEROctetString(cert);
            ses_signature.add(octetString);
            // signatureAlgID，签名算法
            ses_signature.add(new DERObjectIdentifier(GM_SIGNATURE_ALGORITHM));
            // signatureValue，签名
            ses_signature.add(new DERBitString(signature));
            // DERSequence keeps the vector's insertion order, so the encoded bytes follow the add
            // calls above.
            DERSequence sequence = new DERSequence(ses_signature);
            return sequence.getEncoded();
        } catch (Exception e) {
            // Any exception from TbsSign, the encoders or a null field ends here and is replaced
            // by a RuntimeException carrying only this message.
            throw new RuntimeException("组装国办签章错误");
        }
    }


    /**
     * The certificate and algorithm OID are absent here because TbsSign.buildGmASN1Sequence
     * already places them inside the to-be-signed part.
     */
    public byte[] buildGmASN1() {
        ASN1EncodableVector SES_Signature = new ASN1EncodableVector();
        try {
            //   ToSign
            SES_Signature.add(toSign.buildGmASN1Sequence());
            //   signature
            SES_Signature.add(new DERBitString(signature, 0));
            DERSequence sequence = new DERSequence(SES_Signature);
            return sequence.getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("组装国密签章错误");
        }
    }


    /**
     * Produces the same four elements as buildGbASN1, but from an already parsed to-be-signed
     * sequence.
     */
    public static DERSequence getSesSignature(DLSequence toSign, byte[] cert, byte[] signature, byte[] timestamp) throws IOException {
        ASN1EncodableVector ses_signature = new ASN1EncodableVector();
        ses_signature.add(toSign);
        DEROctetString octetString = new DEROctetString(cert);
        ses_signature.add(octetString);
        ses_signature.add(new DERObjectIdentifier(GM_SIGNATURE_ALGORITHM));
        ses_signature.add(new DERBitString(signature));
        // 有时间戳时追加
        if (timestamp != null) {
            // The timestamp is appended after the signature, so the first four indexes stay the
            // same whether or not it is present.
            ses_signature.add(new DERBitString(timestamp));
        }
        return new DERSequence(ses_signature);
    }

    /**
     * Mirrors TbsSign.buildGbASN1Sequence, but the version is fixed at GB_VERSION and the date
     * comes from the caller. The date must be in generalized time form, such as fourteen digits
     * followed by Z. Only the first ASN.1 object in eseal is read.
     */
    public static DERSequence getToSignData(byte[] eseal, String date, byte[] dataHash, String propertyInfo) throws IOException {
        ASN1EncodableVector toSign = new ASN1EncodableVector();
        toSign.add(new DERInteger(TbsSign.GB_VERSION));
        ASN1InputStream inputStream = new ASN1InputStream(eseal);
        toSign.add(inputStream.readObject());
        inputStream.close();
        toSign.add(new DERGeneralizedTime(date));
        toSign.add(new DERBitString(dataHash));
        toSign.add(new DERIA5String(propertyInfo));
        return new DERSequence(toSign);
    }

    public TbsSign getToSign() {
        return toSign;
    }

    public void setToSign(TbsSign toSign) {
        this.toSign = toSign;
    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }

    public String getSignatureAlgID() {
        return signatureAlgID;
    }

    public void setSignatureAlgID(String signatureAlgID) {
        this.signatureAlgID = signatureAlgID;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }


    /**
     * The builders write this constant; the signatureAlgID field is not consulted when encoding.
     */
    private static final String GM_SIGNATURE_ALGORITHM = "1.2.156.10197.1.501";

}
