/*
 * Encodes version 4 seal information from the values held by the constructor. GetToSignData
 * assembles the property sequence with GeneralizedTime dates and optional extension data, then
 * reuses BuildSealData's sealInfo, picture and addYears. Unlike BuildSealData, it returns the
 * sealInfo alone, with no certificate or OID appended and no signing.
 */
package com.garsalix.ofd.core;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * 制作国标(GB/T 38540 版本4)电子印章的印章信息
 */
public class BuildZWSealData {

    private String name;
    private byte[] cert;
    private int sealType;
    private String picType;
    private byte[] picData;
    private Float width;
    private Float height;
    private String createDate;
    private String validStart;
    private long sealPeriod;
    private String esID;
    private String[] extnID;
    private boolean[] critical;
    private String[] extnValue;

    /**
     * @param createDate GeneralizedTime文本，如 20190813131005Z
     * @param validStart GeneralizedTime文本，有效期截止为其后 sealPeriod 年
     * @param extnID     扩展ID，为null或空时不含扩展数据
     */
    public BuildZWSealData(String name, byte[] cert, int sealType, String picType, byte[] picData, Float width,
                           Float height, String createDate, String validStart, long sealPeriod, String esID,
                           String[] extnID, boolean[] critical, String[] extnValue) {
        this.name = name;
        this.cert = cert;
        this.sealType = sealType;
        this.picType = picType;
        this.picData = picData;
        this.width = width;
        this.height = height;
        this.createDate = createDate;
        this.validStart = validStart;
        this.sealPeriod = sealPeriod;
        this.esID = esID;
        this.extnID = extnID;
        this.critical = critical;
        this.extnValue = extnValue;
    }

    /**
     * @return DER of the v4 sealInfo
     */
    public byte[] GetToSignData() {
        try {
            DERGeneralizedTime start = new DERGeneralizedTime(validStart);

            ASN1EncodableVector property = new ASN1EncodableVector();
            // Property order is seal type, name, an INTEGER 1, the certificate wrapped in a
            // SEQUENCE, then the creation, start and end dates. The version 2 property has no seal
            // type field.
            property.add(new DERInteger(sealType));
            property.add(new DERUTF8String(name));
            property.add(new DERInteger(1));
            property.add(new DERSequence(new DEROctetString(cert)));
            property.add(new DERGeneralizedTime(createDate));
            property.add(start);
            // The end date is the start plus sealPeriod years: 20190813131005Z with a period of 3
            // gives 20220813131005Z.
            property.add(new DERGeneralizedTime(BuildSealData.addYears(start.getDate(), sealPeriod)));

            DERSequence extDatas = null;
            // Extensions are added only for a non-empty extnID. critical and extnValue are read at
            // the same index, so each must be at least as long as extnID, or the index error comes
            // out as a RuntimeException.
            if (extnID != null && extnID.length > 0) {
                ASN1EncodableVector v = new ASN1EncodableVector();
                for (int i = 0; i < extnID.length; i++) {
                    v.add(new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier(extnID[i]),
                            DERBoolean.getInstance(critical[i]), new DEROctetString(extnValue[i].getBytes("UTF-8"))}));
                }
                extDatas = new DERSequence(v);
            }
            return BuildSealData.sealInfo(4, esID, new DERSequence(property),
                    BuildSealData.picture(picType, picData, width, height), extDatas).toASN1Primitive().getEncoded();
        } catch (Exception e) {
            // Every failure is rethrown unchecked, including bad time text or a null width or
            // height when it is unboxed.
            throw new RuntimeException(e);
        }
    }
}
