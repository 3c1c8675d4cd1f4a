/*
 * Decodes an ASN.1-encoded electronic seal into a Seal object. getSeal reads one outer sequence
 * and takes the identifier, header version, name and picture from fixed positions of its seal-info
 * sequence. It then branches on the version: version 4 reads generalized times, the signature
 * certificate and the maker certificate, and any other version reads UTC times. Each date goes
 * through convertDate, and binary parts are stored Base64-encoded. The casts assume this exact
 * layout, so an element of another type raises ClassCastException.
 */
package com.garsalix.ofd.seal;

import com.garsalix.commons.KGDateUtils;
import com.garsalix.encrypt.KGBase64;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;

/**
 * 印章自定义信息解析工具类
 */
public class SealUtil {

    /**
     * 获得印章信息
     *
     * @param esealData 印章数据（ASN.1 编码）
     * @return Seal
     */
    public static Seal getSeal(byte[] esealData) throws IOException {
        ASN1InputStream input = new ASN1InputStream(esealData);
        try {
            // Only the first top-level object is read. An empty array makes readObject return
            // null, so the next getObjectAt fails with NullPointerException.
            ASN1Sequence eseal = (ASN1Sequence) input.readObject();
            input.close();

            // Position 0 of the outer sequence is the seal info. Position 1 is read only in the
            // version 4 branch, as the maker certificate.
            ASN1Sequence esealInfo = (ASN1Sequence) eseal.getObjectAt(0);
            // 印章标识
            String esID = esealInfo.getObjectAt(1).toString();
            DLSequence header = (DLSequence) esealInfo.getObjectAt(0);
            // The header's second element is the version number. Its decimal text picks the branch
            // below and is stored as headerVer.
            DERInteger signType = (DERInteger) header.getObjectAt(1);
            // 属性信息-开始
            DLSequence sealProperty = (DLSequence) esealInfo.getObjectAt(2);
            DERUTF8String sealName = (DERUTF8String) sealProperty.getObjectAt(1);
            String name = sealName.toString();
            // 签章图片数据-开始
            DLSequence sealPicture = (DLSequence) esealInfo.getObjectAt(3);
            // The picture sequence is positional: type string, image bytes, width, then height.
            DERIA5String sealPictype = (DERIA5String) sealPicture.getObjectAt(0);
            DEROctetString sealData = (DEROctetString) sealPicture.getObjectAt(1);
            DERInteger sealWidth = (DERInteger) sealPicture.getObjectAt(2);
            DERInteger sealHeight = (DERInteger) sealPicture.getObjectAt(3);
            Seal seal = new Seal();
            KGBase64 base64 = new KGBase64();
            if ("4".equals(signType.toString())) {
                // Only the first entry of the property's certificate list is kept, as the
                // signature certificate.
                DLSequence cers = (DLSequence) sealProperty.getObjectAt(3);
                DEROctetString derOctetString = (DEROctetString) cers.getObjectAt(0);
                String certificateBase64 = base64.encode(derOctetString.getOctets());
                // getTimeString keeps the text as encoded. For 20230102030405.5Z the first 14
                // characters give 20230102030405, which drops the fraction and zone, so no zone
                // conversion happens.
                String createDate = ((DERGeneralizedTime) sealProperty.getObjectAt(4)).getTimeString().substring(0, 14);
                String validStart = ((DERGeneralizedTime) sealProperty.getObjectAt(5)).getTimeString().substring(0, 14);
                String validEnd = ((DERGeneralizedTime) sealProperty.getObjectAt(6)).getTimeString().substring(0, 14);
                DEROctetString productCert = (DEROctetString) eseal.getObjectAt(1);
                createDate = convertDate(createDate);
                seal.setCreateDate(createDate);
                validStart = convertDate(validStart);
                seal.setValidStart(validStart);
                validEnd = convertDate(validEnd);
                seal.setValidEnd(validEnd);
                //制章者证书
                seal.setProductCertData(base64.encode(productCert.getOctets()));
                seal.setSignatureCertData(certificateBase64);

                // The seal type depends only on the identifier's length: 14 characters gives GB,
                // and any other length gives GMV4.
                if (esID.length() == 14) {
                    seal.setSealType("GB");
                } else {
                    seal.setSealType("GMV4");
                }
            } else {
                Date dateVal = null;
                try {
                    // Here the three times sit at positions 3 to 5, one earlier than in version 4.
                    // getAdjustedDate expands the two-digit UTC year into a full Date.
                    dateVal = ((ASN1UTCTime) sealProperty.getObjectAt(3)).getAdjustedDate();
                    String createDate = KGDateUtils.dateTime(dateVal);
                    // convertDate parses only the yyyyMMddHHmmss form, so dateTime's result must
                    // be in that form or a RuntimeException follows.
                    createDate = convertDate(createDate);
                    seal.setCreateDate(createDate);

                    dateVal = ((ASN1UTCTime) sealProperty.getObjectAt(4)).getAdjustedDate();
                    String validStart = KGDateUtils.dateTime(dateVal);
                    validStart = convertDate(validStart);
                    seal.setValidStart(validStart);

                    dateVal = ((ASN1UTCTime) sealProperty.getObjectAt(5)).getAdjustedDate();
                    String validEnd = KGDateUtils.dateTime(dateVal);
                    validEnd = convertDate(validEnd);
                    seal.setValidEnd(validEnd);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }

                seal.setSealType("GM");
            }
            seal.setEsid(esID);
            seal.setSealName(name);
            // Width and height are parsed from the integers' decimal text, and a value beyond int
            // range throws NumberFormatException.
            seal.setWidth(Integer.parseInt(sealWidth.toString()));
            seal.setHeight(Integer.parseInt(sealHeight.toString()));
            seal.setSealPicData(base64.encode(sealData.getOctets()));
            seal.setSealPicType(sealPictype.getString());
            seal.setHeaderVer(signType.toString());
            return seal;
        } finally {
            if (input != null)
                input.close();
        }

    }

    /**
     * New formatters are made on each call, so nothing is shared between calls. For example,
     * 20240229235959 becomes 2024-02-29 23:59:59. Text that does not start with a parsable
     * yyyyMMddHHmmss value raises ParseException, which is rethrown unchecked.
     */
    private static String convertDate(String date) {
        try {
            //例如：20190813131005 转化为 2019-08-13 13:10:05
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date d = formatter.parse(date);

            SimpleDateFormat formatterend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = formatterend.format(d);

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        return date;
    }
}
