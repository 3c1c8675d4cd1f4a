/*
 * Requests signatures and seal data from a remote electronic seal service through a JSON API found
 * under the base url. Both textSign and getSealByEsid first call getRandomN for a fresh random
 * value from /api/randomN. They then send that value with a checkCode built from it and the salt,
 * so each of these calls makes two HTTP requests through HttpUtil. Every reply is parsed as JSON,
 * and any code other than "0", including a missing code, raises a RuntimeException that carries
 * the code and message. All connection settings are fixed when the object is built.
 */
package com.garsalix.ofd.utils;

import com.alibaba.fastjson.JSONObject;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.core.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

/**
 * 连接电子印章系统
 */
public class ConnectStampSystemUtil {

	/**
	 * Base address: the endpoint paths are appended directly, so a trailing slash here would give
	 * a doubled slash in each request path.
	 */
	private String url;
	/**
	 * Used only by getCheckCode64, where it is appended after randomN before hashing; it is never
	 * sent itself.
	 */
	private String salt;
	private String appid;
	/**
	 * Sent as "sealCode" by textSign and as "esid" by getSealByEsid.
	 */
	private String esid;

	/**
	 * These three are set only by the seven-argument constructor; with the four-argument one they
	 * stay null and textSign puts null values for them.
	 */
	private String orderId;
	private String title;
	private String propertyInfo;

	/**
	 * 
	 * @param url  电子印章服务提供的api服务，输入连接参数 http://地址:端口号
	 * @param salt 生成校验码所用的盐值
	 * @param appid  电子印章系统产品端标识
	 * @param esid  用户使用的签章id，由电子印章系统产生
	 */
	public ConnectStampSystemUtil(String url, String salt, String appid, String esid) {
		super();
		this.url = url;
		this.salt = salt;
		this.appid = appid;
		this.esid = esid;
	}

	/**
	 * 
	 * @param url 电子印章服务提供的api服务，输入连接参数 http://地址:端口号
	 * @param salt 生成校验码所用的盐值
	 * @param appid 电子印章系统产品端标识
	 * @param esid   用户使用的签章id，由电子印章系统产生
	 * @param orderId 
	 * @param title  标题
	 * @param propertyInfo 签章属性
	 */
	public ConnectStampSystemUtil(String url, String salt, String appid, String esid, String orderId, String title, String propertyInfo) {
		super();
		this.url = url;
		this.salt = salt;
		this.appid = appid;
		this.esid = esid;
		this.orderId = orderId;
		this.title = title;
		this.propertyInfo = propertyInfo;
	}

	/**
	 * 从电子印章系统获取签名值
	 * @param message  byte[] 需要的原文byte
	 * @return JSONObject
	 * @throws NoSuchAlgorithmException 
	 * @throws UnsupportedEncodingException 
	 */
	@SuppressWarnings("unused")
	public JSONObject textSign(byte[] message) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		String textSignUrl = url + "/api/textSign";

		// 生成randomn
		String randomN = getRandomN();

		KGBase64 base64 = new KGBase64();

		JSONObject jObject = new JSONObject();
		jObject.put("appid", appid);
		jObject.put("randomN", randomN);
		// The checkCode must come from the same randomN placed in this request, which is why the
		// value is fetched once and used for both fields.
		jObject.put("checkCode", getCheckCode64(randomN));
		jObject.put("sealCode", esid);
		jObject.put("orderId", orderId);
		jObject.put("title", title);
		// The message bytes travel encoded with KGBase64 in base64Content rather than as raw
		// bytes.
		jObject.put("base64Content", base64.encode(message));
		jObject.put("propertyInfo", propertyInfo);
		jObject.put("sm3", "0");

		HttpUtil httpUtil = new HttpUtil();
		String result = httpUtil.getResult(textSignUrl, jObject);

		JSONObject retObj = JSONObject.parseObject(result);
		// A reply without a "code" field fails this check too, because "0".equals(null) is false.
		if (!"0".equals(retObj.getString("code"))) {
			throw new RuntimeException("从电子印章系统获取签名值异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
		}

		// The whole reply object is returned, so callers read the signature fields from it
		// themselves.
		return retObj;
	}

	/**
	 * 从电子印章系统获取印章
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	@SuppressWarnings("unused")
	public JSONObject getSealByEsid() throws NoSuchAlgorithmException, UnsupportedEncodingException {

		String getSealUrl = url + "/api/getSealByEsid";

		// 生成randomn
		String randomN = getRandomN();

		JSONObject jObject = new JSONObject();
		jObject.put("esid", esid);
		jObject.put("appid", appid);
		jObject.put("randomN", randomN);
		jObject.put("checkCode", getCheckCode64(randomN));

		HttpUtil httpUtil = new HttpUtil();
		String result = httpUtil.getResult(getSealUrl, jObject);

		JSONObject retObj = JSONObject.parseObject(result);
		if (!"0".equals(retObj.getString("code"))) {
			throw new RuntimeException("从电子印章系统获取印章异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
		}

		return retObj;
	}

	/**
	 * 从电子印章应用系统获取随机数
	 * 
	 * @return
	 */
	public String getRandomN() {
		// Unlike the other endpoints, this request carries only appid and no checkCode, since the
		// checkCode depends on the value it returns.
		String randomNUrl = url + "/api/randomN";

		JSONObject jObject = new JSONObject();
		jObject.put("appid", appid);

		HttpUtil httpUtil = new HttpUtil();
		String ret = httpUtil.getResult(randomNUrl, jObject);
		JSONObject retObj = JSONObject.parseObject(ret);

		if (!"0".equals(retObj.getString("code"))) {
			throw new RuntimeException("从电子印章应用系统获取随机数异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
		}

		// Yields null if the reply has code "0" but no randomN field.
		return retObj.getString("randomN");
	}

	/**
	 * 生成电子印章校验码
	 * 
	 * @param randomN
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	private String getCheckCode64(String randomN) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		KGBase64 base64 = new KGBase64();

		// The base64 step encodes the hex text, not the raw digest. For example, randomN "abc" and
		// salt "s" hash the UTF-8 string "abcs" to 32 bytes, which become 64 lowercase hex
		// characters; those 64 ASCII bytes are then encoded with KGBase64.
		return base64.encode(getSHA256Hex(randomN + salt).getBytes("UTF-8"));

	}

	/**
	 * SHA256摘要
	 * 
	 * @param inputStr 被摘要的字符串
	 * @return 输入字符串对应的SHA256哈希值的字节数组组成的字符串，长度为64
	 * @throws UnsupportedEncodingException
	 */
	private String getSHA256Hex(final String inputStr) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// 信息摘要是安全的单向哈希函数，它接收任意大小的数据，
		// 输出固定长度的哈希值。
		// 获得SHA-256算法类的信息摘要
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		// 摘要更新 将消息字节写入到此摘要中
		messageDigest.update(inputStr.getBytes("UTF-8"));
		// 完成哈希计算，获得摘要字节流。
		byte[] result = messageDigest.digest();
		// 进行十六进制转换，得到长度为64的字节数组,32的原来的两倍
		return new String(Hex.encode(result));
	}

}
