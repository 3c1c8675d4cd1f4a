/*
 * Wraps the native seal-service functions exposed through CLibrary.Instance and turns their byte
 * buffers into Java strings and arrays. Every native call follows the same two-step pattern: a
 * first call with a null buffer fills an IntByReference with the needed length, then a buffer of
 * that size is allocated and the same call is repeated to fill it. The native return codes are
 * read only by verifyPin. Two static helpers write a byte array to a file and read a stream into a
 * UTF-8 string.
 */
package com.garsalix.ofd.core;

import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Jna {

  /**
   * 获取服务提供者信息
   * @return
   */
	public ProviderInfo getProviderInfo()
	{
		ProviderInfo info =  new ProviderInfo();
		IntByReference piNameLen=new IntByReference();
		IntByReference piCompanyLen=new IntByReference();
		IntByReference piVersionLen=new IntByReference();
		IntByReference piExtendLen=new IntByReference();
		// Passing null for all four buffers only asks for their lengths; the second call below
		// reuses the same references, so they then hold the lengths actually written.
		CLibrary.Instance.OES_GetProviderInfo(null,piNameLen, null,piCompanyLen,null, piVersionLen,null,piExtendLen);
		byte[] puchName=new byte[piNameLen.getValue()];
		byte[] puchCompany=new byte[piCompanyLen.getValue()];
		byte[] puchVersion=new byte[piVersionLen.getValue()];
		byte[] puchExtend=new byte[piExtendLen.getValue()];
		CLibrary.Instance.OES_GetProviderInfo(puchName,piNameLen, puchCompany,piCompanyLen,puchVersion, piVersionLen,puchExtend,piExtendLen);
		// These String constructors decode with the platform default charset, unlike getSealList,
		// which decodes as UTF-8.
		info.setName(new String(puchName));
		info.setCompany(new String(puchCompany));
		info.setVersion(new String(puchVersion));
		info.setExtend(new String(puchExtend));
		return info;
	}

  /**
   * 获取印章列表
   * @return
   */
	public String getSealList()
	{
		IntByReference piSealListDataLen = new IntByReference();
		CLibrary.Instance.OES_GetSealList(null, piSealListDataLen);
		byte[] puchSealListData=new byte[piSealListDataLen.getValue()];
		CLibrary.Instance.OES_GetSealList(puchSealListData, piSealListDataLen);
		String strSealList = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch leaves strSealList
			// null only if that exception is raised anyway.
			strSealList = new String(puchSealListData, "utf-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		return strSealList;
	}

  /**
   * 获取电子印章
   * @param sealId 印章标识
   * @return
   */
	public  byte[] getSeal(String sealId)
	{
		IntByReference piSealDataLen=new IntByReference();
		// The length passed is the byte count of sealId in the default charset, not its character
		// count, so multi-byte identifiers still report the right size.
		CLibrary.Instance.OES_GetSeal(sealId.getBytes(), sealId.getBytes().length, null, piSealDataLen);
		byte[] btSeal=new byte[piSealDataLen.getValue()];
		CLibrary.Instance.OES_GetSeal(sealId.getBytes(), sealId.getBytes().length, btSeal, piSealDataLen);
		return btSeal;
	}

  /**
   * 获取杂凑算法方案
   * @return
   */
	public String getDigestMethod()
	{
		IntByReference piDigestMethodLen=new IntByReference();
		CLibrary.Instance.OES_GetDigestMethod(null, piDigestMethodLen);
		byte[] btDigestMethod=new byte[piDigestMethodLen.getValue()];
		CLibrary.Instance.OES_GetDigestMethod(btDigestMethod, piDigestMethodLen);
		return new String(btDigestMethod);
	}

  /**
   * 对签名数据做HASH
   * @param fis 签名数据输入流
   * @param method 杂凑算法方案
   * @return
   * @throws IOException
   */
	public byte[] digest(InputStream fis,String method) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The whole stream is read into memory as bytes; the caller's stream is left open.
		int len = -1;
		byte[] buff = new byte[4096];
		while ((len = fis.read(buff)) != -1) {
			data.write(buff, 0, len);
		}
		// The buffered bytes go to the byte-array overload, so both overloads produce the same
		// digest for the same content.
		return digest(data.toByteArray(), method);
	}

  /**
   * 对签名数据做HASH
   * @param data 签名数据
   * @param method 杂凑算法方案
   * @return
   */
	 public byte[] digest(byte[] data,String method)
	 {
			IntByReference piDigestDataLen=new IntByReference();
			// The first call has a null output buffer and only reports the digest length; data
			// must not be null, since data.length is read.
			CLibrary.Instance.OES_Digest(data, data.length, method.getBytes(), method.getBytes().length, null, piDigestDataLen);
			byte[] btDigestValue=new byte[piDigestDataLen.getValue()];
			CLibrary.Instance.OES_Digest(data, data.length, method.getBytes(), method.getBytes().length, btDigestValue, piDigestDataLen);
			return btDigestValue;
			
	 }
	 
   /**
    * 获取签名日期时间
    * @return
    */
	public String getSignDateTime() 
	{
		IntByReference piSignDateTimeLen=new IntByReference();
		CLibrary.Instance.OES_GetSignDateTime(null, piSignDateTimeLen);
		byte[] btSignDateTime=new byte[piSignDateTimeLen.getValue()];
		CLibrary.Instance.OES_GetSignDateTime(btSignDateTime, piSignDateTimeLen);
		return new String(btSignDateTime);
	}

  /**
   * 获取签名方案
   * @return
   */
	public String getSignMethod()
	{
		IntByReference piSignMethodLen=new IntByReference();
		CLibrary.Instance.OES_GetSignMethod(null, piSignMethodLen);
		byte[] btSignMethod=new byte[piSignMethodLen.getValue()];
		CLibrary.Instance.OES_GetSignMethod(btSignMethod, piSignMethodLen);
		return new String(btSignMethod);
	}

  /**
   * 校验PIN
   * @param strPinCode 操作密码
   * @return
   */
	public boolean verifyPin(String strPinCode)
	{
		int nRet = CLibrary.Instance.OES_Login(strPinCode.getBytes(), strPinCode.getBytes().length);
		// Only a native return value of 0 counts as a successful login; any other code gives
		// false.
		if(nRet == 0)
			return true;
		return false;
	}

  /**
   * 电子签章
   * @param sealId 印章标识
   * @param docProperty OFD文档属性
   * @param data 签章原文
   * @param method 摘要方法
   * @param datetime 签名日期时间
   * @return
   */
	public byte[] sign(String sealId,String docProperty,byte[] data,String method,String datetime)
	{
		IntByReference  piSignValueLen=new IntByReference();
		// Both calls pass identical arguments. Only the output buffer differs: null to learn the
		// signature length, then the allocated array.
		CLibrary.Instance.OES_Sign(sealId.getBytes(), sealId.getBytes().length, docProperty.getBytes(), docProperty.getBytes().length, data,data.length, method.getBytes(), method.getBytes().length,datetime.getBytes(),datetime.getBytes().length, null, piSignValueLen);
		byte[] btSignValue=new byte[piSignValueLen.getValue()];
		CLibrary.Instance.OES_Sign(sealId.getBytes(), sealId.getBytes().length, docProperty.getBytes(), docProperty.getBytes().length, data, data.length, method.getBytes(), method.getBytes().length,datetime.getBytes(),datetime.getBytes().length, btSignValue, piSignValueLen);
		return btSignValue;
	}
	

	public static void createFile(String path, byte[] content) throws IOException {
		// FileOutputStream truncates an existing file at path, so the file ends up holding exactly
		// content.
		FileOutputStream fos = new FileOutputStream(path);// 创建对应FOS对象
		fos.write(content);
		fos.close();// 关闭流
	}
	
	public static String convertStreamToString(InputStream in)
			throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		String s = null;
		int len = -1;
		byte[] buff = new byte[4096];
		try {
			while ((len = in.read(buff)) != -1) {
				byteArrayOutputStream.write(buff, 0, len);
			}
			// The collected bytes are decoded as UTF-8 in one go, so a multi-byte character split
			// across two 4096-byte reads still decodes correctly.
			s = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
		} finally {
			// Only the in-memory buffer is closed here; the caller's stream in stays open.
			byteArrayOutputStream.close();
		}
		return s;
	}
}
