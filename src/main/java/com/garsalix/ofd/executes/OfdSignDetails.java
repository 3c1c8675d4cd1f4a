/*
 * Collects details of the electronic seal signatures in an OFD package. execute opens OFD.xml and
 * follows its Signatures list; for each Signature entry not typed "Sign", it reads that
 * signature's XML and the ASN.1 signed value the XML points to. Values from the XML (algorithm
 * names, pages, stamp box) and from fixed positions in the ASN.1 structure (seal header,
 * properties, dates, signature, certificate, digest, time stamp) fill a SealInfo. Each SealInfo is
 * wrapped with the parsed certificate in a SignInfo and appended to signInfos. Version "4" reads
 * dates and signature data from different slots than other versions, and getTimeStamp decodes the
 * nested time stamp at slot 4.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.commons.KGDateUtils;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.executes.entity.SealInfo;
import com.garsalix.ofd.executes.entity.SignInfo;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 查询OFD文档电子签章
 *
 */
public class OfdSignDetails extends KGExecute {
    /**
     * execute appends one entry per processed signature and never clears the list, so running it
     * twice on one instance repeats entries.
     */
    private List<SignInfo> signInfos = new ArrayList<SignInfo>();
    /**
     * Kept from the most recent execute call and returned by getZipFile.
     */
    private ZipFile zipFile;

    @Override
    protected void execute(int[] pagens, ZipFile zipFile) throws DocumentException, ZipException, IOException {

        this.zipFile = zipFile;

        //查询获取签章列表路径
        Document ofdDocument = GarsaLixUtils.getDocument(zipFile, "OFD.xml");

        Element signaturesElement = (Element)ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:Signatures");
        // A package without a Signatures element raises an error instead of giving an empty
        // result.
        if(signaturesElement == null){
            throw new RuntimeException("该文档中没有签章");
        }else{
            String signaturesPath = signaturesElement.getTextTrim();
            // OFD.xml is read from the archive root, so the list path is passed to converPath with
            // an empty base.
            signaturesPath = KGCommonUtils.converPath(signaturesPath, "");
            Document signaturesDoc = GarsaLixUtils.getDocument(zipFile, signaturesPath);

            //获取电子印章列表
            List<Element> signatureEles = signaturesDoc.selectNodes("/ofd:Signatures/ofd:Signature");
            for(int i=0;i<signatureEles.size();i++){
                //电子印章列表
                Element signatureElement = signatureEles.get(i);

                // Entries whose Type is "Sign" are skipped; entries with no Type or any other Type
                // are read as seals.
                if((signatureElement.attributeValue("Type") == null)
                        || !"Sign".equals(signatureElement.attributeValue("Type"))) {

                    //获取单个签章路径，并打开该签章文档
                    String signaturePath = signatureElement.attributeValue("BaseLoc");
                    // BaseLoc is passed to converPath with the list file's path as the base.
                    signaturePath = KGCommonUtils.converPath(signaturePath, signaturesPath);

                    //获取签章文件所在目录路径
                    String signPath = signaturePath.substring(0, signaturePath.lastIndexOf("/"));

                    //----------------对象创建------------------
                    SealInfo sealInfo = new SealInfo();

                    //----------------获取值------------------

                    //设置签章顺序
                    sealInfo.setIndex(i+1);

                    //电子签章相对路径
                    sealInfo.setSignPath(signPath);

                    Document signatureDocument = GarsaLixUtils.getDocument(zipFile, signaturePath);
                    //----------------获取SignType------------------
                    Element signatureMethodEle = (Element)signatureDocument.selectSingleNode("/ofd:Signature/ofd:SignedInfo/ofd:SignatureMethod");
                    String signatureMethod = signatureMethodEle.getTextTrim();
                    sealInfo.setSignType(signatureMethod);

                    //----------------获取HashType------------------
                    Element references = (Element)signatureDocument.selectSingleNode("/ofd:Signature/ofd:SignedInfo/ofd:References");
                    String hashType = references.attributeValue("CheckMethod");
                    sealInfo.setHashType(hashType);

                    //----------------签章页码------------------
                    List<Element> stampAnnots = signatureDocument.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:StampAnnot");
                    // Holds one page number per StampAnnot, in document order. An entry stays 0
                    // when no page has a matching ID.
                    int[] pages = new int[stampAnnots.size()];
                    for(int j=0;j<stampAnnots.size();j++){

                        Element stampAnnot = stampAnnots.get(j);
                        String pageRef = stampAnnot.attribute("PageRef").getStringValue();//签章页面id

                        //根据页面id查询所在页面位第几页
                        Map<Integer, Element> map = GarsaLixUtils.converPage(zipFile);
                        // The page map is searched with keys 1 to its size, and the page number is
                        // the key of the page whose ID equals PageRef.
                        for(int k=0;k<map.size();k++) {
                            Element element = map.get(k + 1);
                            if(pageRef.equals(element.attribute("ID").getStringValue())) {
                                pages[j] = k + 1;
                                break;
                            }
                        }
                    }
                    sealInfo.setPagen(pages);

                    //----------------签章位置(只获取第一个印章的签盖位置)------------------
                    Element boundary = (Element)signatureDocument.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:StampAnnot").get(0);
                    // Only the first StampAnnot is used, and get(0) on the line above throws when
                    // there is none. Boundary is x, y, width and height separated by single
                    // spaces, so "10 20 40 30" gives corners 10,20 and 50,50.
                    String[] boun = boundary.attributeValue("Boundary").split(" ");
                    sealInfo.setLlx(Float.parseFloat(boun[0]));
                    sealInfo.setLly(Float.parseFloat(boun[1]));
                    sealInfo.setUrx(Float.parseFloat(boun[0]) + Float.parseFloat(boun[2]));
                    sealInfo.setUry(Float.parseFloat(boun[1]) + Float.parseFloat(boun[3]));

                    //----------------获取签名信息------------------

                    //SignedValue文件保存签名值的ASN.1编码
                    String signedValuePath = signatureDocument.selectSingleNode("/ofd:Signature/ofd:SignedValue").getText();
                    // The SignedValue location is passed to converPath with the signature file's
                    // path as the base.
                    signedValuePath = KGCommonUtils.converPath(signedValuePath, signaturePath);

                    //获取签名信息
                    ASN1Sequence sequence = null;
                    ASN1InputStream asn1In = null;
                    // The stream is closed in finally, even when reading or the cast fails.
                    try {
                        FileHeader fileHeader = zipFile.getFileHeader(signedValuePath);
                        asn1In = new ASN1InputStream(zipFile.getInputStream(fileHeader));
                        sequence = (ASN1Sequence)asn1In.readObject();
                    } finally {
                        if (asn1In != null)
                            asn1In.close();
                    }

                    // The layout is read by position. Slot 0 of the signed value is the signed
                    // content, and its slot 1 is the seal. The seal's slot 0 is the seal
                    // information, whose slot 0 is the header.
                    ASN1Sequence toSign = (ASN1Sequence)sequence.getObjectAt(0);
                    ASN1Sequence eseal = (ASN1Sequence)toSign.getObjectAt(1);
                    sealInfo.setEseal(eseal.getEncoded());

                    ASN1Sequence esealInfo = (ASN1Sequence)eseal.getObjectAt(0);
                    ASN1Sequence header = (ASN1Sequence)esealInfo.getObjectAt(0);

                    /*
                     * 设置esid信息，版本3和版本4通用
                     */
                    DERIA5String esidstring = (DERIA5String)esealInfo.getObjectAt(1);
                    // Slot 1 of the seal information is an IA5String, read as the esid whatever
                    // the version.
                    String esid = esidstring.getString();
                    sealInfo.setEsid(esid);

                    /*
                     * 设置印章签名版本
                     */
                    DERInteger signType = (DERInteger)header.getObjectAt(1);
                    // The version is the header integer at slot 1 as decimal text, such as "4",
                    // and it chooses which layout is read below.
                    String ver = signType.toString();       //版本
                    sealInfo.setVersion(ver);

                    /*
                     * 设置sealID值
                     */
                    String sealID = ((ASN1String)header.getObjectAt(0)).getString();
                    // Header slots 0 and 2 hold the sealID and the seal's unique number, both as
                    // strings.
                    sealInfo.setSealID(sealID);

                    /*
                     * 设置印章唯一编号
                     */
                    String sealVid = ((ASN1String)header.getObjectAt(2)).getString();
                    sealInfo.setSealVid(sealVid);

                    //设置印章属性字段
                    ASN1Sequence property = (ASN1Sequence)esealInfo.getObjectAt(2);
                    // Property slot 0 is the type integer and slot 1 is the seal name. The later
                    // slots depend on the version.
                    BigInteger type = ((ASN1Integer)property.getObjectAt(0)).getValue();//印章类别
                    sealInfo.setType(type);

                    String sealName = ((ASN1String)property.getObjectAt(1)).getString();//印章名称
                    sealInfo.setSealName(sealName);

                    //设置印章创建时间、制章人信息、印章有效期
                    if(ver.equals("4")){
                        //创建日期
                        try {
                            // Version 4 stores the create, start and end times as GeneralizedTime
                            // in property slots 4 to 6, the type in slot 2 and the maker list in
                            // slot 3. A parse failure becomes a RuntimeException.
                            Date date = ((ASN1GeneralizedTime)property.getObjectAt(4)).getDate();
                            sealInfo.setCreateDate(KGDateUtils.dateTime(date));
                            //起始日期
                            date = ((ASN1GeneralizedTime)property.getObjectAt(5)).getDate();
                            sealInfo.setValidStart(KGDateUtils.dateTime(date));
                            //结束日期
                            date = ((ASN1GeneralizedTime)property.getObjectAt(6)).getDate();
                            sealInfo.setValidEnd(KGDateUtils.dateTime(date));
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }

                        String certtype = ((DERInteger)property.getObjectAt(2)).toString();//印章类型
                        sealInfo.setCerttype(certtype);

                        DLSequence certseq = (DLSequence)property.getObjectAt(3);//制章人信息
                        sealInfo.setCertList(certseq);
                    }else{
                        //创建日期
                        String date = ((ASN1UTCTime)property.getObjectAt(3)).getTime();
                        // Other versions keep the three times as UTCTime in property slots 3 to 5,
                        // formatted with formatUTCTime.
                        sealInfo.setCreateDate(KGDateUtils.formatUTCTime(date));
                        //起始日期
                        date = ((ASN1UTCTime)property.getObjectAt(4)).getTime();
                        sealInfo.setValidStart(KGDateUtils.formatUTCTime(date));
                        //结束日期
                        date = ((ASN1UTCTime)property.getObjectAt(5)).getTime();
                        sealInfo.setValidEnd(KGDateUtils.formatUTCTime(date));
                    }

                    //----------------待签原文------------------
                    sealInfo.setToSignData(((ASN1Sequence)sequence.getObjectAt(0)).getEncoded());

                    //----------------签章结果数据------------------
                    byte[] signData = null;
                    String signDate = "";           //签名时间
                    byte[] certData = null;

                    // Version 4 takes the signature bits from slot 3 of the signed value, the sign
                    // time as GeneralizedTime from slot 2 of the signed content, and the
                    // certificate octets from slot 1 of the signed value.
                    if(ver.equals("4")){
                        signData = ((DERBitString)sequence.getObjectAt(3)).getBytes();

                        Date date = null;
                        try {
                            date = ((ASN1GeneralizedTime)toSign.getObjectAt(2)).getDate();
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                        signDate = KGDateUtils.dateTime(date);
                        certData = ((DEROctetString)sequence.getObjectAt(1)).getOctets();

                    }else{
                        // Other versions take the signature bits from slot 1 of the signed value
                        // and the certificate from slot 5 of the signed content.
                        signData = ((DERBitString)sequence.getObjectAt(1)).getBytes();

                        // The sign time is stored as bit-string bytes and turned into text with
                        // the platform charset. A 15-character value is parsed with a four-digit
                        // year, and any other length with a two-digit year.
                        String signString = new String(((DERBitString)toSign.getObjectAt(2)).getBytes());
                        Date date = null;
                        if(signString.length() == 15){
                            date = KGDateUtils.parseUTC2Date(signString, "yyyyMMddHHmmss");
                        }else{
                            date = KGDateUtils.parseUTC2Date(signString, "yyMMddHHmmss");
                        }
                        signDate = KGDateUtils.dateTime(date);
                        certData = ((DEROctetString)toSign.getObjectAt(5)).getOctets();
                    }

                    sealInfo.setSignData(signData);
                    sealInfo.setSignDate(signDate);
                    sealInfo.setCert(certData);

                    //----------------签章原文摘要------------------
                    byte[] hash = ((DERBitString)toSign.getObjectAt(3)).getBytes();
                    // The digest of the original content is the bit string at slot 3 of the signed
                    // content.
                    sealInfo.setHash(hash);

                    //----------------时间戳------------------
                    if(ver.equals("4")){
                        // A time stamp is read only for version 4 signed values with exactly five
                        // slots, and it sits at slot 4.
                        int num = sequence.size();
                        if(num == 5){
                            DERBitString timeData = (DERBitString)sequence.getObjectAt(4);
                            sealInfo.setTimeStamp(getTimeStamp(sequence));

                            if(timeData != null){
                                sealInfo.setTimeData(timeData.getBytes());
                            }
                        }
                    }

                    //----------------签名证书用户名------------------
                    X509CertificateStructure certificateStructure = X509CertificateStructure.getInstance(ASN1Sequence.getInstance(certData));
                    TBSCertificateStructure tbsCertificateStructure = certificateStructure.getTBSCertificate();
                    String userName = tbsCertificateStructure.getSubject().toString();
                    // This takes the text between the first "=" and the first "," of the subject
                    // name, so "CN=Foo, O=Bar" gives "Foo". The subject must contain a comma after
                    // its first "=", or substring throws.
                    userName = userName.substring(userName.indexOf("=")+1, userName.indexOf(","));
                    sealInfo.setUserName(userName);

                    //放入signInfos
                    SignInfo signInfo = new SignInfo(sealInfo, certificateStructure);
                    signInfos.add(signInfo);
                }
            }
        }
    }

    /**
     * 获取电子印章时间戳，取时间戳数据中TSTInfo的genTime
     */
    public String getTimeStamp (ASN1Sequence sequence){
        // Walks fixed positions inside the slot 4 bit string: slot 1 of the outer sequence, then
        // the tagged slot 1 read as an implicit sequence, then its slot 0, then slot 2, then the
        // tagged slot 1 read as an implicit octet string. Those octets are parsed again, and slot
        // 4 of the result is the GeneralizedTime returned as raw text.
        DERBitString timeseq = (DERBitString)sequence.getObjectAt(4);
        byte[] data = timeseq.getBytes();

        ASN1Sequence sequencetime = null;
        ASN1InputStream asn1In = null;
        DERTaggedObject taggedObject = null;
        String timestamp = "";
        try {
            asn1In = new ASN1InputStream(data);
            sequencetime = (ASN1Sequence)asn1In.readObject();
            sequencetime = (ASN1Sequence)sequencetime.getObjectAt(1);
            taggedObject = (DERTaggedObject)sequencetime.getObjectAt(1);
            sequencetime = ASN1Sequence.getInstance(taggedObject, false);
            sequencetime = (ASN1Sequence)sequencetime.getObjectAt(0);
            sequencetime = (ASN1Sequence)sequencetime.getObjectAt(2);
            taggedObject = (DERTaggedObject)sequencetime.getObjectAt(1);
            ASN1OctetString oct = ASN1OctetString.getInstance(taggedObject, false);
            data = oct.getOctets();
            asn1In =  new ASN1InputStream(data);
            sequencetime = (ASN1Sequence)asn1In.readObject();

            ASN1GeneralizedTime time = (ASN1GeneralizedTime)sequencetime.getObjectAt(4);
            timestamp = time.getTimeString();
        } catch (IOException e) {
            // Only IOException is caught: its trace is printed and the empty string is returned.
            // Cast and index failures propagate to the caller.
            e.printStackTrace();
        }
        return timestamp;
    }

    public ZipFile getZipFile() {
        return zipFile;
    }

    /**
     * Returns the same list that execute fills.
     */
    public List<SignInfo> getSignInfos() {
        return signInfos;
    }
}
