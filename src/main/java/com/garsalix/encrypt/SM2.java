/*
 * Implements SM2 signing and verification over one prime curve given by the static constants. The
 * constructor builds the curve, base point G and a key pair generator, which shares the instance's
 * SecureRandom with signing. sign and Verify both derive the message value e through hash, which
 * digests the Z value of the public key and fixed user ID, then the data. The public key and user
 * ID therefore both enter the checked value.
 */
package com.garsalix.encrypt;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2签名与验签（GB/T 32918 推荐曲线）
 */
public class SM2 {

    /** 签名时使用的默认用户标识 */
    private static final byte[] USER_ID = "1234567812345678".getBytes();

    /**
     * Curve parameters as used below: P is the field prime and A, B the coefficients given to
     * ECCurve.Fp; N is the order used for all mod-n arithmetic; GX and GY give the base point.
     * SM3Digest also reads A, B, GX and GY when building Z.
     */
    static final BigInteger ECC_P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    static final BigInteger ECC_A = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    static final BigInteger ECC_B = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    static final BigInteger ECC_N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    static final BigInteger ECC_GX = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    static final BigInteger ECC_GY = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

    private final SecureRandom random = new SecureRandom();
    private final ECCurve ecc_curve;
    private final ECPoint ecc_point_g;
    public final ECKeyPairGenerator ecc_key_pair_generator;

    public static SM2 getInstance() {
        return new SM2(true);
    }

    /**
     * @param standard every caller passes true: the recommended curve of the SM2 standard, the
     *                 only curve this class offers
     */
    public SM2(boolean standard) {
        ecc_curve = new ECCurve.Fp(ECC_P, ECC_A, ECC_B);
        ecc_point_g = ecc_curve.createPoint(ECC_GX, ECC_GY, false);
        ecc_key_pair_generator = new ECKeyPairGenerator();
        ecc_key_pair_generator.init(new ECKeyGenerationParameters(
                new ECDomainParameters(ecc_curve, ecc_point_g, ECC_N), random));
    }

    /**
     * 签名
     *
     * @param keyPair SM2密钥对
     * @param data    原文
     * @return DER编码的 SEQUENCE{r, s}
     */
    public byte[] sign(AsymmetricCipherKeyPair keyPair, byte[] data) {
        BigInteger d = ((ECPrivateKeyParameters) keyPair.getPrivate()).getD();
        ECPoint q = ((ECPublicKeyParameters) keyPair.getPublic()).getQ().normalize();
        BigInteger e = hash(data, q);
        BigInteger r;
        BigInteger s;
        do {
            // Draws a fresh nonce k in [1, n−1] on each pass; the loop repeats until both r and s
            // are acceptable.
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, ECC_N.subtract(BigInteger.ONE), random);
            BigInteger x1 = ecc_point_g.multiply(k).normalize().getAffineXCoord().toBigInteger();
            r = e.add(x1).mod(ECC_N);
            // r of 0, or r + k equal to n, is rejected and a new k drawn; s of 0 is rejected the
            // same way below.
            if (r.signum() == 0 || r.add(k).equals(ECC_N)) {
                continue;
            }
            // s = (1 + d)⁻¹ · (k − r·d) mod n.
            s = d.add(BigInteger.ONE).modInverse(ECC_N).multiply(k.subtract(r.multiply(d))).mod(ECC_N);
            if (s.signum() != 0) {
                break;
            }
        } while (true);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        try {
            // Returns DER, while Verify reads raw r||s, so a signature from here must be split
            // into two 32-byte unsigned halves before Verify can check it.
            return new DERSequence(v).getEncoded();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 验签
     *
     * @param data   原文
     * @param sign   64字节签名值 r||s
     * @param pubKey 64字节公钥 x||y
     * @return 验证是否通过
     */
    public boolean Verify(byte[] data, byte[] sign, byte[] pubKey) {
        // A sign or pubKey shorter than 64 bytes makes SubByte throw an index exception instead of
        // returning false.
        BigInteger r = new BigInteger(1, SubByte(sign, 0, 32));
        BigInteger s = new BigInteger(1, SubByte(sign, 32, 32));
        if (!inRange(r) || !inRange(s)) {
            return false;
        }
        ECPoint q = ecc_curve.createPoint(new BigInteger(1, SubByte(pubKey, 0, 32)),
                new BigInteger(1, SubByte(pubKey, 32, 32)), false);
        // Checks the signature: t = (r + s) mod n must be non-zero, then (x1, y1) = s·G + t·Q, and
        // the signature holds when (e + x1) mod n equals r.
        BigInteger t = r.add(s).mod(ECC_N);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(ecc_point_g, s, q, t).normalize();
        if (point.isInfinity()) {
            return false;
        }
        BigInteger x1 = point.getAffineXCoord().toBigInteger();
        return hash(data, q).add(x1).mod(ECC_N).equals(r);
    }

    public static byte[] SubByte(byte[] input, int start, int length) {
        byte[] out = new byte[length];
        // Copies length bytes from start; System.arraycopy throws if start + length runs past the
        // end of input.
        System.arraycopy(input, start, out, 0, length);
        return out;
    }

    private boolean inRange(BigInteger v) {
        return v.signum() > 0 && v.compareTo(ECC_N) < 0;
    }

    /**
     * e = SM3(Z || data)
     */
    private BigInteger hash(byte[] data, ECPoint q) {
        SM3Digest sm3 = new SM3Digest();
        // Coordinates are left-padded to 32 bytes each, because Z takes fixed-width fields.
        byte[] z = sm3.getSM2Za(BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger()), USER_ID);
        sm3.update(z, 0, z.length);
        sm3.update(data, 0, data.length);
        byte[] e = new byte[32];
        sm3.doFinal(e, 0);
        return new BigInteger(1, e);
    }
}
