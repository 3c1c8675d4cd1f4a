/*
 * Provides the national-standard signing path. It reports fixed algorithm identifiers and hashes a
 * zip entry with SM3 from the BC provider. It builds the data to sign by SM3-hashing the
 * Signature.xml entry and passing that hash, with the entry path and signing time, to the abstract
 * sign method that subclasses implement. getCer returns null, and getSignData and createDatFile
 * throw RuntimeException.
 */
package com.garsalix.ofd.signinter;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 国标
 */
public abstract class SignatureInterByGB extends SignatureInterBase implements SignatureInter {

    @Override
    public X509CertificateStructure getCer() throws IOException {
        return null;
    }

    @Override
    public String getSignMethod() {
        // Returned as a dotted object identifier string rather than an algorithm name.
        return "1.2.156.10197.1.501";
    }

    @Override
    public String getDigestMethod() {
        return "1.2.156.10197.1.401";
    }

    @Override
    public byte[] getDigestData(ZipInputStream zipInputStream) throws IOException {

        // Any failure while hashing, including an IOException from read, is rethrown as
        // RuntimeException, so digest() below runs only after a successful lookup. An IOException
        // from close in finally propagates unchanged.
        MessageDigest messageDigest = null;
        try {
            // The "BC" provider must be registered. If it is missing, the lookup failure is
            // rethrown as RuntimeException.
            messageDigest = MessageDigest.getInstance("SM3", "BC");
            int len = -1;
            byte[] buff = new byte[4096];
            // The entry is hashed in 4096-byte chunks without being buffered as a whole.
            while ((len = zipInputStream.read(buff)) != -1) {
                messageDigest.update(buff, 0, len);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
        }
        return messageDigest.digest();
    }

    @Override
    public byte[] getToSignData(String signDirPath, ZipFile zipFile, String signDateTime) throws IOException, ZipException {
        //消息摘要信息
        MessageDigest messageDigest;
        // The entry name has no leading slash, but xmlPath adds one. With signDirPath Doc_0/Signs,
        // the entry is Doc_0/Signs/Signature.xml and xmlPath is /Doc_0/Signs/Signature.xml.
        FileHeader fileHeader = zipFile.getFileHeader(signDirPath + "/Signature.xml");
        // The keys xmlPath and time are the only properties the sign implementation receives.
        Map<String, Object> property = new HashMap<>();
        property.put("xmlPath", "/" + signDirPath + "/Signature.xml");//xml文件路径
        property.put("time", signDateTime);//时间yyyyMMddHHmmss

        ZipInputStream zipInputStream = zipFile.getInputStream(fileHeader);
        try {
            try {
                messageDigest = MessageDigest.getInstance("SM3", "BC");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            int len = -1;
            byte[] buff = new byte[4096];
            while ((len = zipInputStream.read(buff)) != -1) {
                messageDigest.update(buff, 0, len);
            }
            byte[] hash = messageDigest.digest();

            // sign runs inside the try, so the entry stream is closed in finally even if signing
            // throws.
            return sign(hash, property);
        } finally {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
        }
    }

    /**
     * 签名
     *
     * @param hash    摘要信息
     * @param property 参数,其中属性xmlPath（传入到的是/Doc_0/Signs/Signature.xml文件的路径）
     * @return 签名结果
     */
    public abstract byte[] sign(byte[] hash, Map<String, Object> property);

    @Override
    public byte[] getSignData(byte[] toSignData) throws IOException {
        throw new RuntimeException("SignatureInterByGB -> getSignData 未实现");
    }

    @Override
    public byte[] createDatFile(byte[] toSignData, byte[] signData, String signDirPath) throws IOException {
        throw new RuntimeException("SignatureInterByGB -> createDatFile 未实现");
    }
}
