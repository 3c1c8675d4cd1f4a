/*
 * Holds everything read from one electronic seal signature in an OFD document so that SignInfo can
 * verify it. It carries the seal bytes, the signed data and signature value, and the signer
 * certificate details. It also carries timestamp data, the signature's folder path and the stamp
 * rectangle. There is no logic beyond getters and setters, so any field may still be null or zero
 * until something fills it. Array getters and setters hand over the same array object, so changing
 * a returned array changes this record.
 */
package com.garsalix.ofd.executes.entity;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.DLSequence;

public class SealInfo {
	private int index;
	private int[] pagen;
	/**
	 * Folder of the signature inside the OFD zip, kept without a trailing slash because SignInfo
	 * appends "/Signature.xml" to it to find both the XML and its zip entry name.
	 */
	private String signPath;
	/**
	 * SignInfo.verifySign passes these bytes to VerifyBeforeSign.verifySeal before any other
	 * check.
	 */
	private byte[] eseal;// 保存电子印章数据

	private String sealVid;// 签章信息--生成应用供应商
	private String sealID;// 印章ID
	private BigInteger type;// 印章属性
	private String sealName;
	private String version;

	private String certtype;
	/**
	 * Sequence of DER octet strings; certMatchValid compares cert against each entry, and only
	 * when certtype is "1".
	 */
	private DLSequence certList;

	/**
	 * Only its length is read: a length of 14 makes validsigndate shift the sign time 8 hours
	 * earlier before comparing it with timeStamp.
	 */
	private String esid;
	/**
	 * Timestamp token bytes that the optional TimeStampValidInter checks against signData.
	 */
	private byte[] timeData;
	/**
	 * Must hold at least 14 leading digits, because validsigndate reads the first 14 as a number.
	 */
	private String timeStamp;

	private byte[] cert;// 签名证书;
	private String validStart;// 签名证书有效期起始时间;
	private String validEnd;// 签名证书有效期截止时间;
	private String createDate;
	/**
	 * Expected as yyyyMMddHHmmss text: signdateValid parses it in that pattern and validsigndate
	 * takes its first 14 characters.
	 */
	private String signDate;
	private String userName;

	private String hashType;
	private String signType;
	/**
	 * A 64-byte value is used as is; any other length is run through
	 * GarsaLixUtils.sigDataAns1To64bit before SM2 verification, while the timestamp check gets the
	 * stored bytes unchanged.
	 */
	private byte[] signData;// 数字签名信息
	private byte[] hash;
	/**
	 * The exact message the SM2 signature is verified over.
	 */
	private byte[] toSignData;
	private float llx;// 左下角x坐标
	private float lly;// 左下角y坐标
	private float urx;// 右上角x坐标
	private float ury;// 右上角y坐标

	public float getLlx() {
		return llx;
	}

	public void setLlx(float llx) {
		this.llx = llx;
	}

	public float getLly() {
		return lly;
	}

	public void setLly(float lly) {
		this.lly = lly;
	}

	public float getUrx() {
		return urx;
	}

	public void setUrx(float urx) {
		this.urx = urx;
	}

	public float getUry() {
		return ury;
	}

	public void setUry(float ury) {
		this.ury = ury;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getSignPath() {
		return signPath;
	}

	public void setSignPath(String signPath) {
		this.signPath = signPath;
	}

	public String getSealVid() {
		return sealVid;
	}

	public void setSealVid(String sealVid) {
		this.sealVid = sealVid;
	}

	public String getSealID() {
		return sealID;
	}

	public void setSealID(String sealID) {
		this.sealID = sealID;
	}

	public BigInteger getType() {
		return type;
	}

	public void setType(BigInteger type) {
		this.type = type;
	}

	public String getSealName() {
		return sealName;
	}

	public void setSealName(String sealName) {
		this.sealName = sealName;
	}

	public byte[] getCert() {
		return cert;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}

	public String getValidStart() {
		return validStart;
	}

	public void setValidStart(String validStart) {
		this.validStart = validStart;
	}

	public String getValidEnd() {
		return validEnd;
	}

	public void setValidEnd(String validEnd) {
		this.validEnd = validEnd;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHashType() {
		return hashType;
	}

	public void setHashType(String hashType) {
		this.hashType = hashType;
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public byte[] getSignData() {
		return signData;
	}

	public void setSignData(byte[] signData) {
		this.signData = signData;
	}

	public byte[] getHash() {
		return hash;
	}

	public void setHash(byte[] hash) {
		this.hash = hash;
	}

	public byte[] getToSignData() {
		return toSignData;
	}

	public void setToSignData(byte[] toSignData) {
		this.toSignData = toSignData;
	}

	public String getSignDate() {
		return signDate;
	}

	public void setSignDate(String signDate) {
		this.signDate = signDate;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int[] getPagen() {
		return pagen;
	}

	public void setPagen(int[] pagen) {
		this.pagen = pagen;
	}

	public byte[] getTimeData() {
		return timeData;
	}

	public void setTimeData(byte[] timeData) {
		this.timeData = timeData;
	}

	public String getCerttype() {
		return certtype;
	}

	public void setCerttype(String certtype) {
		this.certtype = certtype;
	}

	public DLSequence getCertList() {
		return certList;
	}

	public void setCertList(DLSequence certList) {
		this.certList = certList;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getEsid() {
		return esid;
	}

	public void setEsid(String esid) {
		this.esid = esid;
	}

	public byte[] getEseal() {
		return eseal;
	}

	public void setEseal(byte[] eseal) {
		this.eseal = eseal;
	}

	@Override
	public String toString() {
		// Prints byte arrays element by element, so large certificates make long output; eseal,
		// version, certtype, certList, esid, timeData and timeStamp are left out.
		return "SealInfo [index=" + index + ", pagen=" + Arrays.toString(pagen) + ", signPath=" + signPath
				+ ", sealVid=" + sealVid + ", sealID=" + sealID + ", type=" + type + ", sealName=" + sealName
				+ ", cert=" + Arrays.toString(cert) + ", validStart=" + validStart + ", validEnd=" + validEnd
				+ ", createDate=" + createDate + ", signDate=" + signDate + ", userName=" + userName + ", hashType="
				+ hashType + ", signType=" + signType + ", signData=" + Arrays.toString(signData) + ", hash="
				+ Arrays.toString(hash) + ", toSignData=" + Arrays.toString(toSignData) + ", llx=" + llx + ", lly=" + lly
				+ ", urx=" + urx + ", ury=" + ury + "]";
	}

}
