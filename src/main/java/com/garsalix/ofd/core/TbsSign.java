/*
 * Holds the to-be-signed content of a seal signature and encodes it as a DER sequence in one of
 * two layouts. Both constructors stamp timeInfo with the current UTC time at construction. The Gb
 * layout has five elements: version integer, eseal parsed as embedded ASN.1, generalized time,
 * hash bit string and property string. The Gm layout has seven: it stores the time as raw bytes in
 * a bit string and adds the certificate and a constant algorithm OID. buildGbASN1 and buildGmASN1
 * only encode the sequences built by the matching Sequence methods, which SesSignature also calls
 * directly.
 */
package com.garsalix.ofd.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public class TbsSign {
    /**
     * With UTC and a trailing Z, this pattern yields fourteen digits plus Z, the form
     * DERGeneralizedTime accepts.
     */
    public static final String DATE_FORMAT = "yyyyMMddHHmmss";
    private static final String GM_SIGNATURE_ALGORITHM = "1.2.156.10197.1.501";
    /**
     * 国办版本号
     **/
    public static final Integer GB_VERSION = 4;
    /**
     * 国密版本号
     **/
    public static final Integer GM_VERSION = 2;
    /**
     * 版本
     **/
    private Integer version;
    /**
     * 签字人的签章印章 这个字段国密和国办的类型不同
     **/
    private byte[] eseal;
    /**
     * 签名时间 格式：YYYYMMDDhhmmssZ
     **/
    private String timeInfo;
    /**
     * 计算出的摘要
     **/
    private byte[] dataHash;
    /**
     * 扩展信息
     **/
    private String propertyInfo;
    /**
     * 国密有
     **/
    private byte[] cert;


    /**
     * Leaves cert null, so an instance built this way fits the Gb layout, which never reads cert.
     */
    public TbsSign(Integer version, byte[] eseal, byte[] dataHash, String propertyInfo) {
        // The time is fixed when the object is created, not when it is encoded; only setTimeInfo
        // changes it afterwards.
        String date = format(DATE_FORMAT);
        this.version = version;
        this.eseal = eseal;
        this.timeInfo = date + "Z";
        this.dataHash = dataHash;
        this.propertyInfo = propertyInfo;
    }

    public TbsSign(Integer version, byte[] eseal, byte[] dataHash, String propertyInfo, byte[] cert) {
        String date = format(DATE_FORMAT);
        this.version = version;
        this.eseal = eseal;
        this.timeInfo = date + "Z";
        this.dataHash = dataHash;
        this.propertyInfo = propertyInfo;
        this.cert = cert;
    }

    /**
     * Build failures already raise inside buildGbASN1Sequence, so this catch covers only
     * getEncoded.
     */
    public byte[] buildGbASN1() {
        DERSequence sequence = this.buildGbASN1Sequence();
        try {
            return sequence.getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("组装国办待电子签章数据错误");
        }
    }

    /**
     * A null version throws when intValue is called, and that exception is rethrown with the
     * message below. eseal must hold a DER encoding, and only its first object is embedded.
     */
    public DERSequence buildGbASN1Sequence() {
        ASN1EncodableVector toSign = new ASN1EncodableVector();
        try {
            toSign.add(new DERInteger(version.intValue()));
            ASN1InputStream inputStream = new ASN1InputStream(eseal);
            toSign.add(inputStream.readObject());
            inputStream.close();
            // A value set through setTimeInfo that is not in generalized time form fails here.
            toSign.add(new DERGeneralizedTime(timeInfo));
            toSign.add(new DERBitString(dataHash));
            toSign.add(new DERIA5String(propertyInfo));
            return new DERSequence(toSign);
        } catch (Exception e) {
            throw new RuntimeException("组装国办待电子签章数据错误");
        }
    }

    public byte[] buildGmASN1() {
        DERSequence sequence = this.buildGmASN1Sequence();
        try {
            return sequence.getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("组装国密待电子签章数据错误");
        }
    }

    /**
     * The field order differs from the Gb layout, and cert and the OID are appended last, so both
     * builders cannot share one sequence.
     */
    public DERSequence buildGmASN1Sequence() {
        ASN1EncodableVector toSign = new ASN1EncodableVector();
        try {
            toSign.add(new DERInteger(version.intValue()));
            // Unlike the Gb path, eseal must decode to a SEQUENCE; any other type fails here.
            ASN1Sequence sequence = DERSequence.getInstance(eseal);
            toSign.add(sequence);
            // The time string holds only digits and Z, so it is stored as bytes rather than as a
            // GeneralizedTime.
            byte[] time = this.timeInfo.getBytes();
            toSign.add(new DERBitString(time, 0));
            toSign.add(new DERBitString(dataHash, 0));
            toSign.add(new DERIA5String(propertyInfo));
            toSign.add(new DEROctetString(cert));
            toSign.add(new DERObjectIdentifier(GM_SIGNATURE_ALGORITHM));
            return new DERSequence(toSign);
        } catch (Exception e) {
            throw new RuntimeException("组装国密待电子签章数据错误");
        }
    }

    /**
     * Creates a new formatter on each call. Setting the zone to UTC makes the result independent
     * of the host's time zone.
     */
    public static String format(String pattern) {
        Date d = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(d);
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public byte[] getEseal() {
        return eseal;
    }

    public void setEseal(byte[] eseal) {
        this.eseal = eseal;
    }

    public String getTimeInfo() {
        return timeInfo;
    }

    public void setTimeInfo(String timeInfo) {
        this.timeInfo = timeInfo;
    }

    public byte[] getDataHash() {
        return dataHash;
    }

    public void setDataHash(byte[] dataHash) {
        this.dataHash = dataHash;
    }

    public String getPropertyInfo() {
        return propertyInfo;
    }

    public void setPropertyInfo(String propertyInfo) {
        this.propertyInfo = propertyInfo;
    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }
}
