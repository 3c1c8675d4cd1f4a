/*
 * Provides helpers for OFD packages opened as zip4j ZipFile objects. They read entries as bytes or
 * as dom4j Documents parsed with external entities off, replace entries, and locate pages and
 * their physical size through Doc_0/Document.xml. Other helpers add a missing namespace
 * declaration to a custom-tag XML entry, collect named elements from a tree, build to-be-signed
 * seal data, extract seal images, and convert signatures between 64-byte r||s form and a DER
 * SEQUENCE of two INTEGERs. The page helpers read only Doc_0. getTreeNode keeps its results in an
 * instance field, so one instance must not run two tree searches at the same time.
 */
package com.garsalix.ofd.utils;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.commons.Utils;
import com.garsalix.ofd.core.BuildSealData;
import com.garsalix.ofd.core.BuildZWSealData;
import com.garsalix.ofd.seal.Seal;
import com.garsalix.ofd.seal.SealUtil;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.xml.sax.SAXException;

public class GarsaLixUtils {
	/**
	 * Opens the file and passes the stream on; the overload below closes it.
	 */
	public static void WriteFile(String resourceFile, String outPath)
			throws IOException {
		FileInputStream fis = new FileInputStream(resourceFile);
		WriteFile(fis, outPath);
	}

	/**
	 * Overwrites outPath in 4096-byte chunks and closes both the output and the given input
	 * stream, even when writing fails.
	 */
	public static void WriteFile(InputStream is, String outPath)
			throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outPath);
			int len = 0;
			byte[] buf = new byte[4096];
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
		} finally {
			if (fos != null) {
				fos.close();
			}
			is.close();
		}
	}

	/**
	 * Reads the whole entry into memory, and any IOException during the read is rethrown
	 * unchecked.
	 */
	public static byte[] getFileByte(ZipFile zipFile, String header)
			throws ZipException {
		FileHeader fileHeader = zipFile.getFileHeader(header);
		InputStream fis = zipFile.getInputStream(fileHeader);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int len = 0;
		try {
			while ((len = fis.read(buff)) != -1) {
				baos.write(buff, 0, len);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			close(baos);
			close(fis);
		}
		// Calling this after close(baos) is fine, because closing a ByteArrayOutputStream has no
		// effect on its contents.
		return baos.toByteArray();
	}

	public static int getTotalPage(ZipFile zipFile) throws ZipException,
			DocumentException {
		// getDocument returns null when Doc_0/Document.xml is absent, so the package must contain
		// it.
		Document xmlDocument = getDocument(zipFile, "Doc_0/Document.xml");
		String xpath = "/ofd:Document/ofd:Pages/ofd:Page";
		@SuppressWarnings("unchecked")
		List<Element> nodes = xmlDocument.selectNodes(xpath);
		return nodes.size();
	}

	/**
	 * 创建不加载外部实体的SAXReader
	 */
	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		// Each feature is set in turn, so if one is unsupported the SAXException skips the ones
		// after it and the reader keeps its defaults for those.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// 解析器不支持时沿用默认设置
		}
		return reader;
	}

	public static Document getDocument(ZipFile zipFile, String fileHeader)
			throws ZipException, DocumentException {
		SAXReader reader = createReader();
		Document document = null;
		ZipInputStream zis = null;
		try {
			FileHeader ofdHeader = zipFile.getFileHeader(fileHeader);
			// A missing entry yields a null Document instead of an exception; callers that select
			// nodes on the result rely on the entry being present.
			if (ofdHeader != null) {
				zis = zipFile.getInputStream(ofdHeader);
				document = reader.read(zis);
			}
		} finally {
			GarsaLixUtils.close(zis);
		}
		return document;
	}

	public static void writeToZip(ZipFile zipFile, String fileName,
			String resourcePath) throws ZipException {

		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		parameters.setFileNameInZip(fileName);
		parameters.setSourceExternalStream(true);
		// Unlike the stream overload, this one does not remove an existing entry with the same
		// name first.
		zipFile.addFile(new File(resourcePath), parameters);
	}

	public static void writeToZip(ZipFile zipFile, String fileName, byte[] data)
			throws ZipException {
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(data);
			// Delegates to the stream overload, which replaces any existing entry of the same
			// name.
			writeToZip(zipFile, fileName, bais);
		} finally {
			close(bais);
		}
	}

	public static void removeFile(ZipFile zipFile, String fileName)
			throws ZipException {
		zipFile.removeFile(fileName);
	}

	public static void writeToZip(ZipFile zipFile, String fileName,
			InputStream is) throws ZipException {

		FileHeader fileHeader = zipFile.getFileHeader(fileName);
		// Removing the old entry first keeps the name in the zip only once after the stream is
		// added.
		if (fileHeader != null) {
			zipFile.removeFile(fileHeader);
		}
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		parameters.setFileNameInZip(fileName);
		parameters.setSourceExternalStream(true);
		zipFile.addStream(is, parameters);
	}

	public static void writeToZip(ZipFile zipFile, String fileName, Document doc)
			throws ZipException {
		ByteArrayInputStream bais = null;
		try {
			// The document is serialized with asXML and stored as UTF-8 bytes.
			bais = new ByteArrayInputStream(doc.asXML().getBytes("UTF-8"));
			GarsaLixUtils.writeToZip(zipFile, fileName, bais);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} finally {
			GarsaLixUtils.close(bais);
		}

	}

	@SuppressWarnings("unchecked")
	public static Map<Integer, Element> converPage(ZipFile zipFile)
			throws ZipException, DocumentException {
		// 获取所有的页节点
		Document document = getDocument(zipFile, "Doc_0/Document.xml");
		List<Element> nodes = document
				.selectNodes("/ofd:Document/ofd:Pages/ofd:Page");
		Map<Integer, Element> map = new HashMap<Integer, Element>();
		for (int i = 0; i < nodes.size(); i++) {
			Element element = nodes.get(i);
			// Keys are 1-based page numbers in Pages order; for example, the third Page element is
			// stored under key 3.
			map.put(i + 1, element);
		}

		return map;
	}

	/**
	 * 获取第page页的pageElement根节点
	 * 
	 * @param zipFile
	 * @param page
	 *            页码
	 * @return
	 * @throws ZipException
	 * @throws DocumentException
	 */
	@SuppressWarnings("unchecked")
	public static Element getpageElement(ZipFile zipFile, int page)
			throws ZipException, DocumentException {

		SAXReader reader = createReader();
		FileHeader header = zipFile.getFileHeader("Doc_0/Document.xml");
		ZipInputStream zis = zipFile.getInputStream(header);
		Document document;
		try {
			document = reader.read(zis);
		} finally {
			GarsaLixUtils.close(zis);
		}

		List<Element> nodes = document
				.selectNodes("/ofd:Document/ofd:Pages/ofd:Page");
		// page is 1-based, so page 1 reads index 0; a page of 0 or one past the count throws
		// IndexOutOfBoundsException.
		return nodes.get(page - 1);

	}

	/**
	 * 获取第page页的物理pageSize
	 * 
	 * @param zipFile
	 * @param page
	 * @return float[]{width,height}
	 * @throws DocumentException
	 * @throws ZipException
	 */
	@SuppressWarnings("unchecked")
	public static float[] getPageSize(ZipFile zipFile, int page)
			throws ZipException, DocumentException {
		Document xmlDocument = getDocument(zipFile, "Doc_0/Document.xml");
		String xpage = "/ofd:Document/ofd:Pages/ofd:Page";
		List<Element> nodes = xmlDocument.selectNodes(xpage);
		Element element = nodes.get(page - 1);

		String baseLoc = element.attribute("BaseLoc").getValue();

		// BaseLoc is relative to Doc_0/Document.xml and is resolved against it to find the page's
		// content XML.
		baseLoc = KGCommonUtils.converPath(baseLoc, "Doc_0/Document.xml");
		Document contentXml = getDocument(zipFile, baseLoc);
		Node physicalBoxNode = contentXml
				.selectSingleNode("/ofd:Page/ofd:Area/ofd:PhysicalBox");
		String physicalBox = null;
		// A PhysicalBox on the page itself takes priority; otherwise the document-wide default
		// under CommonData/PageArea is used.
		if (physicalBoxNode != null) {
			physicalBox = physicalBoxNode.getText();
		} else {
			physicalBox = xmlDocument
					.selectSingleNode(
							"/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox")
					.getText();
		}
		// PhysicalBox holds "x y width height" separated by single spaces, so "0 0 210 297" gives
		// {210.0, 297.0}; repeated spaces would produce empty tokens and shift the indexes.
		String[] physicalBoxStr = physicalBox.split(" ");
		float[] size = new float[2];
		size[0] = Float.parseFloat(physicalBoxStr[2]);
		size[1] = Float.parseFloat(physicalBoxStr[3]);
		return size;
	}

	/**
	 * 为缺少命名空间声明的自定义标签元素添加命名空间
	 * @param zipFile
	 */
	public InputStream insertXmlnsNode(ZipFile zipFile,String customTagPath) throws IOException, ZipException{
		
		
		ByteArrayOutputStream out = null;
		ByteArrayInputStream bis = null;
		InputStream in = null;
		try
		{
			FileHeader header = zipFile.getFileHeader(customTagPath);
			in = zipFile.getInputStream(header);
			out = new ByteArrayOutputStream();
			copyStream(in, out);
			String content = new String(out.toByteArray(),"UTF-8");
			
			// The edit is made only when the text contains "xmlns" nowhere at all.
			if(content.indexOf("xmlns")==-1)
			{
				// The prefix is read from the first element after the XML declaration. For "<?xml
				// ...?><ct:Tag>" the prefix is "ct"; with no declaration, indexOf returns -1 and
				// the search starts at 0.
				int index = content.indexOf("?>", 0);
				int indexs = content.indexOf("<", index);
				int indexe = content.indexOf(":", indexs);
			
				String typeID = content.substring(indexs+1,indexe);
				
				int idx = content.indexOf("<"+typeID+":", 0);
				int idxend = content.indexOf(">", idx);
			
				String fp = content.substring(idx, idxend);
				// The first opening tag with that prefix is cut just before its ">" and gets an
				// xmlns declaration for the prefix. For example, <ct:Tag a="1"> becomes <ct:Tag
				// a="1" xmlns:ct="...">.
				fp += " xmlns:"+typeID+"=\"http://www.nits.org.cn/eGovDoc/2013\">";
			
				// Skipping idxend+1 drops the original ">", since fp already ends with one.
				content = content.substring(0, idx) + fp + content.substring(idxend+1);
			}
			bis = new ByteArrayInputStream(content.getBytes("UTF-8"));
		}
		finally
		{
			GarsaLixUtils.close(out);
			GarsaLixUtils.close(in);
		}
		// The returned stream is in memory and not closed here, so the caller owns it.
		return bis;
		
	}
	
	/**
	 * Copies in 4096-byte chunks until end of stream and closes neither stream.
	 */
	private void copyStream(InputStream in, OutputStream os) throws IOException
	{
		byte[] bytes = new byte[4096];
		int len = -1;
		while((len = in.read(bytes)) != -1)
		{
			os.write(bytes,0,len);
		}
	}
	
	
	
	/**
	 * Collects matches for getNodes; getTreeNode resets it at the start of each search.
	 */
	List<Element>semanticTrees=null;
	
	public List<Element> getTreeNode(Document doc,String semanticTree) {
		semanticTrees = new ArrayList<Element>();
		Element root = doc.getRootElement();
		return getNodes(root,semanticTree);
	}

	@SuppressWarnings("unchecked")
	private List<Element> getNodes(Element node,String treeName) {
		List<Element> elements = node.elements();
		for (Element e : elements) {
			// A matching element is collected but not searched further, so same-named elements
			// nested inside a match are skipped. The root itself is never compared.
			if (e.getName().equals(treeName)) {
				semanticTrees.add(e);
			} else {
				getNodes(e,treeName);
			}
		}
		return semanticTrees;
	}
	
	
	@SuppressWarnings("unchecked")
	public String getTextCode(Element textObject)
	{
		// Only direct TextCode children are read; each is trimmed and joined with no separator, so
		// "Hello " and " World" give "HelloWorld".
		List<Element> textCode = textObject.elements("TextCode");
		StringBuilder sb = new StringBuilder();
		for(Element object : textCode)
		{
			String str = object.getTextTrim();
			sb.append(str);
		}
		return sb.toString();
	}

	
	
	
	/**
	 * Null entries are skipped. An IOException ends the loop silently, so entries after the one
	 * that failed are not closed.
	 */
	public static void close(Closeable... closeableList) {
		try {
			for (Closeable closeable : closeableList) {
				if (closeable != null) {
					closeable.close();
				}
			}
		} catch (IOException e) {

		}
	}

	/**
	 * 根据文字生成签章图片
	 * @param text 签章文字
	 * @param sealPicWidth 图片宽度
	 * @param sealPicHeight 图片高度
	 * @param textFont 文字字体
	 * @param color 颜色
	 * @param angle 角度
	 * @param nBorder 边框类型
	 * @param outPath 输出路径
	 * @return byte[]
	 */
	public static byte[] getSealPicData(String text,Float sealPicWidth,Float sealPicHeight,Font textFont,String color,double angle,int nBorder,String outPath){
		
		// Delegates directly to Utils.TextToSignImg with the same arguments.
		return Utils.TextToSignImg( text, sealPicWidth, sealPicHeight, textFont, color, angle, nBorder, outPath);
	}
	
	/**
	 * 获取印章待签名数据
	 * @param sealPropertyName 印章单位名称
	 * @param sealPropertyCer 印章证书
	 * @param sealPicData 印章图片  
	 * @param sealPicType 印章图片类型
	 * @param sealPicWidth 印章图片宽
	 * @param sealPicHeight 印章图片高
	 * @param sealPropertyCreateDate 印章生成日期
	 * @param sealPropertyValidStart 印章开始时间
	 * @param sealPeriod 印章有效期
	 * @return byte[]
	 */
	public static byte[] getToSignDataByBuildSealData(String sealPropertyName,byte[] sealPropertyCer,byte[] sealPicData,String sealPicType,Float sealPicWidth,Float sealPicHeight,String sealPropertyCreateDate,
			String sealPropertyValidStart,long sealPeriod){
		
		
		// The constructor takes the picture type before the picture data, the reverse of this
		// method's parameter order.
		BuildSealData sealData = new BuildSealData(sealPropertyName, sealPropertyCer, sealPicType, sealPicData, sealPicWidth, sealPicHeight, sealPropertyCreateDate, sealPropertyValidStart, sealPeriod);
		return sealData.getToSignData();
	}
	
	
	
	/**
	 * 获取带扩展信息的印章待签名数据
	 * @param sealPropertyName 印章单位名称
	 * @param sealPropertyCer 印章证书
	 * @param sealType 印章类型
	 * @param sealPicData 印章图片  
	 * @param sealPicType 印章图片类型
	 * @param sealPicWidth 印章图片宽
	 * @param sealPicHeight 印章图片高
	 * @param sealPropertyCreateDate 印章生成日期
	 * @param sealPropertyValidStart 印章开始时间
	 * @param sealPeriod 印章有效期
	 * @param esID 印章 标识   签名标识 
	 * @param extnID  扩展ID数组
	 * @param critical  是否关键
	 * @param extnValue 扩展值数组
	 * @return
	 */
	public static byte[] getToSignDataByBuildZWSealData(String sealPropertyName,byte[] sealPropertyCer,int sealType,byte[] sealPicData,String sealPicType,Float sealPicWidth,Float sealPicHeight,String sealPropertyCreateDate,
			String sealPropertyValidStart,long sealPeriod,String esID,String[] extnID,boolean [] critical,String [] extnValue){
		
		// Also swaps the picture type and data order; the three extension arrays are passed
		// through unchanged and are paired by index.
		BuildZWSealData sealData = new BuildZWSealData(sealPropertyName, sealPropertyCer, sealType, sealPicType, sealPicData, sealPicWidth, sealPicHeight, sealPropertyCreateDate, sealPropertyValidStart, sealPeriod, esID, extnID, critical, extnValue);
		return sealData.GetToSignData();
	}

	

	/**
	 * 获取印章图片
	 * @param sealData 印章原文
	 * @return String base64图片值
	 * @throws IOException 
	 */
	public static String  getImageFromSeal(byte[] sealData) throws IOException{
		
		 Seal seal = SealUtil.getSeal(sealData);
		return seal.getSealPicData();
		
	}
	
	/**
	 * 从签名值中获取印章图片
	 * @param signature 签名值
	 * @return String base64图片值
	 * @throws IOException 
	 */
	public static String  getImageFromSignature(byte[] signature) throws IOException{
		
		// The signature must be a SEQUENCE whose first element is itself a SEQUENCE; element 1 of
		// that inner sequence is the seal, encoded again as bytes for SealUtil.
		ASN1Sequence signatureSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(signature);
		
		ASN1Sequence signStamp = (ASN1Sequence) signatureSeq.getObjectAt(0);
		
		byte [] sealData = signStamp.getObjectAt(1).toASN1Primitive().getEncoded();
		Seal seal = SealUtil.getSeal(sealData);
		return seal.getSealPicData();
		
	}
	
	
	
	/**
	 * 国密签名值64字节转ASN1格式
	 * @param signData
	 * @return
	 */
	public static byte[] sigData64bit2Ans1(byte[] signData) throws IOException
	{
		byte[] r = null;
		byte[] s = null;
		if(signData[0]<0)
		{
			r = new byte[33];
			System.arraycopy(signData, 0, r, 1, 32);
		}
		else
		{
			r = new byte[32];
			System.arraycopy(signData, 0, r, 0, 32);
		}
		
		if(signData[32]<0)
		{
			s = new byte[33];
			System.arraycopy(signData, 32, s, 1, 32);
		}
		else
		{
			s = new byte[32];
			System.arraycopy(signData, 32, s, 0, 32);
		}
		
		// ASN1Integer stores the value, so leading zeros in r or s do not change the encoded
		// result.
		ASN1EncodableVector encodable = new ASN1EncodableVector();  
		encodable.add(new ASN1Integer(new BigInteger(r)));  
		encodable.add(new ASN1Integer(new BigInteger(s)));  		
		ASN1Sequence sequence = new DERSequence(encodable); 		
        return sequence.getEncoded();
				
	}
	
	
	/**
	 * ASN1格式签名值转64字节
	 * @param signData
	 * @return
	 */
	public static byte[] sigDataAns1To64bit(byte[] signData) throws IOException
	{
		ASN1Sequence sequence = ASN1Sequence.getInstance(signData);
		ASN1Integer asn1Int0 = (ASN1Integer) sequence.getObjectAt(0);
		ASN1Integer asn1Int1 = (ASN1Integer) sequence.getObjectAt(1);
		
		byte[] sig1 = asn1Int0.getValue().toByteArray();
		byte[] sig2 = asn1Int1.getValue().toByteArray();
		
		byte[] buff = new byte[64];
		
		// toByteArray drops leading zero bytes, so a short r is right-aligned into bytes 0–31; a
		// 31-byte r is copied starting at offset 1.
		if(sig1.length<32)
		{
			int dest = 32 - sig1.length;
			System.arraycopy(sig1, 0, buff, dest, sig1.length);
		}
		else
		{
			// A 33-byte r carries a leading sign byte, so only its last 32 bytes are kept.
			int srcPos = (sig1.length == 32 ? 0 : sig1.length - 32);
			System.arraycopy(sig1, srcPos, buff, 0, 32);
		}
		
		
		if(sig2.length<32)
		{
			// s is right-aligned in the same way into bytes 32–63; a 30-byte s starts at offset
			// 34.
			int dest = 64 - sig2.length;
			System.arraycopy(sig2, 0, buff, dest, sig2.length);
		}
		else
		{
			int srcPos = (sig2.length == 32 ? 0 : sig2.length - 32);
			System.arraycopy(sig2, srcPos, buff, 32, 32);
		}
		return buff;
	}
	
	
}
