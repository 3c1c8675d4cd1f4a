package com.garsalix.ofd.enmu;

/**
 * 
 * @Description 签名方法信息类
 */
public enum KGSignType {
	/**
	 * Algorithm family of the signing key: SM2 or RSA.
	 */
	TYPE_SM2,  //国密
	TYPE_RSA   //国际密
}
