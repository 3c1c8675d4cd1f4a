/*
 * Adapts an SM2 key pair to the BouncyCastle ContentSigner interface. The certificate builder
 * writes the bytes to be signed into the buffer from getOutputStream, then getSignature signs
 * everything buffered. The buffer is never cleared, so what gets signed is everything written
 * since construction.
 */
package com.garsalix.ofd.core;

import com.garsalix.encrypt.SM2;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.operator.ContentSigner;

public class MyContentSigner implements ContentSigner{

	private ByteArrayOutputStream out = new ByteArrayOutputStream();	  
	private  AsymmetricCipherKeyPair keyPair;
	  
	public  MyContentSigner(AsymmetricCipherKeyPair keyPair) {
		this.keyPair = keyPair;
	}  

	public  AlgorithmIdentifier getAlgorithmIdentifier() {
		// This is the same identifier GMSesSignature uses for KGHashType.HASH_TYPE_SM3.
		ASN1ObjectIdentifier objectIdentifier = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
		return new AlgorithmIdentifier(objectIdentifier);
	}
	
	  public  OutputStream getOutputStream() {  
	        return out;  
	    }  
	  
	  public  byte[] getSignature() {  		 		
			// The signature covers the buffered bytes as one message.
			return SM2.getInstance().sign(keyPair, out.toByteArray());
	    }

}
