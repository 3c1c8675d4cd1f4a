/*
 * Maps the native OES library through JNA: the library loads when Instance is first read, and each
 * method mirrors one native function. Inputs are byte arrays with int lengths; outputs are byte
 * arrays with IntByReference lengths.
 */
package com.garsalix.ofd.core;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * JNA binding of the native seal device library (OES interface). Each call returns 0 on success;
 * called with a null buffer it writes the needed length first.
 */
public interface CLibrary extends Library {

    /** 印章设备动态库名称 */
    String LIBRARY_NAME = "OES";

    /**
     * Native.load throws UnsatisfiedLinkError if the library cannot be found, so the first use of
     * CLibrary fails.
     */
    CLibrary Instance = (CLibrary) Native.load(LIBRARY_NAME, CLibrary.class);

    int OES_GetProviderInfo(byte[] puchName, IntByReference piNameLen, byte[] puchCompany, IntByReference piCompanyLen,
                            byte[] puchVersion, IntByReference piVersionLen, byte[] puchExtend, IntByReference piExtendLen);

    int OES_GetSealList(byte[] puchSealListData, IntByReference piSealListDataLen);

    int OES_GetSeal(byte[] puchSealId, int iSealIdLen, byte[] puchSealData, IntByReference piSealDataLen);

    int OES_GetDigestMethod(byte[] puchDigestMethod, IntByReference piDigestMethodLen);

    int OES_Digest(byte[] puchData, int iDataLen, byte[] puchDigestMethod, int iDigestMethodLen,
                   byte[] puchDigestValue, IntByReference piDigestValueLen);

    int OES_GetSignDateTime(byte[] puchSignDateTime, IntByReference piSignDateTimeLen);

    int OES_GetSignMethod(byte[] puchSignMethod, IntByReference piSignMethodLen);

    int OES_Login(byte[] puchPIN, int iPINLen);

    /**
     * Inputs are the seal id, document property, digest, sign method and sign time; the signature
     * comes back in puchSignValue.
     */
    int OES_Sign(byte[] puchSealId, int iSealIdLen, byte[] puchDocProperty, int iDocPropertyLen, byte[] puchDigestData,
                 int iDigestDataLen, byte[] puchSignMethod, int iSignMethodLen, byte[] puchSignDateTime,
                 int iSignDateTimeLen, byte[] puchSignValue, IntByReference piSignValueLen);
}
