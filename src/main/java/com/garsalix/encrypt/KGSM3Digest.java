/*
 * Computes an SM3 hash of everything left in a zip4j ZipInputStream with the BouncyCastle provider
 * registered in the static block. It reads 4096-byte chunks and closes the stream in finally,
 * whether or not hashing succeeds.
 */
package com.garsalix.encrypt;

import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;

import net.lingala.zip4j.io.ZipInputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 国密信息摘要
 */
public class KGSM3Digest {

    static {
        // Needed so the "BC" provider name in the getInstance call resolves.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 获取输入流摘要信息
     *
     * @param zis 输入流
     * @return 摘要信息
     */
    public static byte[] getSm3Digest(ZipInputStream zis) throws IOException {
        byte[] digestData = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SM3", "BC");
            int len = -1;
            byte[] buff = new byte[4096];
            while ((len = zis.read(buff)) != -1) {
                messageDigest.update(buff, 0, len);
            }
            digestData = messageDigest.digest();
        } catch (GeneralSecurityException e) {
            // A missing algorithm or provider is rethrown unchecked; read errors pass out as
            // IOException.
            throw new RuntimeException(e);
        } finally {
            GarsaLixUtils.close(zis);
        }
        return digestData;
    }
}
