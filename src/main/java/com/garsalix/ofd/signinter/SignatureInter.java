package com.garsalix.ofd.signinter;

import com.garsalix.kgcore.SealInformation;

import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 电子文档签章接口
 */
public interface SignatureInter {

    /**
     * Per-thread bytes that SignatureInterByKey passes as the first argument to its to-sign
     * builders. They must be set on the same thread before getToSignData runs, and they stay set
     * until removed.
     */
    static final ThreadLocal<byte[]> local = new ThreadLocal<>();

    /**
     * Per-thread version. The value "4" selects the SesSignature path in SignatureInterByKey. If
     * it is unset, that GM path throws NullPointerException.
     */
    static final ThreadLocal<String> localversion = new ThreadLocal<>();


    /**
     * 印章
     *
     * @return 获得印章信息
     */
    SealInformation getSeal() throws IOException;

    /**
     * 证书
     *
     * @return X509CertificateStructure
     */
    X509CertificateStructure getCer() throws IOException;

    /**
     * 获取印章提供者名称
     */
    String getProviderName();

    /**
     * 获取印章提供者所在公司
     */
    String getCompany();

    /**
     * 获取印章提供者签章版本 如：4.0
     */
    String getVersion();

    /**
     * 获取签名方法 如：SM3withSM2
     */
    String getSignMethod();

    /**
     * 获取摘要方法 如：SM3
     */
    String getDigestMethod();


    /**
     * 计算文档摘要信息数据
     *
     * @param zipInputStream 传入ZipInputStream
     * @return 获得摘要数据: Hash(/OEBPS/Doc_0/Pages/Page_0/Content.xml)
     */
    byte[] getDigestData(ZipInputStream zipInputStream) throws IOException;

    /**
     * 获取待签名的数据
     *
     * @param signDirPath  签名目录路径例如:Signs
     * @param zipFile      zipFile
     * @param signDateTime 时间日期：yyyyMMddHHmmss
     */
    byte[] getToSignData(String signDirPath, ZipFile zipFile, String signDateTime) throws IOException, ZipException;

    /**
     * 待签名的数据签名结果:DataB4SignValue
     *
     * @param toSignData 需要签名的数据部分
     */
    byte[] getSignData(byte[] toSignData) throws IOException;


    /**
     * 创建签名所需要的Dat格式文件 DataBySignature
     *
     * @param toSignData  与生成签名结果所需的原文参数一致
     * @param signData    签名结果
     * @param signDirPath 签名目录路径例如:Signs
     */
    byte[] createDatFile(byte[] toSignData, byte[] signData, String signDirPath) throws IOException;


}
