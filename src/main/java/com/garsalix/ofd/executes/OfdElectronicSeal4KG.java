/*
 * Seals with a seal taken from the signature interface unless one was set beforehand. before()
 * fetches the seal only when getSealMsg() is null, then verifies the certificate, and the seal too
 * when verifySeal is set. It reads the size from the seal's ASN.1 data as the other seal classes
 * do and records the key and seal serial numbers in logEntity.
 */
package com.garsalix.ofd.executes;

import com.garsalix.kgcore.KGElectronicSeal;
import com.garsalix.kgcore.SealInformation;
import com.garsalix.kgcore.enmu.KGServerTypeEnum;
import com.garsalix.ofd.core.VerifyBeforeSign;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * 
 * @Description 定制电子印章
 */
public class OfdElectronicSeal4KG extends OfdElectronicSeal{
	
	public OfdElectronicSeal4KG(){}
	
	/**
	 * 
	 * @param url
	 * @param keySN
	 * @param password
	 * @param signName 
	 */
	public OfdElectronicSeal4KG(String url, String keySN, String password,String signName){
		// kgElectronicSeal is an inherited field; the two constructors differ only in passing
		// signName or index.
		kgElectronicSeal = new KGElectronicSeal(url, keySN, password,signName);
	}
	
	public OfdElectronicSeal4KG(String url,String keySN,String password,int index){
		kgElectronicSeal = new KGElectronicSeal(url, keySN, password,index);
	}
	
	@Override
	public void before() throws IOException {
		SealInformation sealInfo = null;
		// A seal set earlier is kept, and sealInfo then stays null.
		if(getSealMsg()==null){
			sealInfo = this.getInter().getSeal();
			setSealMsg(sealInfo.getImgValue());//设印章
		}
		
		//验证印章
		VerifyBeforeSign verifyBeforeSign = new VerifyBeforeSign(this.getInter());
		verifyBeforeSign.verifyCert();
		if(verifySeal){
			verifyBeforeSign.verifySeal(this.getSealMsg());
		}
		
		//获取印章大小
		ASN1InputStream asn1InputStream = new ASN1InputStream(this.getSealMsg());
		ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();
		ASN1Sequence esealInfo = (ASN1Sequence) sequence.getObjectAt(0);
		ASN1Sequence picture = (ASN1Sequence) esealInfo.getObjectAt(3);
		//元素2、3表示印模范围的宽和高，单位：毫米
		float width = ((ASN1Integer)picture.getObjectAt(2)).getValue().floatValue();
		float height = ((ASN1Integer)picture.getObjectAt(3)).getValue().floatValue();
		asn1InputStream.close();
		
		//设置印章大小
		this.setSealSize(width, height);
		
		//将logEntity所需要记录的信息
		if(sealInfo!=null&& logEntity!=null){
			logEntity.setLogType("00");//日志属性为印章
			logEntity.setLogSort("13");//日志类型
			logEntity.setKeySN(sealInfo.getKeySN());//加密机签名序列号
			logEntity.setSignSN(sealInfo.getSignSN());//印章序列号
		}
	}

	/**
	 * 设置选择服务器
	 * @param type void
	 */
	public void setType(KGServerTypeEnum type) {
		// Delegates to kgElectronicSeal, so it relies on a constructor or other code having set
		// that field.
		kgElectronicSeal.setType(type);
	}
}
