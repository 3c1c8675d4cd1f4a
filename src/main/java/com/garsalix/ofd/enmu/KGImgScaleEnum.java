package com.garsalix.ofd.enmu;

/**
 * 
 * @Description 图片的缩放模式
 */
public enum KGImgScaleEnum {
	/**
	 * Names which side is resized: the picture or the signature box.
	 */
	SCALE_TO_FIT,//图片适应签名
	SCALE_ABSOLUTE//签名适应图片
}
