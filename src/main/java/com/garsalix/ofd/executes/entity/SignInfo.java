/*
 * Verifies one seal signature of an OFD package against its signer certificate and the files in
 * the package. Build it with the SealInfo and the parsed certificate, optionally set a
 * TimeStampValidInter, then call verifySign with the OfdSignDetails that owns the zip. verifySign
 * runs its checks in a fixed order and stops at the first KGVerifyException, keeping its message
 * in failReason and returning false; other exceptions reach the caller. certMatchValid separately
 * checks the signer certificate against the seal's certificate list; verifySign does not call it.
 */
package com.garsalix.ofd.executes.entity;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.commons.KGDateUtils;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.KGSM3Digest;
import com.garsalix.encrypt.SM2;
import com.garsalix.exception.KGVerifyException;
import com.garsalix.ofd.core.VerifyBeforeSign;
import com.garsalix.ofd.executes.OfdSignDetails;
import com.garsalix.ofd.signinter.tsa.TimeStampValidInter;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class SignInfo {
	private SealInfo sealInfo;// 签章信息
	private X509CertificateStructure certificateStructure;// 证书信息
	private TimeStampValidInter timeStampValidInter;
	public TimeStampValidInter getTimeStampValidInter() {
		return timeStampValidInter;
	}
	public void setTimeStampValidInter(TimeStampValidInter timeStampValidInter) {
		this.timeStampValidInter = timeStampValidInter;
	}
	/**
	 * Stays empty until verifySign catches a KGVerifyException; nothing here resets it, so it
	 * holds the latest failure message.
	 */
	private String failReason = "";// 不通过原因

	public SignInfo(SealInfo sealInfo, X509CertificateStructure certificateStructure) {
		this.sealInfo = sealInfo;
		this.certificateStructure = certificateStructure;
	}

	public SealInfo getSealInfo() {
		return sealInfo;
	}

	public X509CertificateStructure getCertificateStructure() {
		return certificateStructure;
	}

	public String getFailReason() {
		return failReason;
	}

	public boolean verifySign(OfdSignDetails signDetails) throws DocumentException, IOException, ZipException {

		boolean validity = true;
		try {
			VerifyBeforeSign verifyBeforeSign = new VerifyBeforeSign(null);
			verifyBeforeSign.verifySeal(sealInfo.getEseal());

			byte[] toSignData = sealInfo.getToSignData();// 待签名数据
			byte[] signData = sealInfo.getSignData();// 数字签名
			if (signData.length != 64) {// 转成64字节签名
				signData = GarsaLixUtils.sigDataAns1To64bit(signData);
			}

			// The key bit string is an uncompressed point: 0x04, then 32-byte X and 32-byte Y, 65
			// bytes in all. Copying from offset 1 keeps the 64-byte X||Y that SM2.Verify takes; a
			// shorter key throws an index exception that is not caught.
			byte[] byPuk = certificateStructure.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();// 证书公钥
			byte[] pk = new byte[64];
			System.arraycopy(byPuk, 1, pk, 0, 64);
			SM2 sm2 = new SM2(true);
			if (!sm2.Verify(toSignData, signData, pk)) {
				validity = false;
				throw new KGVerifyException("验证电子签章失败：电子签章签名值验证失败！");
			}
			// 3. 签名人证书有效期验证
			if (!cerValid()) {
				validity = false;
				throw new KGVerifyException("验证电子签章失败：签章人数字证书有效期验证失败！");
			}
			// 4.签章时间有效性验证
			if (!signdateValid(sealInfo.getSignDate())) {
				validity = false;
				throw new KGVerifyException("验证电子签章失败：验证签章的时间有效性失败，签章时间不在签章人证书有效期范围内！");
			}
			// Runs only when a validator was set; it passes the stored signature value, not the
			// 64-byte conversion, as the data the token must cover.
			if (timeStampValidInter != null) {
				byte[] hash = sealInfo.getSignData();
				byte[] tsaData = sealInfo.getTimeData();
				String signdate = sealInfo.getSignDate();
				String timestamp = sealInfo.getTimeStamp();
				if (!timeStampValidInter.valid(tsaData, hash) || !validsigndate(timestamp, signdate)) {
					validity = false;
					throw new KGVerifyException("验证电子签章失败, 时间戳验证失败！");
				}
			}

			// 5.验证信息，判断文档是否被篡改
			ZipFile zipFile = signDetails.getZipFile();
			Document signatureDocument = GarsaLixUtils.getDocument(zipFile, sealInfo.getSignPath() + "/Signature.xml");

			String signaturePath = zipFile.getFileHeader(sealInfo.getSignPath() + "/Signature.xml").getFileName();// 签名文件的名称

			Element referencesEle = (Element) signatureDocument
					.selectSingleNode("/ofd:Signature/ofd:SignedInfo/ofd:References");
			String checkMethod = referencesEle.attributeValue("CheckMethod");
			List<Node> referenceNodes = signatureDocument
					.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:References/ofd:Reference");
			FileHeader fileHeader = null;
			ZipInputStream zis = null;

			for (int j = 0; j < referenceNodes.size(); j++) {
				Element referenceEle = (Element) referenceNodes.get(j);
				String fileRef = referenceEle.attributeValue("FileRef");// 待验证信息在ofd中的位置

				// OFD.xml is used as an entry name directly; every other FileRef is resolved
				// against the Signature.xml entry name.
				if (!fileRef.equals("OFD.xml")) {
					fileRef = KGCommonUtils.converPath(fileRef, signaturePath);
				}

				// The method is checked per reference, so with no Reference nodes it is never
				// checked and the digest step passes. An unsupported method throws
				// RuntimeException, which escapes the catch below.
				if (!checkMethod.equals("1.2.156.10197.1.401") && !checkMethod.equals("SM3")) {
					throw new RuntimeException(signaturePath + "中的" + "CheckMethod" + "不支持该种算法类型：" + checkMethod);
				}
				KGBase64 base64 = new KGBase64();
				fileHeader = zipFile.getFileHeader(fileRef);
				zis = zipFile.getInputStream(fileHeader);
				// The entry's SM3 digest, Base64-encoded, must equal the trimmed CheckValue text
				// exactly; the first mismatch fails the whole verification.
				byte[] digestData = KGSM3Digest.getSm3Digest(zis);
				String code = base64.encode(digestData);

				String checkValue = referenceEle.element("CheckValue").getTextTrim();

				if (!code.equals(checkValue)) {
					validity = false;
					throw new KGVerifyException("验证电子签章失败, 文档内容被篡改！");
				}

			}

		} catch (KGVerifyException e) {
			validity = false;
			failReason = e.getMessage();
		}
		return validity;
	}

	/**
	 * Bounds are inclusive: a sign date exactly at the certificate's start or end passes.
	 */
	private boolean signdateValid(String signdate) {
		boolean ret = false;
		Date startDate = certificateStructure.getStartDate().getDate();
		Date endDate = certificateStructure.getEndDate().getDate();
		Date date = KGDateUtils.parse2Date(signdate, "yyyyMMddHHmmss");
		if (!startDate.after(date) && !endDate.before(date)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Bounds are strict and use the current clock, so the certificate fails at the very instant it
	 * starts or ends.
	 */
	public boolean cerValid() {
		boolean ret = false;
		Date startDate = certificateStructure.getStartDate().getDate();
		Date endDate = certificateStructure.getEndDate().getDate();
		Calendar calendar = Calendar.getInstance();
		Date nowDate = calendar.getTime();
		if (startDate.before(nowDate) && endDate.after(nowDate)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Both values are cut to their first 14 characters and compared as longs; fixed-width digits
	 * running from year down to second sort the same as the times, and equal values pass. Inputs
	 * shorter than 14 characters throw StringIndexOutOfBoundsException.
	 */
	public boolean validsigndate(String time, String signdate) {
		String esid = sealInfo.getEsid();
		int num = esid.length();
		String signtime = signdate.substring(0, 14);
		String timestamp = time.substring(0, 14);
		if (num == 14) {
			signtime = KGDateUtils.getDate(signdate.substring(0, 14));
			signtime = KGDateUtils.dealHour(signtime, "sub", 8);
			signtime = KGDateUtils.toTimeStamp(signtime);
		}
		long newtimestamp = Long.parseLong(timestamp);
		long newsigntime = Long.parseLong(signtime);
		if (newsigntime > newtimestamp) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns true only when certtype is "1" and some certList entry has bytes equal to cert,
	 * stopping at the first match. Any other certtype or an empty list gives false.
	 */
	public boolean certMatchValid() {
		String certtype = sealInfo.getCerttype();
		byte[] cert = sealInfo.getCert();
		DLSequence sequence = sealInfo.getCertList();
		int num = sequence.size();
		boolean flag = false;
		if (certtype.equals("1")) {
			byte[] cert_list = null;
			for (int i = 0; i < num; i++) {
				cert_list = ((DEROctetString) sequence.getObjectAt(i)).getOctets();
				flag = Arrays.equals(cert, cert_list);
				if (flag) {
					return flag;
				}
			}
			return flag;
		} else {
			return flag;
		}

	}

}
