package com.garsalix.ofd.signinter.impl;

import com.alibaba.fastjson.JSONObject;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.core.SesSignature;
import com.garsalix.ofd.signinter.SignatureInterByGB;
import com.garsalix.ofd.utils.ConnectStampSystemUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;

/**
 * Signs a hash through an external stamp system. When a timestamp service is set, it takes apart
 * the returned seal signature and rebuilds it with a timestamp added.
 */
public class SignatureInterByGBImpl extends SignatureInterByGB {
	
	private  String url;
	
	private  String salt;
	
	private  String appid;
	
	private  String sealCode;
	
	private  String orderId;
	
	private  String title;

	/**
	 * The stored values are handed to a new ConnectStampSystemUtil on each sign call.
	 */
	public SignatureInterByGBImpl(String url, String salt, String appid, String sealCode, String orderId,
			String title) {
		super();
		this.url = url;
		this.salt = salt;
		this.appid = appid;
		this.sealCode = sealCode;
		this.orderId = orderId;
		this.title = title;
	}



	/* (non-Javadoc)
	 * @see com.garsalix.ofd.signinter.SignatureInterByGB#sign(byte[], java.util.Map)
	 */
	@Override
	public byte[] sign(byte[] hash, Map<String, Object> map) {
		JSONObject retObj = null;
		// The map must carry the XML path under "xmlPath"; both checked exceptions from building
		// the request are rethrown unchecked.
		try {
			//@formatter:off
			ConnectStampSystemUtil cUtil = new ConnectStampSystemUtil(this.url,this.salt,this.appid,this.sealCode,this.orderId,this.title,(String) map.get("xmlPath"));
			//@formatter:on
		retObj = cUtil.textSign(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		KGBase64 base64 = new KGBase64();
		// The stamp system returns the whole seal signature Base64-encoded in its sigData field.
		byte[] sigdata = base64.decode(retObj.getString("sigData"));
		// Without a timestamp service, the decoded seal signature is returned unchanged.
		if(timeStampInter !=null) {
			//解析结果
			ASN1InputStream asn1InputStream = new ASN1InputStream(sigdata);  
			ASN1Sequence sequence;
			try {
				sequence = (ASN1Sequence) asn1InputStream.readObject();
				asn1InputStream.close(); 
				// Positions used from the returned sequence: 0 is the to-be-signed data, 1 the
				// certificate octets and 3 the signature bit string; position 2 is not read.
				DLSequence toSign =  (DLSequence) sequence.getObjectAt(0);
				//获取证书
				DEROctetString oct = (DEROctetString) sequence.getObjectAt(1);
				byte[] cert = oct.getOctets();
				//获取签名值
				DERBitString derbit = (DERBitString) sequence.getObjectAt(3);
				byte[] signature = derbit.getBytes();
				//获取时间戳
				byte[] timestamp = timeStampInter.getTimeStamp(signature);
				sigdata = SesSignature.getSesSignature(toSign,cert, signature, timestamp).getEncoded();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		return sigdata;
	}
	
	
}
