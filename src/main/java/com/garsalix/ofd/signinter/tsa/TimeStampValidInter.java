package com.garsalix.ofd.signinter.tsa;

/**
 * 验证时间戳接口
 */
public interface TimeStampValidInter {

	/**
	 * 验证时间戳
	 * 
	 * @param stampData
	 *            被盖时间戳数据
	 */
	public boolean valid(byte[] stampData, byte[] timeStamp);
}
