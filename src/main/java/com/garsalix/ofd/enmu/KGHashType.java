package com.garsalix.ofd.enmu;

/**
 * @Description  （关盖）返回数据hash的类型
 */
public enum KGHashType {
	 /** 待签名数据用SHA1哈希*/
	HASH_TYPE_SHA1,
	/** 待签名数据用SM3哈希*/
	HASH_TYPE_SM3,
}
