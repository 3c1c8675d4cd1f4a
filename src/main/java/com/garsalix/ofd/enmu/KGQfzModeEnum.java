package com.garsalix.ofd.enmu;

/**
 * Pages on which the signing area is placed: all, odd or even.
 */
public enum KGQfzModeEnum {
	ALLPAGE,//签名区域出现在所有页
	ODDPAGE,//奇数页
	EVENPAGE//偶数页
}
