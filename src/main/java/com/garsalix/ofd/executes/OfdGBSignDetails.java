/*
 * Reads a signed OFD package opened as a zip and, for each signature listed in the signatures file
 * that OFD.xml names, builds one JSON object with three fields. The fields are the re-encoded
 * SignedValue.dat (datData), the SM3 digest of Signature.xml (xmlHash) and whether each file that
 * signature references still hashes to its recorded CheckValue (result). Objects are appended to
 * signInfos, which callers read afterwards through getSignInfos. Each SM3 digest needs a security
 * provider registered as "BC"; if it is missing, getInstance fails and the error is rethrown
 * unchecked.
 */
package com.garsalix.ofd.executes;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garsalix.commons.KGCommonUtils;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.bouncycastle.asn1.ASN1InputStream;

public class OfdGBSignDetails extends KGExecute {

	/**
	 * One JSON object per signature, in document order; never cleared here, so repeated execute
	 * calls on one instance keep appending.
	 */
	private JSONArray signInfos = new JSONArray();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void execute(int[] pagens, ZipFile zipFile) throws DocumentException, IOException, ZipException {
		KGBase64 base64 = new KGBase64();
		Document ofdDocument = GarsaLixUtils.getDocument(zipFile, "OFD.xml");
		// A package without a Signatures entry is treated as unsigned and aborts the whole run.
		Element signaturesEle = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:Signatures");
		if (signaturesEle == null) {
			throw new RuntimeException("该文档中没有签章");
		}
		String signaturesPath = signaturesEle.getTextTrim();
		// Normalises the signatures path to a zip entry name: "/Doc_0/Signs/Signatures.xml" loses
		// its leading slash, "Doc_0/..." is kept, and "Signs/Signatures.xml" becomes
		// "Doc_0/Signs/Signatures.xml".
		if (signaturesPath.startsWith("/") || signaturesPath.startsWith("Doc_0")) {
			if (signaturesPath.startsWith("/")) {
				signaturesPath = signaturesPath.substring(1, signaturesPath.length());
			}
		} else {
			signaturesPath = "Doc_0/" + signaturesPath;
		}

		Document signaturesDoc = GarsaLixUtils.getDocument(zipFile, signaturesPath);
		List<Element> signatureEles = signaturesDoc.selectNodes("/ofd:Signatures/ofd:Signature");
		for (int i = 0; i < signatureEles.size(); ++i) {
			JSONObject object = new JSONObject();
			Element ele = signatureEles.get(i);
			// BaseLoc is resolved by converPath with the signatures file path as the base.
			String signaturePath = ele.attribute("BaseLoc").getValue();
			signaturePath = KGCommonUtils.converPath(signaturePath, signaturesPath);
			// Keeps only the directory, e.g. "Doc_0/Signs/Sign_0/Signature.xml" gives
			// "Doc_0/Signs/Sign_0", where SignedValue.dat and Signature.xml are looked up.
			String signPath = signaturePath.substring(0, signaturePath.lastIndexOf("/"));
			FileHeader fileHeader = null;
			ASN1InputStream datAis = null;
			try {
				fileHeader = zipFile.getFileHeader(signPath + "/SignedValue.dat");
				datAis = new ASN1InputStream(zipFile.getInputStream(fileHeader));
				// Only the first ASN.1 object in the file is read; its DER bytes are stored as
				// Base64.
				object.put("datData", base64.encode(datAis.readObject().getEncoded()));
			} finally {
				if (datAis != null) {
					datAis.close();
				}
			}
			// 计算Signature.xml的SM3摘要
			ZipInputStream zis = null;
			byte[] hash = null;
			FileHeader header = zipFile.getFileHeader(signPath + "/Signature.xml");
			try {
				zis = zipFile.getInputStream(header);
				MessageDigest messageDigest = null;
				try {
					messageDigest = MessageDigest.getInstance("SM3", "BC");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				int len = -1;
				byte[] buff = new byte[4096];
				while ((len = zis.read(buff)) != -1) {
					messageDigest.update(buff, 0, len);
				}
				hash = messageDigest.digest();
				object.put("xmlHash", base64.encode(hash));
			} finally {
				if (zis != null) {
					zis.close();
				}
			}
			Document signatureDocument = GarsaLixUtils.getDocument(zipFile, signPath + "/Signature.xml");
			// The entry name of Signature.xml serves as the base for resolving each reference's
			// FileRef.
			String path = zipFile.getFileHeader(signPath + "/Signature.xml").getFileName();
			List<Element> referenceNodes = signatureDocument
					.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:References/ofd:Reference");
			// Starts true, so a signature with no references reports success.
			boolean res = true;
			for (int j = 0; j < referenceNodes.size(); ++j) {
				Element referenceEle = referenceNodes.get(j);
				String fileRef = referenceEle.attributeValue("FileRef");
				fileRef = KGCommonUtils.converPath(fileRef, path);
				fileHeader = zipFile.getFileHeader(fileRef);
				zis = zipFile.getInputStream(fileHeader);
				String code = null;
				try {
					MessageDigest messageDigest = null;
					try {
						messageDigest = MessageDigest.getInstance("SM3", "BC");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					int len = -1;
					byte[] buff = new byte[4096];
					while ((len = zis.read(buff)) != -1) {
						messageDigest.update(buff, 0, len);
					}
					hash = messageDigest.digest();
					code = base64.encode(hash);
				} finally {
					if (zis != null) {
						zis.close();
					}
				}
				// CheckValue is compared as trimmed Base64 text; the first mismatch marks the
				// signature false and skips the remaining references.
				String checkValue = referenceEle.element("CheckValue").getTextTrim();
				if (!code.equals(checkValue)) {
					res = false;
					break;
				}
			}
			object.put("result", res);
			signInfos.add(object);
		}
	}

	public JSONArray getSignInfos() {
		return signInfos;
	}
}
