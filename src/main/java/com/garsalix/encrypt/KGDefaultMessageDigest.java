/*
 * Implements KGMessageDigest over one SHA1 MessageDigest per instance. update feeds bytes in, and
 * digest returns the hash and resets the digest for the next message.
 */
package com.garsalix.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要实现(SHA1)
 */
public class KGDefaultMessageDigest extends KGMessageDigest {
    private MessageDigest messageDigest;

    public KGDefaultMessageDigest() {
        try {
            this.messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            // An unavailable algorithm is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * 生成此摘要
     *
     * @return 字节数组
     */
    @Override
    public byte[] digest() {
        return messageDigest.digest();
    }

    /**
     * 使用指定的字节更新摘要
     *
     * @param data 原始数据
     */
    @Override
    public void update(byte[] data) {
        messageDigest.update(data);
    }
}
