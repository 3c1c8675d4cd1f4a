/*
 * Signs locally with a freshly generated SM2 key pair instead of calling a server. getCer creates
 * the pair, builds a certificate from it and stores both, and getSignData signs with that stored
 * pair, so getCer must be called before getSignData.
 */
package com.garsalix.ofd.signinter;

import com.garsalix.encrypt.SM2;
import com.garsalix.ofd.core.CertUtil;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.executes.OfdElectronicSeal4KG;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

/**
 * 不使用证书
 */
public class SignatureInterNoCert extends SignatureInterByServer {

	private AsymmetricCipherKeyPair keyPair;

	public SignatureInterNoCert(
			OfdElectronicSeal4KG ofdElectronicSeal4KG) {
		this.ofdElectronicSeal4KG = ofdElectronicSeal4KG;
	}

	public SignatureInterNoCert() {
		super();
	}

	/**
	 * 设置摘要算法
	 * 
	 * @param hashType
	 *            SM3/SHA1
	 */
	public void setHashType(KGHashType hashType) {
		this.hashType = hashType;
	}

	/**
	 * 获得摘要算法
	 */
	public KGHashType getHashType() {
		return this.hashType;
	}

	/**
	 * 生成SM2密钥对并构建证书
	 * 
	 * @throws IOException
	 */
	public X509CertificateStructure getCer() throws IOException {
		X509CertificateStructure cert = null;
		try {
			SM2 sm2 = SM2.getInstance();
			// Each call generates a new pair and replaces the previous pair and certificate, so
			// signatures only match the most recently returned certificate.
			this.keyPair = sm2.ecc_key_pair_generator.generateKeyPair();
			this.cer = CertUtil.buildCert(this.keyPair);
			cert = new X509CertificateStructure(ASN1Sequence
					.getInstance(this.cer));
		} catch (Exception e) {
			throw new RuntimeException();
		}
		return cert;
	}

	public byte[] getSignData(byte[] toSignData) throws IOException {
		SM2 sm2 = SM2.getInstance();
		// Uses the pair from the last getCer call.
		return sm2.sign(keyPair, toSignData);
	}

}
