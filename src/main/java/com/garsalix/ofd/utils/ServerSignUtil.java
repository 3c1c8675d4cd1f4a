/*
 * Sends signing and certificate requests to remote servers through DbStepHttp. Each method sets
 * named request fields, sends once and returns one named field of the reply. Any failure reaches
 * the caller as an unchecked RuntimeException.
 */
package com.garsalix.ofd.utils;

public class ServerSignUtil {

    /**
     * @param base64 编码后的待签名数据
     */
    public static String signByZzkkServer(String serverUrl, String base64) {
        DbStepHttp dsh = new DbStepHttp(serverUrl);

        // OPTION selects the server operation; SIGNDATA carries the already encoded input.
        dsh.set("OPTION", "GETSIGNBYENCODER");
        dsh.set("SIGNDATA", base64);
        try {
            if (dsh.send()) {
                return dsh.get("SIGNINFO");
            }
            // Reached when send returns false; the catch below rewraps this exception, so callers
            // get it as the cause.
            throw new RuntimeException("连接签章服务器签名异常:" + dsh.getError());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * i签名服务器
     *
     * @param base64 编码后的待签名数据
     */
    public static String signByISignatureServerSM2(String serverUrl, String base64, String keySN) {
        DbStepHttp dsh = new DbStepHttp(serverUrl);
        try {
            dsh.set("OPTION", "SIGNCONTEXT");
            // The encoded data travels in the CERTTEXT field, and KEYSN picks the server key.
            dsh.set("CERTTEXT", base64);
            dsh.set("RSAORSM2", "SM2");
            dsh.set("KEYSN", keySN);
            if (dsh.send()) {
                return dsh.get("SIGNRESULT");
            }
            throw new RuntimeException("连接签章服务器签名异常:" + dsh.getError());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Sends the same SIGNCONTEXT request as the SM2 signer, but with the literal CERTTEXT in place
     * of data, and reads CERTCONTEXT instead.
     */
    public static String getCertFromISignatureServer(String serverUrl,String keySN) {
        DbStepHttp dsh = new DbStepHttp(serverUrl);
        try {
            dsh.set("OPTION", "SIGNCONTEXT");
            dsh.set("CERTTEXT", "CERTTEXT");
            dsh.set("RSAORSM2", "SM2");
            dsh.set("KEYSN", keySN);
            if (dsh.send()) {
                return dsh.get("CERTCONTEXT");
            }
            throw new RuntimeException("连接签章服务器获取证书异常："  + dsh.getError());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }



}
