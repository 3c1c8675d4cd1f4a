package com.garsalix.ofd.utils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Name/value message to and from the signature server. On the wire it is UTF-8 text, one
 * "NAME=VALUE" per line; a reply carries its error text in the field ERROR.
 */
public class IMsgServer2006 {

    public static final String ERROR = "ERROR";

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    /**
     * 错误信息，无错误时为空字符串
     */
    public String FError = "";

    public void SetMsgByName(String name, String value) {
        fields.put(name, value);
    }

    public String GetMsgByName(String name) {
        return fields.get(name);
    }

    /**
     * 清空消息
     */
    public void MsgTextClear() {
        fields.clear();
        FError = "";
    }

    /**
     * 打包消息
     */
    public byte[] MsgVariant() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            sb.append(field.getKey()).append('=').append(field.getValue() == null ? "" : field.getValue()).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 解包消息
     */
    public void MsgVariant(byte[] data) {
        for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
            int i = line.indexOf('=');
            if (i > 0) {
                fields.put(line.substring(0, i), line.substring(i + 1));
            }
        }
        FError = fields.containsKey(ERROR) ? fields.get(ERROR) : "";
    }
}
