package com.garsalix.encrypt;

/**
 * 消息摘要
 */
public abstract class KGMessageDigest {

    /**
     * 生成此摘要
     *
     * @return 字节数组
     */
    public abstract byte[] digest();

    /**
     * 使用指定的字节更新摘要
     *
     * @param data 原始数据
     */
    public abstract void update(byte[] data);
}
