/*
 * Posts a JSON body with HttpURLConnection and returns the reply as text.
 */
package com.garsalix.ofd.core;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 以JSON方式调用HTTP接口
 */
public class HttpUtil {

    /**
     * POST the JSON as UTF-8 and return the reply body. A failed request is an unchecked
     * exception.
     */
    public String getResult(String url, JSONObject params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connecting and reading can each wait up to 60 seconds before an IOException.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            try {
                // The body is params serialised by fastjson and encoded as UTF-8, matching the
                // declared charset.
                out.write(params.toJSONString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            // For an HTTP error status, getInputStream throws IOException, which becomes the
            // RuntimeException below, carrying the URL.
            InputStream in = conn.getInputStream();
            try {
                return Jna.convertStreamToString(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("请求" + url + "失败", e);
        } finally {
            if (conn != null) {
                // Disconnects on every path, success or failure.
                conn.disconnect();
            }
        }
    }
}
