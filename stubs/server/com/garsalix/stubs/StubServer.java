/*
 * Stub server, standing in for three servers that can't be had here:
 *  - the signature server that ServerSignUtil talks to through DbStepHttp (path /sign, messages in
 *    the IMsgServer2006 form);
 *  - the seal server that the kgcore stand-in (stubs/kgcore) asks for seals (path /seal, JSON);
 *  - the electronic stamp system of ConnectStampSystemUtil (paths /api/randomN,
 *    /api/getSealByEsid and /api/textSign, JSON).
 * Keys, certificates, seals and SM2 signatures are real, made at start with the project's own
 * SM2, CertUtil, BuildSealData and BuildZWSealData. The identities are the constants below.
 * Start: java com.garsalix.stubs.StubServer [port]  (default 8090, on 127.0.0.1).
 */
package com.garsalix.stubs;

import com.alibaba.fastjson.JSONObject;
import com.garsalix.commons.Utils;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.SM2;
import com.garsalix.ofd.core.BuildSealData;
import com.garsalix.ofd.core.BuildZWSealData;
import com.garsalix.ofd.core.CertUtil;
import com.garsalix.ofd.core.SesSignature;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.seal.SealUtil;
import com.garsalix.ofd.utils.IMsgServer2006;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.util.encoders.Hex;

public class StubServer {

    /** key SN of the signature server's named key; the default key answers an empty KEYSN */
    public static final String KEY_SN = "STUBKEY01";
    /** password of KEY_SN's seals on the seal server */
    public static final String PASSWORD = "123456";
    /** the seals of KEY_SN, by name and by index */
    public static final String[] SEAL_NAMES = {"合同专用章", "财务专用章"};
    /** the stamp system's appid, salt and the esid of its GB seal */
    public static final String APPID = "stubapp";
    public static final String SALT = "stubsalt";
    public static final String ESID = "32010000000001";

    private final Map<String, AsymmetricCipherKeyPair> keys = new HashMap<String, AsymmetricCipherKeyPair>();
    private final Map<String, byte[]> certs = new HashMap<String, byte[]>();
    private final Map<String, byte[]> seals = new LinkedHashMap<String, byte[]>();
    private final byte[] gbSeal;
    private final Set<String> randoms = ConcurrentHashMap.newKeySet();
    private final KGBase64 base64 = new KGBase64();
    private final HttpServer server;

    public StubServer(int port) throws Exception {
        for (String keySN : new String[]{"", KEY_SN}) {
            AsymmetricCipherKeyPair keyPair = SM2.getInstance().ecc_key_pair_generator.generateKeyPair();
            keys.put(keySN, keyPair);
            certs.put(keySN, CertUtil.buildCert(keyPair));
        }
        String now = new DERUTCTime(new Date()).toString();
        for (String name : SEAL_NAMES) {
            byte[] picture = Utils.TextToSignImg(name, 160f, 160f, new Font(Font.SERIF, Font.BOLD, 24), "red", 0, 1, null);
            BuildSealData sealData = new BuildSealData(name, certs.get(KEY_SN), "png", picture, 40, 40, now, now, 5);
            byte[] toSign = sealData.getToSignData();
            seals.put(name, sealData.getSealData(toSign,
                    sealData.getSignData(toSign, null, keys.get(KEY_SN), null, KGHashType.HASH_TYPE_SM3)));
        }
        byte[] picture = Utils.TextToSignImg("电子印章", 160f, 160f, new Font(Font.SERIF, Font.BOLD, 24), "red", 0, 1, null);
        String time = new DERGeneralizedTime(new Date()).getTimeString();
        byte[] sealInfo = new BuildZWSealData("国标测试章", certs.get(""), 1, "png", picture, 40f, 40f, time, time, 5,
                ESID, null, null, null).GetToSignData();
        gbSeal = signV4Seal(sealInfo, certs.get(""), keys.get(""));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sign", new Handler() {
            byte[] answer(String path, byte[] body) {
                return signatureServer(body);
            }
        });
        server.createContext("/seal", new Handler() {
            byte[] answer(String path, byte[] body) {
                return utf8(sealServer(JSONObject.parseObject(new String(body, StandardCharsets.UTF_8))).toJSONString());
            }
        });
        server.createContext("/api/", new Handler() {
            byte[] answer(String path, byte[] body) throws Exception {
                return utf8(stampSystem(path, JSONObject.parseObject(new String(body, StandardCharsets.UTF_8))).toJSONString());
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** the certificate of a key: "" for the default key, or KEY_SN */
    public byte[] getCert(String keySN) {
        return certs.get(keySN);
    }

    /** A signed v4 seal: SEQUENCE{ sealInfo, OCTET maker cert, OID, BIT STRING SM2 signature over sealInfo } */
    public static byte[] signV4Seal(byte[] sealInfo, byte[] cert, AsymmetricCipherKeyPair key) throws IOException {
        return new DERSequence(new ASN1Encodable[]{ASN1Primitive.fromByteArray(sealInfo), new DEROctetString(cert),
                new ASN1ObjectIdentifier("1.2.156.10197.1.501"), new DERBitString(SM2.getInstance().sign(key, sealInfo))})
                .getEncoded();
    }

    private byte[] signatureServer(byte[] body) {
        IMsgServer2006 request = new IMsgServer2006();
        request.MsgVariant(body);
        IMsgServer2006 reply = new IMsgServer2006();
        String option = request.GetMsgByName("OPTION");
        String keySN = request.GetMsgByName("KEYSN") == null ? "" : request.GetMsgByName("KEYSN");
        AsymmetricCipherKeyPair key = keys.get(keySN);
        if ("SIGNCONTEXT".equals(option) && key != null) {
            String text = request.GetMsgByName("CERTTEXT");
            if ("CERTTEXT".equals(text)) {
                reply.SetMsgByName("CERTCONTEXT", base64.encode(certs.get(keySN)));
            } else {
                reply.SetMsgByName("SIGNRESULT", base64.encode(SM2.getInstance().sign(key, base64.decode(text))));
            }
        } else if ("GETSIGNBYENCODER".equals(option)) {
            byte[] data = base64.decode(request.GetMsgByName("SIGNDATA"));
            reply.SetMsgByName("SIGNINFO", base64.encode(SM2.getInstance().sign(keys.get(""), data)));
        } else {
            reply.SetMsgByName(IMsgServer2006.ERROR, key == null ? "密钥不存在:" + keySN : "不支持的操作:" + option);
        }
        return reply.MsgVariant();
    }

    private JSONObject sealServer(JSONObject request) {
        if (!KEY_SN.equals(request.getString("keySN"))) {
            return error("2001", "密钥不存在");
        }
        if (!PASSWORD.equals(request.getString("password"))) {
            return error("2002", "印章密码错误");
        }
        String name = request.getString("signName");
        if (name == null && request.getInteger("index") != null && request.getInteger("index") < SEAL_NAMES.length) {
            name = SEAL_NAMES[request.getInteger("index")];
        }
        byte[] seal = name == null ? null : seals.get(name);
        if (seal == null) {
            return error("2003", "印章不存在");
        }
        JSONObject reply = error("0", "成功");
        reply.put("seal", base64.encode(seal));
        reply.put("keySN", KEY_SN);
        try {
            reply.put("signSN", SealUtil.getSeal(seal).getEsid());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return reply;
    }

    private JSONObject stampSystem(String path, JSONObject request) throws Exception {
        if (!APPID.equals(request.getString("appid"))) {
            return error("1001", "appid不存在");
        }
        if (path.endsWith("/randomN")) {
            JSONObject reply = error("0", "成功");
            String randomN = UUID.randomUUID().toString().replace("-", "");
            randoms.add(randomN);
            reply.put("randomN", randomN);
            return reply;
        }
        String randomN = request.getString("randomN");
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        String checkCode = base64.encode(utf8(Hex.toHexString(sha256.digest(utf8(randomN + SALT)))));
        if (randomN == null || !randoms.remove(randomN) || !checkCode.equals(request.getString("checkCode"))) {
            return error("1002", "校验码错误");
        }
        JSONObject reply = error("0", "成功");
        if (path.endsWith("/getSealByEsid") && ESID.equals(request.getString("esid"))) {
            reply.put("sealData", base64.encode(gbSeal));
        } else if (path.endsWith("/textSign") && ESID.equals(request.getString("sealCode"))) {
            String time = new DERGeneralizedTime(new Date()).getTimeString();
            DLSequence toSign = (DLSequence) ASN1Primitive.fromByteArray(SesSignature.getToSignData(gbSeal, time,
                    base64.decode(request.getString("base64Content")), request.getString("propertyInfo")).getEncoded());
            byte[] signature = SM2.getInstance().sign(keys.get(""), toSign.getEncoded());
            reply.put("sigData", base64.encode(SesSignature.getSesSignature(toSign, certs.get(""), signature, null).getEncoded()));
        } else {
            return error("1003", "印章不存在");
        }
        return reply;
    }

    private static JSONObject error(String code, String message) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Reads the request body and sends back what answer makes of it. */
    private abstract static class Handler implements HttpHandler {
        abstract byte[] answer(String path, byte[] body) throws Exception;

        public void handle(HttpExchange exchange) throws IOException {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int len;
            while ((len = in.read(buff)) != -1) {
                body.write(buff, 0, len);
            }
            byte[] reply;
            try {
                reply = answer(exchange.getRequestURI().getPath(), body.toByteArray());
                exchange.sendResponseHeaders(200, reply.length);
            } catch (Exception e) {
                reply = utf8(String.valueOf(e));
                exchange.sendResponseHeaders(500, reply.length);
            }
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("stub server at " + stub.getUrl()
                + " (signature server " + stub.getUrl() + "/sign, seal server " + stub.getUrl() + "/seal,"
                + " stamp system " + stub.getUrl() + ")");
    }
}
