/*
 * Hands seal retrieval, algorithm names, hashing, PIN checking and signing to a Jna object,
 * keeping per-signing state in fields between calls. getSignMethod and getDigestMethod cache the
 * algorithm names, getDigestData caches the digest, and getToSignData only records the signing
 * time. createDatFile passes all of these, with the seal id, to jna.sign, so those four calls must
 * come before it.
 */
package com.garsalix.ofd.signinter;

import com.garsalix.kgcore.SealInformation;
import com.garsalix.ofd.core.Jna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class SignatureInterByJna extends SignatureInterBase implements SignatureInter {

    private Jna jna = new Jna();
    /**
     * This default is used by the no-argument constructor, in which case pinCode stays null.
     */
    private String sealId = "1";
    /**
     * These fields are filled by earlier calls and read by createDatFile, so concurrent signings
     * on one instance would overwrite each other's values.
     */
    private byte[] digestData;
    private String signatureMethod;
    private String digestMethod;
    private String time;
    private String pinCode;


    public SignatureInterByJna(String sealId, String pinCode) {
        this.sealId = sealId;
        this.pinCode = pinCode;
    }

    public SignatureInterByJna() {
    }

    @Override
    public SealInformation getSeal() {
        byte[] s = jna.getSeal(sealId);
        SealInformation sealInformation = new SealInformation();
        sealInformation.setImgValue(s);
        return sealInformation;
    }

    @Override
    public X509CertificateStructure getCer() throws IOException {
        return null;
    }

    @Override
    public String getSignMethod() {
        signatureMethod = jna.getSignMethod();
        return signatureMethod;
    }

    @Override
    public String getDigestMethod() {
        digestMethod = jna.getDigestMethod();
        return digestMethod;
    }

    @Override
    public byte[] getDigestData(ZipInputStream content) throws IOException {
        try {
            // available() of a zip entry stream is 1, not the entry's size: read it to the end
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int len;
            while ((len = content.read(buff)) != -1) {
                b.write(buff, 0, len);
            }
            // digestMethod is whatever the last getDigestMethod call stored, and it is null if
            // that method was never called.
            digestData = jna.digest(b.toByteArray(), digestMethod);
        } finally {
            close(content);
        }
        return digestData;
    }


    @Override
    public byte[] getToSignData(String signDirPath, ZipFile zipFile, String signDateTime) {
        // Only records the time for createDatFile. No separate data to sign is produced here, so
        // null is returned.
        this.time = signDateTime;
        return null;
    }

    @Override
    public byte[] getSignData(byte[] toSignData) {
        return null;
    }

    @Override
    public byte[] createDatFile(byte[] toSignData, byte[] signData, String signDirPath) throws IOException {
        // The path has no leading slash, for example Doc_0/Signs/Signature.xml for signDirPath
        // Doc_0/Signs. The toSignData and signData arguments are not used.
        return jna.sign(sealId, signDirPath + "/Signature.xml", digestData, signatureMethod, time);
    }

    /**
     * 验证口令
     *
     * @return 口令是否正确
     */
    public boolean verifyPin() {
        // pinCode is null when the no-argument constructor was used.
        return jna.verifyPin(pinCode);
    }
}
