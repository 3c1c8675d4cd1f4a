package com.garsalix.ofd.core;

import com.garsalix.ofd.enmu.KGHashType;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;

public class GMSesSignature {
	
	/**
	 * 获取签名数据
	 * @param toSign
	 * @return
	 * @throws IOException
	 */
	public static DERSequence getGMSesSignature(DLSequence toSign,byte[] signData) throws IOException{
		// The result is a two-element sequence: the data from getGMToSignData, then the signature
		// bytes as a bit string.
		ASN1EncodableVector  ses_signature = new ASN1EncodableVector ();
		//设置要签名的数据
		ses_signature.add( toSign);
		//签名值
		ses_signature.add( new DERBitString(signData));
		return new DERSequence(ses_signature);
	}
	
	/**
	 * 获取要签名的原始数据
	 * @param eseal 电子印章
	 * @param date 签名时间
	 * @param dataHash 原文摘要
	 * @param property 签名属性
	 * @param cert 签名证书公钥
	 * @param hashTypes 签名hash类型
	 * @return
	 * @throws IOException
	 */
	public static DERSequence getGMToSignData(byte[] eseal,String date,byte[] dataHash,
			String property,byte[] cert,KGHashType hashTypes) throws IOException{
		// Field order is fixed: version, seal, time, data hash, property, certificate, algorithm.
		// The date uses the platform default charset.
		ASN1EncodableVector  toSign = new ASN1EncodableVector ();
		
		//版本
		toSign.add( new DERInteger(TbsSign.GM_VERSION) );
		//电子印章信息
		ASN1InputStream ais = new ASN1InputStream(eseal);				
		// Only the first DER object in eseal is read; any trailing bytes are ignored.
		toSign.add (ais.readObject());
		ais.close();
		//时间类型
		toSign.add( new DERBitString(date.getBytes()));
		//数据Hash值
		toSign.add( new DERBitString(dataHash) );
		//签名属性值
		toSign.add( new DERIA5String(property));
		//签名者证书
		toSign.add(new DEROctetString(cert));
		//签名类型
		if(KGHashType.HASH_TYPE_SM3.equals(hashTypes)){
			toSign.add(new DERObjectIdentifier("1.2.156.10197.1.501"));
		}else if(KGHashType.HASH_TYPE_SHA1.equals(hashTypes)){
			toSign.add(new DERObjectIdentifier("1.2.840.113549.1.1.5"));
		}
		// For a hash type other than SM3 or SHA1 no algorithm identifier is added, so the sequence
		// has six elements instead of seven.
		return new DERSequence(toSign);
	}
}
