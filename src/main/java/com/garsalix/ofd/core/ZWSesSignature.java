/*
 * Static DER builders for ZW seal signatures. getZWToSignData builds a five-element to-be-signed
 * sequence with the version fixed at TbsSign.GB_VERSION, and getZWSesSignature wraps such a
 * sequence with the certificate, a constant algorithm OID and the signature value. Both match
 * SesSignature's static helpers, except that no timestamp can be added.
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

/**
 * <p>
 * ZW印章 signature对象
 * </p>
 **/
public class ZWSesSignature {

  /**
   * Element order is the to-be-signed sequence, certificate, OID and signature, the same positions
   * VerifyBeforeSign reads for version 4.
   */
  public static DERSequence getZWSesSignature(DLSequence toSign, byte[] cert, byte[] signature) throws IOException {
        ASN1EncodableVector ses_signature = new ASN1EncodableVector();
        ses_signature.add(toSign);
        DEROctetString octetString = new DEROctetString(cert);
        ses_signature.add(octetString);
        ses_signature.add(new DERObjectIdentifier(GM_SIGNATURE_ALGORITHM));
        ses_signature.add(new DERBitString(signature));
        return new DERSequence(ses_signature);
    }



    /**
     * date must be in generalized time form; only the first ASN.1 object in eseal is embedded.
     */
    public static DERSequence getZWToSignData(byte[] eseal, String date, byte[] dataHash, String propertyInfo) throws IOException {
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



    /**
     * Both builders write this constant; the caller cannot choose the algorithm.
     */
    private static final String GM_SIGNATURE_ALGORITHM = "1.2.156.10197.1.501";

}
