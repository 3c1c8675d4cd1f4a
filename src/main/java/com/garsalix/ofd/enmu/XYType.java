package com.garsalix.ofd.enmu;

/**
 * Corner of the picture at which the stamp is anchored.
 */
public enum XYType {
	TOP_LEFT, //签章放置在图片左上角
	LOWER_LEFT, //签章放置在图片左下角
	LOWER_RIGHT, //签章放置在图片右下角
	UPPER_RIGHT //签章放置在图片右上角
}
