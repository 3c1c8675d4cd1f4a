package com.garsalix.ofd.enmu;

/**
 * 打印类型枚举
 */
public enum KGPoistionEnum {
	/**
	 * Chooses how the stamp position is found in the document.
	 */
	TEXT, //文本批量打印
	QFZ, //签名区位置 
	XY, //坐标打印
	TREE //树形结构
}
