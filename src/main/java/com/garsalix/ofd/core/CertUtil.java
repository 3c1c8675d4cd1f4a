/*
 * Builds a self-signed X.509 v3 certificate for an EC key pair and returns its DER encoding. The
 * issuer and subject are the same fixed name. The certificate is valid from the moment of the call
 * for ten years and carries non-critical basicConstraints, keyUsage and subjectKeyIdentifier
 * extensions. MyContentSigner signs it with the same key pair. The public key must be an
 * ECPublicKeyParameters, or the cast on the first line throws ClassCastException.
 */
package com.garsalix.ofd.core;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.encoders.Hex;

public class CertUtil {
	public static byte[] buildCert(AsymmetricCipherKeyPair keyPair) throws Exception{  

        ECPublicKeyParameters publicKeyParameters = (ECPublicKeyParameters)keyPair.getPublic();
        byte[] publicKeyData = publicKeyParameters.getQ().getEncoded();
        
        //证书信息
        X500NameBuilder x500NameBld = new X500NameBuilder();	        
        x500NameBld.addRDN(BCStyle.CN, "test");	        
        x500NameBld.addRDN(BCStyle.C, "CN");	        
        x500NameBld.addRDN(BCStyle.O, "示例公司");	        
        x500NameBld.addRDN(BCStyle.OU, "exampleunit");
        x500NameBld.addRDN(BCStyle.L, "jiangxi");
        X500Name issuer = x500NameBld.build();
        // The serial is the current time in milliseconds, so two certificates built in the same
        // millisecond get the same serial.
        BigInteger serialNumber =  BigInteger.valueOf(System.currentTimeMillis());
		Calendar calendar=Calendar.getInstance();
        // notBefore has to be read before calendar.add, because add changes the calendar itself;
        // notAfter is exactly ten years later at the same time of day.
        Date notBefore=calendar.getTime();
        calendar.add(Calendar.YEAR, 10);
        Date notAfter=calendar.getTime();
        SubjectPublicKeyInfo pubKeyInfo=new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,new ASN1ObjectIdentifier("1.2.156.10197.1.301")),publicKeyData);
        // The issuer name is passed as the subject too, which makes the certificate self-issued,
        // and it is signed with the key it certifies.
        X509v3CertificateBuilder v3CertBuilder=new X509v3CertificateBuilder(issuer,serialNumber,notBefore,notAfter,issuer,pubKeyInfo);
        // The int constructor marks the certificate as a CA with a path length of 0, so it may
        // sign only end-entity certificates below it.
        BasicConstraints basicConstraints=new BasicConstraints(0);
        v3CertBuilder.addExtension(Extension.basicConstraints, false, basicConstraints);
        DERBitString bitString=new DERBitString(Integer.parseInt("C0",16)); //192
        v3CertBuilder.addExtension(Extension.keyUsage,false,bitString);
        String value="04C0";
        // The key identifier is SHA-1 over the fixed hex prefix followed by the DER-encoded
        // SubjectPublicKeyInfo, giving 20 bytes; the order of the two updates changes the digest.
        MessageDigest md=MessageDigest.getInstance("SHA-1");
        md.update(Hex.decode(value));
        md.update(pubKeyInfo.getEncoded());
        byte[] keyIdentifier=md.digest();
        DEROctetString subjectKeyIdentifier=new DEROctetString(keyIdentifier);
        v3CertBuilder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);
        MyContentSigner contentSigner = new MyContentSigner(keyPair);
        X509CertificateHolder certificateHolder = v3CertBuilder.build(contentSigner);
        return certificateHolder.getEncoded();
    }

}
