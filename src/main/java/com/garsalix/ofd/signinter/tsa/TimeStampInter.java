package com.garsalix.ofd.signinter.tsa;

/**
 * 时间戳接口
 */
public interface TimeStampInter {

	/**
	 * 获得时间戳
	 * 
	 * @param stampData
	 *            待盖时间戳数据
	 */
	public byte[] getTimeStamp(byte[] stampData);
}
