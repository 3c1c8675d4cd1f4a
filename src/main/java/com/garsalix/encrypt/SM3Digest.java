package com.garsalix.encrypt;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/**
 * SM3摘要，增加SM2签名所需的用户杂凑值Z
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {

    /**
     * Z = SM3(ENTL || userId || a || b || xG || yG || x || y) on the SM2 recommended curve. It is
     * computed on a digest of its own, so this digest's state is left untouched.
     *
     * @param x      公钥x坐标（32字节）
     * @param y      公钥y坐标（32字节）
     * @param userId 用户标识
     * @return Z（32字节）
     */
    public byte[] getSM2Za(byte[] x, byte[] y, byte[] userId) {
        org.bouncycastle.crypto.digests.SM3Digest sm3 = new org.bouncycastle.crypto.digests.SM3Digest();
        int entl = userId.length * 8;
        sm3.update((byte) (entl >> 8 & 0xFF));
        sm3.update((byte) (entl & 0xFF));
        sm3.update(userId, 0, userId.length);
        for (BigInteger v : new BigInteger[]{SM2.ECC_A, SM2.ECC_B, SM2.ECC_GX, SM2.ECC_GY}) {
            byte[] b = BigIntegers.asUnsignedByteArray(32, v);
            sm3.update(b, 0, b.length);
        }
        sm3.update(x, 0, x.length);
        sm3.update(y, 0, y.length);
        byte[] z = new byte[32];
        sm3.doFinal(z, 0);
        return z;
    }
}
