/*
 * Builds the signing data and the signature file for a certificate held as Base64 text. hashType
 * chooses SM3 or SHA1, and sealType chooses the GM or GB output layout. getToSignData hashes the
 * Signature.xml entry and wraps the hash with the bytes in the thread-local local, the signing
 * time and the entry path into a DER sequence. getSignData returns that unchanged, and
 * createDatFile parses it back and wraps it with the externally produced signature. For GM, the
 * thread-local localversion picks the version 4 structure or the older one, and both thread-locals
 * must be set on the calling thread before getToSignData.
 */
package com.garsalix.ofd.signinter;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.KGSM3Digest;
import com.garsalix.ofd.core.GMSesSignature;
import com.garsalix.ofd.core.SesSignature;
import com.garsalix.ofd.core.ZWSesSignature;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.executes.OfdElectronicSeal4KG;

import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class SignatureInterByKey extends SignatureInterBase implements SignatureInter {

    /**
     * Base64 text of the certificate. It is decoded again wherever it is used: in getCer, in the
     * older GM to-sign data, and in createDatFile.
     */
    private String cer;
    private KGHashType hashType = KGHashType.HASH_TYPE_SM3;
    private String sealType = "GM";

    public SignatureInterByKey(String cer, OfdElectronicSeal4KG ofdElectronicSeal4KG) {
        this.cer = cer;
        this.ofdElectronicSeal4KG = ofdElectronicSeal4KG;
    }

    public SignatureInterByKey() {
    }

    @Override
    public X509CertificateStructure getCer() throws IOException {
        KGBase64 base64 = new KGBase64();
        byte[] c = base64.decode(this.cer);

        // The decoded DER bytes must be a sequence at top level, or the cast throws
        // ClassCastException.
        ASN1Sequence cerSequence = (ASN1Sequence) ASN1Primitive.fromByteArray(c);
        return new X509CertificateStructure(cerSequence);
    }

    @Override
    public String getSignMethod() {
        String signMethod = null;
        // Any other hashType yields null.
        if (hashType == KGHashType.HASH_TYPE_SM3) {
            signMethod = "1.2.156.10197.1.501";
        } else if (hashType == KGHashType.HASH_TYPE_SHA1) {
            signMethod = "SHA1WithRSA";
        }
        return signMethod;
    }

    @Override
    public String getDigestMethod() {
        String digestMethod = null;
        if (hashType == KGHashType.HASH_TYPE_SM3) {
            digestMethod = "1.2.156.10197.1.401";
        } else if (hashType == KGHashType.HASH_TYPE_SHA1) {
            digestMethod = "SHA1";
        }
        return digestMethod;
    }

    @Override
    public byte[] getDigestData(ZipInputStream content) throws IOException {
        // Stays null for a hashType other than SM3 or SHA1.
        byte[] digestData = null;
        if (hashType == KGHashType.HASH_TYPE_SM3) {
            digestData = KGSM3Digest.getSm3Digest(content);
        } else if (hashType == KGHashType.HASH_TYPE_SHA1) {
            digestData = getSHA1HashData(content);
        }
        return digestData;
    }

    @Override
    public byte[] getToSignData(String signDirPath, ZipFile zipFile, String signDateTime) throws IOException, ZipException {
        ZipInputStream signatureXmlInStream = zipFile.getInputStream(zipFile.getFileHeader(signDirPath + "/Signature.xml"));
        byte[] dataHash = null;
        if (hashType == KGHashType.HASH_TYPE_SM3) {
            dataHash = KGSM3Digest.getSm3Digest(signatureXmlInStream);
        } else if (hashType == KGHashType.HASH_TYPE_SHA1) {
            dataHash = getSHA1HashData(signatureXmlInStream);
        }

        byte[] toSignData = null;
        // The entry name above has no leading slash, but the path embedded in the signed data has
        // one.
        String propertyPath = "/" + signDirPath + "/Signature.xml";
        if ("GM".equals(sealType)) {
            DERSequence derSequence = null;
            // localversion.get() is null unless it was set on this thread, which would throw
            // NullPointerException here. The text 4 selects the SesSignature structure.
            if (localversion.get().equals("4")) {
                derSequence = SesSignature.getToSignData(local.get(), signDateTime, dataHash, propertyPath);
            } else {
                KGBase64 base64 = new KGBase64();
                // The older layout takes the time without its first two characters, so
                // 20240131120000 becomes 240131120000. It also takes the decoded certificate and
                // the hash type.
                derSequence = GMSesSignature.getGMToSignData(local.get(), signDateTime.substring(2), dataHash, propertyPath, base64.decode(cer), hashType);
            }
            toSignData = derSequence.getEncoded();
        } else if ("GB".equals(sealType)) {
            DERSequence derSequence = ZWSesSignature.getZWToSignData(local.get(), signDateTime, dataHash, propertyPath);
            toSignData = derSequence.getEncoded();
        } else {
            throw new RuntimeException("不支持该种印章类型:" + sealType);
        }
        return toSignData;
    }

    @Override
    public byte[] getSignData(byte[] toSignData) {
        // The bytes pass through unchanged. The actual signature value comes from outside and
        // arrives as createDatFile's signData.
        return toSignData;
    }

    @Override
    public byte[] createDatFile(byte[] toSignData, byte[] signData, String signDirPath) throws IOException {
        byte[] datFileData = null;
        if ("GM".equals(sealType)) {
            // Re-parses the bytes from getToSignData, whose first element is the version integer.
            DLSequence dlSequenceToSignBuffer = (DLSequence) ASN1Primitive.fromByteArray(toSignData);
            DERSequence sequence = null;
            KGBase64 base64 = new KGBase64();
            String ver = ((DERInteger) dlSequenceToSignBuffer.getObjectAt(0)).toString();
            // The version is read from the data itself, not from localversion, so createDatFile
            // needs no thread-local state.
            if (ver.equals("4")) {
                byte[] timestamp = null;
                // Without a timeStampInter, null is passed as the time stamp. Otherwise the time
                // stamp is taken over signData.
                if (this.timeStampInter != null){
                    timestamp = this.timeStampInter.getTimeStamp(signData);
                }
                sequence = SesSignature.getSesSignature(dlSequenceToSignBuffer, base64.decode(cer), signData, timestamp);
            } else {
                sequence = GMSesSignature.getGMSesSignature(dlSequenceToSignBuffer, signData);
            }
            datFileData = sequence.getEncoded();
        } else if ("GB".equals(sealType)) {
            DLSequence dlSequenceToSignBuffer = (DLSequence) ASN1Primitive.fromByteArray(toSignData);
            KGBase64 base64 = new KGBase64();
            // The GB layout uses the decoded certificate and signData, with no time stamp.
            DERSequence sesSignature = ZWSesSignature.getZWSesSignature(dlSequenceToSignBuffer, base64.decode(cer), signData);
            datFileData = sesSignature.getEncoded();
        }
        // Any sealType other than GM or GB returns null here instead of throwing.
        return datFileData;
    }


    public void setHashType(KGHashType hashType) {
        this.hashType = hashType;
    }

    public KGHashType getHashType() {
        return hashType;
    }

    /**
     * 设置证书
     *
     * @param cer Base64 编码的证书
     */
    public void setCer(String cer) {
        this.cer = cer;
    }

    /**
     * 设置印章类型 GM：国密印章(默认) GB：国标印章
     *
     * @param sealType 印章类型
     */
    public void setSealType(String sealType) {
        // A value other than GM or GB makes getToSignData throw and createDatFile return null.
        this.sealType = sealType;
    }

    public String getSealType() {
        return sealType;
    }
}
