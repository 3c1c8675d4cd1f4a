/*
 * Stand-in for SealInformation of the maker's kgcore client library: the seal that
 * KGElectronicSeal (or the native device) hands back. Left out of the built jar.
 */
package com.garsalix.kgcore;

public class SealInformation {

    private byte[] imgValue;
    private String keySN;
    private String signSN;

    /** @return the seal's DER bytes */
    public byte[] getImgValue() {
        return imgValue;
    }

    public void setImgValue(byte[] imgValue) {
        this.imgValue = imgValue;
    }

    public String getKeySN() {
        return keySN;
    }

    public void setKeySN(String keySN) {
        this.keySN = keySN;
    }

    public String getSignSN() {
        return signSN;
    }

    public void setSignSN(String signSN) {
        this.signSN = signSN;
    }
}
