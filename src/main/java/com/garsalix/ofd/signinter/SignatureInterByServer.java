/*
 * Signs OFD seal data through a remote signing service. getCer fetches and caches the certificate,
 * and getToSignData hashes the package's Signature.xml and wraps the hash into a to-be-signed
 * sequence. getSignData sends that sequence Base64-encoded to one of two server calls, and
 * createDatFile merges it with the signature, plus an optional timestamp, into the encoded seal
 * signature. hashType selects the digest and method names, and the inherited localversion value
 * picks SesSignature ("4") or GMSesSignature in both building steps.
 */
package com.garsalix.ofd.signinter;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.KGSM3Digest;
import com.garsalix.ofd.core.GMSesSignature;
import com.garsalix.ofd.core.SesSignature;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.executes.OfdElectronicSeal4KG;
import com.garsalix.ofd.utils.ServerSignUtil;

import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 生成电子印章时，调用服务接口获得签名结果
 */
public class SignatureInterByServer extends SignatureInterBase implements SignatureInter {

	/**
	 * Service address passed to the certificate fetch and to both server signing calls.
	 */
	private String url;

	/**
	 * Raw DER certificate bytes, set by setCer or filled lazily by getCer, then embedded in the GM
	 * to-be-signed data and the version 4 seal signature.
	 */
	protected byte[] cer;

	protected KGHashType hashType = KGHashType.HASH_TYPE_SM3;

	/**
	 * A non-empty value selects the SM2 server signing call and names the key whose certificate
	 * getCer fetches; null or empty falls back to the other signing call.
	 */
	private String keysn;
	private String signsn;

	public SignatureInterByServer(
			OfdElectronicSeal4KG ofdElectronicSeal4KG, String url) {
		this.ofdElectronicSeal4KG = ofdElectronicSeal4KG;
		this.url = url;
	}
	
	public SignatureInterByServer(
			OfdElectronicSeal4KG ofdElectronicSeal4KG, String url,String keysn) {
		this.ofdElectronicSeal4KG = ofdElectronicSeal4KG;
		this.url = url;
		this.keysn=keysn;
	}

	public SignatureInterByServer() {
		super();
	}

	public void setCer(byte[] cer) {
		this.cer = cer;
	}

	/**
	 * 手动设置证书时使用
	 * 
	 * @param is
	 * @throws IOException
	 */
	public void setCer(InputStream is) throws IOException {
		byte[] cer = null;
		// The buffer is sized from available() and filled by a single read; the stream is closed
		// in finally even when reading fails.
		try {
			cer = new byte[is.available()];
			is.read(cer);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			is.close();
		}
		this.cer = cer;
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

	public String getKeysn() {
		return keysn;
	}

	public void setKeysn(String keysn) {
		this.keysn = keysn;
	}

	public String getSignsn() {
		return signsn;
	}

	public void setSignsn(String signsn) {
		this.signsn = signsn;
	}

	/**
	 * 获得证书，未设置时从签名服务获取
	 * 
	 * @throws IOException
	 */
	public X509CertificateStructure getCer() throws IOException {
		// Fetches and caches only on the first call, so later calls and the signing steps reuse
		// the same certificate bytes.
		if (cer == null) {
			String certBase64 = ServerSignUtil.getCertFromISignatureServer(
					url, keysn);
			KGBase64 base64 = new KGBase64();
			cer = base64.decode(certBase64);
		}
		// The stored bytes must decode to an ASN.1 sequence, or the cast throws.
		return new X509CertificateStructure(
				(ASN1Sequence) ASN1Primitive.fromByteArray(cer));
	}

	public String getSignMethod() {
		String signMethod = null;
		// Any hashType other than SM3 or SHA1 yields null; getDigestMethod and getDigestData
		// follow the same rule.
		if (hashType == KGHashType.HASH_TYPE_SM3) {
			signMethod = "1.2.156.10197.1.501";
		} else if (hashType == KGHashType.HASH_TYPE_SHA1) {
			signMethod = "SHA1WithRSA";
		}
		return signMethod;
	}

	public String getDigestMethod() {
		String digestMethod = null;
		if (hashType == KGHashType.HASH_TYPE_SM3) {
			digestMethod = "1.2.156.10197.1.401";
		} else if (hashType == KGHashType.HASH_TYPE_SHA1) {
			digestMethod = "SHA1";
		}
		return digestMethod;
	}

	public byte[] getDigestData(ZipInputStream zis) throws IOException {
		byte[] digestData = null;
		if (hashType == KGHashType.HASH_TYPE_SM3) {
			digestData = KGSM3Digest.getSm3Digest(zis);
		} else if (hashType == KGHashType.HASH_TYPE_SHA1) {
			digestData = getSHA1HashData(zis);
		}
		return digestData;
	}

	public byte[] getToSignData(String signDirPath, ZipFile zipFile,String timeInfo)
			throws IOException, ZipException {
		// Reads the Signature.xml entry inside the signing directory of the package.
		ZipInputStream signatureXmlInStream = zipFile.getInputStream(zipFile
				.getFileHeader(signDirPath + "/Signature.xml"));
		byte[] dataHash = null;
		if (hashType == KGHashType.HASH_TYPE_SM3) {
			dataHash = KGSM3Digest.getSm3Digest(signatureXmlInStream);
		} else if (hashType == KGHashType.HASH_TYPE_SHA1) {
			dataHash = getSHA1HashData(signatureXmlInStream);
		}
		DERSequence sequence = null;
		if(localversion.get().equals("4")){
		 sequence = SesSignature.getToSignData(local.get(),timeInfo, dataHash, "/"
				+ signDirPath + "/Signature.xml");
		}else {
		 // cer holds whatever setCer or getCer stored by now, so one of them must run first for
		 // the certificate to be included.
		 sequence = GMSesSignature.getGMToSignData(local.get(),timeInfo, dataHash, "/"
					+ signDirPath + "/Signature.xml",cer,hashType);
		}
		return sequence.getEncoded();
	}

	public byte[] getSignData(byte[] toSignData) throws IOException {
		KGBase64 base64 = new KGBase64();
		String signResult = null;
		if(this.keysn != null && !"".equals(this.keysn)){
			signResult = ServerSignUtil.signByISignatureServerSM2(this.url, base64.encode(toSignData), this.keysn);
		}else{
			signResult = ServerSignUtil.signByZzkkServer(this.url,
					base64.encode(toSignData));
		}
		// The server answers in Base64, so the raw signature is decoded before returning.
		return base64.decode(signResult);
	}

	public byte[] createDatFile(byte[] toSignData, byte[] signData,
			String signDirPath) throws IOException {
		// toSignData must be the encoding produced by getToSignData, since it is cast back to a
		// DLSequence.
		DLSequence sequence =  (DLSequence) ASN1Primitive
				.fromByteArray(toSignData);
		DERSequence sesSignature = null;
		if(localversion.get().equals("4")){
			sequence = (DLSequence) ASN1Primitive
				.fromByteArray(toSignData);
		 //获取时间戳
		byte[] timestamp = null;
		// Without a timestamp service, null is passed and the seal carries no timestamp.
		if(timeStampInter != null){
			timestamp = timeStampInter.getTimeStamp(signData);
		}
		 sesSignature = SesSignature.getSesSignature(sequence,cer,
				signData,timestamp);
		}else {
		 sesSignature = GMSesSignature.getGMSesSignature(sequence,signData);
		}
		return sesSignature.getEncoded();
	}

	// 解析签名数据
	protected byte[] dealSignData(byte[] sign) throws IOException {
		byte[] signature = null;
		try {
			ASN1Sequence sequence = (ASN1Sequence) DLSequence
					.fromByteArray(sign);
			// Packs the two DER INTEGERs of the signature into 32 + 32 raw bytes. An encoded
			// INTEGER is tag, length, then value. 35 bytes means a leading 0x00 pad before the 32
			// value bytes, so copying starts at 3. 34 bytes means no pad, so it starts at 2. A
			// shorter value is right-aligned behind leading zeros.
			signature = new byte[64];
			byte[] temp1 = sequence.getObjectAt(0).toASN1Primitive()
					.getEncoded();
			if (temp1.length == 35) {
				System.arraycopy(temp1, 3, signature, 0, 32);
			} else if (temp1.length == 34) {
				System.arraycopy(temp1, 2, signature, 0, 32);
			} else {
				// For example, a 33-byte encoding holds 31 value bytes, which land at offset 34 -
				// 33 = 1.
				System.arraycopy(temp1, 2, signature, 34 - temp1.length, temp1.length - 2);
			}
			byte[] temp2 = sequence.getObjectAt(1).toASN1Primitive()
					.getEncoded();
			if (temp2.length == 35) {
				System.arraycopy(temp2, 3, signature, 32, 32);
			} else if (temp2.length == 34) {
				System.arraycopy(temp2, 2, signature, 32, 32);
			} else {
				// Same rule for the second integer: a 33-byte encoding starts at offset 66 - 33 =
				// 33.
				System.arraycopy(temp2, 2, signature, 66 - temp2.length, temp2.length - 2);
			}
			return signature;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
