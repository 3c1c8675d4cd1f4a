/*
 * Stand-in for KGElectronicSeal of the maker's kgcore client library, which is not served
 * anywhere. It asks the seal service of the stub server (stubs/server, path /seal) for the seal of
 * a key, by name or by index, over HTTP with JSON. Left out of the built jar.
 */
package com.garsalix.kgcore;

import com.alibaba.fastjson.JSONObject;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.kgcore.enmu.KGServerTypeEnum;
import com.garsalix.ofd.core.HttpUtil;

public class KGElectronicSeal {

    private final JSONObject request = new JSONObject();
    private final String url;
    private KGServerTypeEnum type;

    public KGElectronicSeal(String url, String keySN, String password, String signName) {
        this.url = url;
        request.put("keySN", keySN);
        request.put("password", password);
        request.put("signName", signName);
    }

    public KGElectronicSeal(String url, String keySN, String password, int index) {
        this(url, keySN, password, (String) null);
        request.put("index", index);
    }

    public void setType(KGServerTypeEnum type) {
        this.type = type;
    }

    /**
     * @return the seal of the key; a refusal of the seal server becomes an exception with its message
     */
    public SealInformation getSeal() {
        JSONObject reply = JSONObject.parseObject(new HttpUtil().getResult(url, request));
        if (!"0".equals(reply.getString("code"))) {
            throw new RuntimeException(reply.getString("message"));
        }
        SealInformation seal = new SealInformation();
        seal.setImgValue(new KGBase64().decode(reply.getString("seal")));
        seal.setKeySN(reply.getString("keySN"));
        seal.setSignSN(reply.getString("signSN"));
        return seal;
    }
}
