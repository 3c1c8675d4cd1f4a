package com.garsalix.encrypt;

import java.util.Base64;

/**
 * Base64编解码（RFC 4648 标准字母表，不换行）
 */
public class KGBase64 {

    /**
     * 编码
     *
     * @param data 原始数据
     * @return Base64字符串
     */
    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * 解码
     *
     * @param data Base64字符串
     * @return 原始数据
     */
    public byte[] decode(String data) {
        return Base64.getDecoder().decode(data.trim());
    }

    /**
     * The licence file is hidden behind a shuffled alphabet. No decoder for it is provided here,
     * so this always refuses and a licence file is never accepted.
     *
     * @param table 码表
     */
    public void setBase64Table(String table) {
        throw new UnsupportedOperationException("不支持自定义码表，授权文件无法读取。");
    }
}
