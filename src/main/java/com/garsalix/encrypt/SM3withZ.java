/*
 * Hashes with SM3 the getSM2Za result, built from the certificate's public key point and a fixed
 * user ID, followed by the data, and returns a 32-byte digest.
 */
package com.garsalix.encrypt;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 使用SM3进行密钥取Z
 */
public class SM3withZ {

    /**
     * SM3进行密钥取Z
     * @param certificateStructure 证书
     * @param toSignDataByte 原始数据
     * @return 返回数据
     */
    public static byte[] sm3WithZ(X509CertificateStructure certificateStructure, byte[] toSignDataByte) {
        SM3Digest sm3 = new SM3Digest();

        byte[] byPuk = certificateStructure.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        byte[] pk = new byte[64];
        // Skips the leading point-format byte and copies 64 bytes, X then Y, so the key data must
        // hold at least 65 bytes.
        System.arraycopy(byPuk, 1, pk, 0, 64);

        byte[] pkX = SM2.SubByte(pk, 0, 32);
        byte[] pkY = SM2.SubByte(pk, 32, 32);
        byte[] sm2Data = sm3.getSM2Za(pkX, pkY, "1234567812345678".getBytes());

        sm3.update(sm2Data, 0, sm2Data.length);

        sm3.update(toSignDataByte, 0, toSignDataByte.length);
        byte[] md = new byte[32];
        sm3.doFinal(md, 0);
        return md;
    }
}
