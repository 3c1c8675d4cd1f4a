/*
 * Signs data with a private key and certificate chain, either passed in or loaded from a PKCS12
 * stream. Signing needs initSign, or a first update that sets up SHA1withRSA itself, then update
 * calls, then sign; the Signature object is kept in a field between these calls. The static verify
 * uses only a certificate's public key and shares no instance state. verifyCertificateIsExpired
 * checks the validity window of the chain's first certificate.
 */
package com.garsalix.encrypt;

import com.garsalix.commons.KGDateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 签名实现
 */
public class KGSignature {

    static {
        // Registers BouncyCastle so the "BC" name used by the keystore and signature lookups
        // resolves.
        Security.addProvider(new BouncyCastleProvider());
    }

    public final static String SHA1WITHRSA = "SHA1withRSA";
    /**
     * 私钥
     */
    private PrivateKey privateKey;

    /**
     * 证书链
     */
    private Certificate[] chain;

    /**
     * 签名
     */
    private Signature signature;

    /**
     * Values are stored without checks; a null key only fails later, at initSign.
     */
    public KGSignature(PrivateKey privateKey, Certificate[] chain) {
        this.privateKey = privateKey;
        this.chain = chain;
    }

    /**
     * 签名实现
     *
     * @param cert        证书输入流
     * @param keystorePwd 密钥库密码
     * @param pwd         证书密码
     * @throws KeyStoreException         密钥库异常
     * @throws NoSuchProviderException   不存在异常
     * @throws NoSuchAlgorithmException  算法不存在异常
     * @throws CertificateException      证书异常
     * @throws IOException               I/O异常
     * @throws UnrecoverableKeyException 键异常
     */
    public KGSignature(InputStream cert, String keystorePwd, String pwd) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        ks.load(cert, keystorePwd.toCharArray());
        Enumeration<String> enumeration = ks.aliases();
        String alias = null;

        // Takes the first alias whose entry yields a key with pwd; an entry whose key is not a
        // PrivateKey throws ClassCastException.
        while (privateKey == null && enumeration.hasMoreElements()) {
            alias = enumeration.nextElement();
            privateKey = (PrivateKey) ks.getKey(alias, pwd.toCharArray());
        }
        // The chain comes from the alias the loop stopped on, which is the last alias seen if no
        // key was found.
        chain = ks.getCertificateChain(alias);
    }

    /**
     * 证书是否过期
     *
     * @return true 未过期 false 过期
     */
    public boolean verifyCertificateIsExpired() {
        // With no chain the result is true, meaning not expired.
        boolean status = true;
        if (chain != null && chain.length > 0) {
            X509Certificate x509Certificate = (X509Certificate) chain[0];
            Date start_date = x509Certificate.getNotBefore();
            Date expire_date = x509Certificate.getNotAfter();
            if (KGDateUtils.compareDate(new Date(), start_date) >= 0 && KGDateUtils.compareDate(new Date(), expire_date) <= 0) {
                status = true;
            } else {
                status = false;
            }
        }
        return status;
    }

    /**
     * 初始化签名
     *
     * @param algorithm 加密算法
     * @throws NoSuchAlgorithmException 算法不存在异常
     * @throws InvalidKeyException      键约束异常
     */
    public void initSign(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
        // Each call makes a new Signature and discards any data fed before it; setPrivateKey only
        // takes effect at the next call.
        signature = Signature.getInstance(algorithm, "BC");
        signature.initSign(privateKey);
    }

    /**
     * 访问原始数据
     *
     * @param data 原始数据
     * @throws SignatureException       错误异常
     * @throws NoSuchAlgorithmException 算法不存在异常
     * @throws InvalidKeyException      键约束异常
     * @throws NoSuchProviderException  不存在异常
     */
    public void update(byte[] data) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
        if (signature == null) {
            // 未初始化时默认使用SHA1withRSA算法初始化签名
            initSign(SHA1WITHRSA);
        }
        signature.update(data);
    }

    /**
     * 返回签名
     *
     * @return 签名
     * @throws SignatureException 签名异常
     */
    public byte[] sign() throws SignatureException {
        // Calling sign before initSign or update throws NullPointerException; by the JCA contract
        // the Signature resets after signing, so it can sign again with the same key.
        return signature.sign();
    }

    /**
     * 签名验证
     *
     * @param certificate 证书
     * @param signedData  签名
     * @param original    加验证的原始数据
     * @param algorithm   算法
     * @return true 验证通过 false 验证不通过
     */
    public static boolean verify(Certificate certificate, byte[] signedData, byte[] original, String algorithm) {
        // 签名证书 获取公钥
        PublicKey publicKey = certificate.getPublicKey();
        try {
            // Uses a fresh BouncyCastleProvider instance rather than the registered name; a
            // mismatching signature returns false, while a bad algorithm, key or malformed
            // signature is wrapped in RuntimeException.
            Signature signature = Signature.getInstance(algorithm, new BouncyCastleProvider());
            signature.initVerify(publicKey);
            // 设置校验的原文
            signature.update(original);
            // 校验签名
            return signature.verify(signedData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public Certificate[] getChain() {
        return chain;
    }

    public void setChain(Certificate[] chain) {
        this.chain = chain;
    }
}
