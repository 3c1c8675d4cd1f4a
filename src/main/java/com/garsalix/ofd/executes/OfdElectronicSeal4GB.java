/*
 * Loads a seal from a stamp system through ConnectStampSystemUtil and prepares it for sealing.
 * before() decodes the Base64 sealData of the reply and stores it with setSealMsg. It then checks
 * the certificate, and the seal too when verifySeal is set. Finally it reads the image width and
 * height from the seal's ASN.1 structure and passes them to setSealSize.
 */
package com.garsalix.ofd.executes;

import com.alibaba.fastjson.JSONObject;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.core.VerifyBeforeSign;
import com.garsalix.ofd.utils.ConnectStampSystemUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * 国标电子印章盖章插件类
 *
 */
public class OfdElectronicSeal4GB extends OfdElectronicSeal{
	
	private String url;
	private String salt;
	private String appid;
	private String esid;
	
	/**
	 * The four values are passed unchanged to ConnectStampSystemUtil in before().
	 */
	public OfdElectronicSeal4GB(String url, String salt, String appid, String esid){
		this.url = url;
		this.salt = salt;
		this.appid = appid;
		this.esid = esid;
	}
	
	@Override
	public void before() throws IOException{
		JSONObject retObj = null;
		try {
			ConnectStampSystemUtil cUtil = new ConnectStampSystemUtil(url, salt, appid, esid);
			retObj = cUtil.getSealByEsid();
		} catch (NoSuchAlgorithmException e) {
			// NoSuchAlgorithmException is rethrown unchecked because before() declares only
			// IOException.
			throw new RuntimeException(e);
		}
		
		KGBase64 base64 = new KGBase64();
		byte[] sealData = base64.decode(retObj.getString("sealData"));
		setSealMsg(sealData);
		
		//验证印章
		VerifyBeforeSign verifyBeforeSign = new VerifyBeforeSign(this.getInter());
		verifyBeforeSign.verifyCert();
		if(verifySeal){
			verifyBeforeSign.verifySeal(this.getSealMsg());
		}
		
		//获取印章大小
		ASN1InputStream asn1InputStream = new ASN1InputStream(this.getSealMsg());
		// The path into the seal is the first element of the outer sequence, then that element's
		// fourth element, whose third and fourth integers are the size.
		ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();
		ASN1Sequence esealInfo = (ASN1Sequence) sequence.getObjectAt(0);
		ASN1Sequence picture = (ASN1Sequence) esealInfo.getObjectAt(3);
		//元素2、3表示印模范围的宽和高，单位：毫米
		float width = ((ASN1Integer)picture.getObjectAt(2)).getValue().floatValue();
		float height = ((ASN1Integer)picture.getObjectAt(3)).getValue().floatValue();
		asn1InputStream.close();
		
		//设置印章大小
		setSealSize(width, height);
	}

}
