/*
 * Builds and updates the XML parts an OFD package needs when a seal is added: the Signatures
 * reference in OFD.xml, the Signatures.xml index, and a per-seal Signature.xml holding digests of
 * the package files. getSignDirPath picks the folder for the next seal from MaxSignId or from the
 * last BaseLoc, and addSignatureNode appends the matching index entry and advances MaxSignId.
 * createSignatureXml records the signing time in the signatureDateTime field, which
 * getSignatureDateTime returns afterwards. Documents are edited in place and returned, and none of
 * these methods writes into the zip.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.commons.KGDateUtils;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.signinter.SignatureInter;
import com.garsalix.ofd.signinter.SignatureInterByKey;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * 
 * @Description 处理ofd文档对签章相关的xml对象的创建与修改
 */

public class HandleDocument {
	/**
	 * Set by createSignatureXml to the formatted time plus "Z"; it is null until that method has
	 * run.
	 */
	private String signatureDateTime;//签名时间
	/**
	 * Returns the folder for the next seal. When there is no Signatures element, or its
	 * Signatures.xml cannot be read, the result is Doc_0/Signs/Sign_0. In the unreadable case the
	 * Signatures element is also removed from ofdDocument, which only takes effect if the caller
	 * writes that document back.
	 */
	public String getSignDirPath(ZipFile zipFile,Document ofdDocument) throws ZipException,DocumentException{
		//获取"<ofd:Signatures>"标签
		Element signaturesElement = getElement(ofdDocument, "/ofd:OFD/ofd:DocBody/ofd:Signatures");
		String signDirPath = null;
		int currSignId = 0;
		if(signaturesElement == null){//第一次签章，在doc_0下创建signs文件夹
			signDirPath = "Doc_0/Signs/Sign_0";
		}else{
			//获取Signatures的路径
			String signaturesPath = signaturesElement.getTextTrim();//Doc_0/Signs/Signatures.xml
			signaturesPath = KGCommonUtils.converPath(signaturesPath, "");
			Document signaturesDocument = GarsaLixUtils.getDocument(zipFile, signaturesPath);
			if(signaturesDocument==null){
				signaturesElement.getParent().remove(signaturesElement);//删除当前章
				signDirPath = "Doc_0/Signs/Sign_0";
			}else{
				Element maxSignIdElement = this.getElement(signaturesDocument, "/ofd:Signatures/ofd:MaxSignId");
				String lastSignId = null;
				if(maxSignIdElement != null){//MaxSignId存在，取其值
					String maxid = maxSignIdElement.getText();
					// MaxSignId holds the next free number, so for example MaxSignId 2 gives
					// lastSignId 1 and then the folder Sign_2.
					lastSignId = String.valueOf(Integer.parseInt(maxid)-1);
				}else{//MaxSignId不存在，去Signatures.xml中最后一个BaseLoc，"../../Sign_3/Signature.xml" 截取3
					// With no Signature entries, get(size()-1) throws.
					List<Element> signaturesList = signaturesDocument.selectNodes("/ofd:Signatures/ofd:Signature");
					Element signatureElement = signaturesList.get(signaturesList.size()-1);
					String baseLocValue = signatureElement.attributeValue("BaseLoc");
					// Reads the number between the folder's "_" and the last "/".
					lastSignId = baseLocValue.substring(baseLocValue.lastIndexOf("_", baseLocValue.lastIndexOf("/"))+1, baseLocValue.lastIndexOf("/"));
				}
				// For example, BaseLoc ../../Sign_3/Signature.xml gives lastSignId 3 and the
				// folder Doc_0/Signs/Sign_4.
				currSignId = Integer.parseInt(lastSignId)+1;
				signDirPath = "Doc_0/Signs/Sign_"+currSignId;//获取下一个的印章的路径
			}
		}
		
		return signDirPath;
	}
	
	/** 
	 * 添加或修改OFD.xml中的修改日期
	 */
	public void addOrModifyModDateOfOfdXml(Document ofdDocument){
		// The date carries only the day, in the JVM default time zone. A missing ModDate is
		// appended as the last child of DocInfo, which must exist.
		Element modDate = getElement(ofdDocument, "/ofd:OFD/ofd:DocBody/ofd:DocInfo/ofd:ModDate");
	 	Date date = new Date();
	 	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = sdf.format(date);

		if (modDate == null) {
			Element docInfo = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:DocInfo");
			modDate = docInfo.addElement("ofd:ModDate");
		}
		modDate.setText(dateString);
	}
	 
	/**
	 * 创建签章节点
	 * @param ofdDocument
	 * @return Document
	 * @throws ZipException 
	 */
	public Document createSignaturesNodeOfOfdXml(Document ofdDocument) throws ZipException{
		// Appends a new Signatures element without checking for an existing one, so calling it on
		// a document that already has one yields two.
		Element docBody = (Element)ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody");
		Element signaturesElement = docBody.addElement("ofd:Signatures");
		signaturesElement.addText("/Doc_0/Signs/Signatures.xml");//添加路径"/Doc_0/Signs/Signatures.xml"
		return ofdDocument;
	}
	 
	/**
	 * 创建Signatures.xml文档
	 * @return Document
	 * @throws ZipException 
	 */
	public Document createSignaturesXml() throws ZipException{
		// The new index starts with MaxSignId 1 and no Signature entries.
		Document signaturesDocument = DocumentHelper.createDocument(); 
		signaturesDocument.setXMLEncoding("UTF-8");
		Element sigRoot = signaturesDocument.addElement("ofd:Signatures");
		sigRoot.addNamespace("ofd", "http://www.ofdspec.org/2016");
		Element maxSignIdEle = sigRoot.addElement("ofd:MaxSignId");
		maxSignIdEle.addText("1");
		return signaturesDocument;
	}
	 
	/**
	 * 将新增加的Signature节点添加到signatures.xml文档
	 * @param signaturesDocument
	 * @return Document
	 */
	public Document addSignatureNode(Document signaturesDocument,String signaturesPath,String maxSignId){
		// maxSignId is the current MaxSignId, or the last folder number when there is none. With
		// "1" the entry gets ID 2 and BaseLoc Sign_1/Signature.xml, and MaxSignId becomes 2.
		Element signaturesNode = this.getElement(signaturesDocument, "/ofd:Signatures");
		Element maxIdNode = this.getElement(signaturesDocument, "/ofd:Signatures/ofd:MaxSignId");
		// MaxSignId is inserted as the first child so it precedes every Signature entry; dom4j's
		// elements() list writes through to the parent element.
		if(maxIdNode == null){//MaxSignId不存在，添加在Signature之前
			maxIdNode = DocumentHelper.createElement(QName.get("MaxSignId", signaturesNode.getNamespace()));
			signaturesNode.elements().add(0, maxIdNode);
		}
		
		Element signature = signaturesNode.addElement("ofd:Signature");
		int nextSignID = Integer.parseInt(maxSignId)+1;
		signature.addAttribute("ID", String.valueOf(nextSignID));
		signature.addAttribute("Type", "Seal");//电子印章还是手写签名方式
		// The folder number is maxSignId reparsed as an int, so "01" becomes 1. BaseLoc is
		// relative to Signatures.xml, which is why the Signs/ prefix is used only when that file
		// is not inside Signs.
		String baseLoc = "Signs/Sign_"+Integer.parseInt(maxSignId)+"/Signature.xml";//Signs/Sign_0/Signature.xml
		if(signaturesPath.indexOf("Signs")!=-1){//Signatures.xml位于Signs目录下
			baseLoc = "Sign_"+Integer.parseInt(maxSignId)+"/Signature.xml";//Sign_0/Signature.xml
		}
		signature.addAttribute("BaseLoc", baseLoc);
		// MaxSignId ends up equal to the new entry's ID.
		maxIdNode.setText(String.valueOf(nextSignID));
		return signaturesDocument;
	}
	 
	 /**
	  * 创建Signature.xml文档
	  * @return Document
	 * @throws IOException 
	 * @throws DocumentException 
	 * @throws ZipException 
	  */
	public Document createSignatureXml(ZipFile zipFile,SignatureInter inter, boolean isLockSign, boolean multiUserSign, boolean sealEslRequired,boolean isGMTTime,
			 String signDirPath,Map<Integer, Element> pages,List<Object> hasFind,float width,float height) throws ZipException, IOException, DocumentException{
		Document signatureDocument = DocumentHelper.createDocument();
		signatureDocument.setXMLEncoding("UTF-8");
		Element signatureEle = signatureDocument.addElement("ofd:Signature");
		signatureEle.addNamespace("ofd", "http://www.ofdspec.org/2016");
		Element signedInfo = signatureEle.addElement("ofd:SignedInfo");
		
		Element provider = signedInfo.addElement("ofd:Provider");
		provider.addAttribute("ProviderName", inter.getProviderName());
		provider.addAttribute("Company", inter.getCompany());
		provider.addAttribute("Version", inter.getVersion());
		Element signMethod = signedInfo.addElement("ofd:SignatureMethod");
		signMethod.addText(inter.getSignMethod());
				
		//签名时间，isGMTTime时使用GMT+0时区
		SimpleDateFormat simpleDateFormat;
		// Both branches append "Z" below, but only the GMT branch formats the time in GMT+0.
		String time = null;
		Date date = new Date();
		if(isGMTTime){
			simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			time = simpleDateFormat.format(date);
		}else{
			time = KGDateUtils.format(date, "yyyyMMddHHmmss");
		}
		signatureDateTime = time+"Z";
		Element signDateTime = signedInfo.addElement("ofd:SignatureDateTime");
		signDateTime.addText(signatureDateTime);
				
		// Adds one Reference per file entry in the zip, each holding the Base64 of
		// inter.getDigestData over that entry's stream. Directory entries, whose names end in "/",
		// are skipped.
		Element references = signedInfo.addElement("ofd:References").addAttribute("CheckMethod", inter.getDigestMethod());
		KGBase64 base64 = new KGBase64();
		List<FileHeader> headers = zipFile.getFileHeaders();
		for(FileHeader fileHeader : headers){
			String fileName = fileHeader.getFileName();
			if(!fileName.endsWith("/")){
				// Without isLockSign, any path containing Signatures.xml or OFD.xml is left out,
				// so later edits to those files do not change what this list covers.
				if (isLockSign
						|| (!fileName.contains("Signatures.xml") && !fileName.contains("OFD.xml"))) {//不锁定签章文档，则不用管签名文件和ofd.xml
					// SignedValue.dat files are left out only when multiUserSign is set and inter
					// is a SignatureInterByKey; otherwise they are digested like any other file.
					if (!multiUserSign || !(inter instanceof SignatureInterByKey) || !fileName.contains("SignedValue.dat")) {//多人签章版本不包含SignedValue.dat文件
						ZipInputStream zis = zipFile.getInputStream(fileHeader);
						Element reference = references.addElement("ofd:Reference").addAttribute("FileRef", "/"+fileName);
						Element checkValue = reference.addElement("ofd:CheckValue");
						checkValue.addText(base64.encode(inter.getDigestData(zis)));
					}
				}
				
			}
		}
		
		 if (pages == null) {//获取每页的节点
			 pages = GarsaLixUtils.converPage(zipFile);
		 }
		 
		 // Each hasFind item is a float array of page index, x, y and an optional fourth value.
		 // The page index selects the page element whose ID becomes PageRef.
		 for(int i=0;i<hasFind.size();i++){
			 float[] arr = (float[]) hasFind.get(i);
			 int page = (int) arr[0];
			 String pageRef = pages.get(page).attributeValue("ID");
			 Element stampAnnot = signedInfo.addElement("ofd:StampAnnot");
			 stampAnnot.addAttribute("PageRef", pageRef);
			 // This is string concatenation, not addition: "Sign_0" gives ID "01" and "Sign_10"
			 // gives "101".
			 stampAnnot.addAttribute("ID", signDirPath.substring(signDirPath.lastIndexOf("_")+1)+1);//signdirpath为Doc_0/Signs/Sign_0，取“_”后的“0”
			 // A Clip is added only when a fourth value exceeds x by more than 0.01. For example,
			 // {0, 10, 20, 40} gives Boundary "10.0 20.0 w h" and Clip "30.0 0 30.0 h", where w
			 // and h are the width and height arguments.
			 if(arr.length==3 || arr[3]-arr[1]<=0.01){
				 stampAnnot.addAttribute("Boundary", arr[1]+" "+arr[2]+" "+width+" "+height);
			 }else{
				 stampAnnot.addAttribute("Boundary", arr[1]+" "+arr[2]+" "+width+" "+height);//盖章区域
				 stampAnnot.addAttribute("Clip", (arr[3]-arr[1])+" "+0+" "+(arr[3]-arr[1])+" "+height);//屏蔽区域
			 }
		 }
		
		// The Seal element pointing at Seal.esl is written only when sealEslRequired is set, while
		// SignedValue is always written.
		if(sealEslRequired){
			Element seal = signedInfo.addElement("ofd:Seal");
			Element baseLoc = seal.addElement("ofd:BaseLoc");
			baseLoc.addText("/"+signDirPath+"/Seal.esl");//路径为/Doc_0/Signs/Sign_0/Seal.esl
		}
		
		Element signedValue = signatureEle.addElement("ofd:SignedValue");
		signedValue.addText("/"+signDirPath+"/SignedValue.dat");//路径为/Doc_0/Signs/Sign_0/SignedValue.dat
		return signatureDocument;
	}
	
	/**
	 * 获取页面宽度
	 * @param zipFile
	 * @param pages
	 * @param i
	 * @return
	 * @throws ZipException
	 * @throws DocumentException
	 */
	float getPageWidth(ZipFile zipFile, Map<Integer, Element> pages, int i) throws ZipException, DocumentException {
		// The page BaseLoc is resolved against Doc_0/. A page without its own PhysicalBox falls
		// back to the document-wide PageArea in Doc_0/Document.xml.
		String baseLoc = pages.get(i).attributeValue("BaseLoc");
		baseLoc = KGCommonUtils.converPath(baseLoc, "Doc_0/");
		Document contentDoc = GarsaLixUtils.getDocument(zipFile, baseLoc);
		Element physicalBox = (Element) contentDoc.selectSingleNode("/ofd:Page/ofd:Area/ofd:PhysicalBox");
		if (physicalBox == null) {
			Document documentDoc =  GarsaLixUtils.getDocument(zipFile, "Doc_0/Document.xml");
			physicalBox = (Element) documentDoc.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox");
		}
		// PhysicalBox holds "x y width height", so index 2 is the width; for example, "0 0 210
		// 297" gives 210.
		String pageSize = physicalBox.getTextTrim();
		String[] s = pageSize.split(" ");
		return Float.parseFloat(s[2]);
	}
	
	/**
	 * Returns null when no node matches, which the callers above test for.
	 */
	public Element getElement(Document document, String nodePath) {
		return (Element)document.selectSingleNode(nodePath);
	}
	
	public String getSignatureDateTime(){
		return this.signatureDateTime;
	}
}
