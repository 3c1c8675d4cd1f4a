/*
 * Carries the fields read out of an electronic seal as mutable properties with no validation. All
 * are strings except the two int sizes, and each stays null or 0 until set, so readers must expect
 * missing values. CryptoTest shows what SealUtil.getSeal is expected to put in several of them.
 */
package com.garsalix.ofd.seal;

/**
 * 印章信息，由SealUtil解析得到
 */
public class Seal {
    private String createDate;
    /**
     * Held as text, not as dates: CryptoTest expects both validity bounds in the JVM's local time
     * zone, formatted yyyy-MM-dd HH:mm:ss.
     */
    private String validStart;
    private String validEnd;
    private String productCertData;
    /**
     * CryptoTest expects the signing certificate here as Base64 text of its encoded bytes, made
     * with KGBase64.
     */
    private String signatureCertData;
    /**
     * CryptoTest expects "GM" for a seal read from BuildSealData's to-sign data and "GB" for one
     * built with BuildZWSealData.
     */
    private String sealType;
    private String esid;
    private String sealName;
    /**
     * Whole numbers, although the builders take float sizes; CryptoTest passes 40f by 30f and
     * reads back 40 and 30.
     */
    private int width;
    private int height;
    private String sealPicData;
    private String sealPicType;
    /**
     * Kept as text; CryptoTest expects "4" for a seal signed over BuildZWSealData output.
     */
    private String headerVer;

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getValidStart() {
        return validStart;
    }

    public void setValidStart(String validStart) {
        this.validStart = validStart;
    }

    public String getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(String validEnd) {
        this.validEnd = validEnd;
    }

    public String getProductCertData() {
        return productCertData;
    }

    public void setProductCertData(String productCertData) {
        this.productCertData = productCertData;
    }

    public String getSignatureCertData() {
        return signatureCertData;
    }

    public void setSignatureCertData(String signatureCertData) {
        this.signatureCertData = signatureCertData;
    }

    public String getSealType() {
        return sealType;
    }

    public void setSealType(String sealType) {
        this.sealType = sealType;
    }

    public String getEsid() {
        return esid;
    }

    public void setEsid(String esid) {
        this.esid = esid;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getSealPicData() {
        return sealPicData;
    }

    public void setSealPicData(String sealPicData) {
        this.sealPicData = sealPicData;
    }

    public String getSealPicType() {
        return sealPicType;
    }

    public void setSealPicType(String sealPicType) {
        this.sealPicType = sealPicType;
    }

    public String getHeaderVer() {
        return headerVer;
    }

    public void setHeaderVer(String headerVer) {
        this.headerVer = headerVer;
    }
}
