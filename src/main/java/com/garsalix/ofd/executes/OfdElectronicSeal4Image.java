/*
 * Makes a seal from an image instead of loading one. before() builds the seal structure with
 * BuildSealData, signs it with SM3 hashing, and stores the result together with the given size.
 * When a key serial number is set, the certificate comes from the server and is also put on a
 * SignatureInterByServer interface.
 */
package com.garsalix.ofd.executes;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.core.BuildSealData;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.signinter.SignatureInterByServer;
import com.garsalix.ofd.utils.ServerSignUtil;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.DERUTCTime;

/**
 * 
 * @Description 图片生成电子印章
 */
public class OfdElectronicSeal4Image extends OfdElectronicSeal{
	private String signName;//印章名称
	/**
	 * Passed to BuildSealData as its last argument; it stays 5 unless setSealPeriod changes it.
	 */
	private long sealPeriod = 5;
	
	private byte[] imgData; //印章图片数据
	private float width; //印章宽度，单位：毫米，用来设置生成的电子印章图片大小与印章保存大小
	private float height; //印章高度，单位：毫米，用来设置生成的电子印章图片大小与印章保存大小
	private String imgType; //印章图片格式
	
	private String url;//ISignatureServer服务器地址
	private String keySN;//密钥序列号
	
	public OfdElectronicSeal4Image(byte[] imgData,String imgType,float width,float height){
		this.signName = "自生成印章";
		this.imgData = imgData;
		this.imgType = imgType;
		this.width = width;
		this.height = height;
	}

	public void setSealPeriod(long sealPeriod) {
		this.sealPeriod = sealPeriod;
	}

	public void setSignName(String signName) {
		this.signName = signName;
	}
	
	/**
	 * 
	 * @param url ISignatureServer服务器地址
	 * @param keySN 密钥序列号
	 * void
	 */
	public void setISignatureInfo(String url,String keySN) {
		// A non-empty keySN makes before() fetch the certificate from url instead of taking the
		// local path.
		this.url = url;
		this.keySN = keySN;
	}

	
	@Override
	protected void before() throws IOException {
		// The same DER UTCTime string is passed for both time arguments of BuildSealData.
		String currentTime = new DERUTCTime(new Date()).toString();
		byte[] cert = null;
		if (keySN == null || "".equals(keySN)) {
			//不调用ISignatureServer制章，走本地制章流程
		} else {
			//获取加密机证书
			String certBase64 = ServerSignUtil.getCertFromISignatureServer(url, keySN);
			KGBase64 base64 = new KGBase64();
			cert = base64.decode(certBase64);
		}
		BuildSealData buildSealData = new BuildSealData(signName, cert, imgType, imgData, width, height, currentTime,
				currentTime, sealPeriod);
		byte[] toSignData = buildSealData.getToSignData();
		// url and keySN are passed to getSignData as they are, and both are null when
		// setISignatureInfo was not called.
		byte[] signValue = buildSealData.getSignData(toSignData, url, null, keySN, KGHashType.HASH_TYPE_SM3);
		byte[] sealData = buildSealData.getSealData(toSignData, signValue);
		super.setSealMsg(sealData); //设印章
		super.setSealSize(width, height);//设置印章大小
		// cert is null exactly when keySN was null or empty.
		if (cert == null) {
			//使用客户端证书制作印章
			super.getInter().getCer();
		} else {
			//使用加密机证书制作印章
			if (this.getInter() instanceof SignatureInterByServer) {
				((SignatureInterByServer)this.getInter()).setCer(cert);
			}
		}
	}

}
