/*
 * Removes seals from an OFD package held in a zip4j ZipFile: either just the last seal entry, or
 * every signature file together with the Signatures reference. execute reads OFD.xml through
 * GarsaLixUtils and finds the Signatures element in DocBody. It then deletes zip entries and edits
 * the XML documents, writing each edited document back into the same zip. deleteFileHeader removes
 * an entry by name and does nothing when that name is not in the zip.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * 删除ofd文档的签章、签名
 */
public class DeleteSignature extends KGExecute{
	/**
	 * Chooses the branch in execute: true removes one seal entry, while false (the default)
	 * removes all signature files and the Signatures reference.
	 */
	private boolean deleteLastOneSeal; //是否清除最后一个签章

	public DeleteSignature(){}
	/**
	 * DeleteSignature
	 * @param deleteLastOneSeal 是否清除最后一个签章
	 */
	public void setDeleteLastOneSeal(boolean deleteLastOneSeal) {
		this.deleteLastOneSeal = deleteLastOneSeal;
	}
	
	@Override
	protected void execute(int[] pagens, ZipFile zipFile)
			throws DocumentException, ZipException {
		GarsaLixUtils ofdUtils = new GarsaLixUtils();
		//读取OFD.xml
		Document ofdDocument = ofdUtils.getDocument(zipFile, "OFD.xml");
		//获取"<ofd:Signatures>"标签
		Element signaturesElement = (Element)ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:Signatures");
		//获取Signatures的路径
		String signaturesPath = signaturesElement == null ? null : KGCommonUtils.converPath(signaturesElement.getTextTrim(), "");
		//是否清除最后一个签章
		if(deleteLastOneSeal){
			//文档中没有签章
			if(signaturesElement == null){
				return;
			}
			//读取Signatures.xml
			Document signaturesDocument = ofdUtils.getDocument(zipFile, signaturesPath);
			//获取所有的Signature
			List<Element> signatures = signaturesDocument.selectNodes("/ofd:Signatures/ofd:Signature");
			// The loop only looks for an entry whose Type is present and is not "Sign". Once one
			// is found, the last entry of the list is the one removed and the loop stops, so a
			// list whose entries are all Sign or untyped is left unchanged.
			for(Element signatureNode : signatures){
				if(signatureNode.attributeValue("Type")!=null){
					if(!"Sign".equals(signatureNode.attributeValue("Type"))){
						//取最后一个signature标签
						String path = "Doc_0/";
						// BaseLoc is passed to converPath with Doc_0/Signs/ as the base when the
						// Signatures.xml path contains Signs, and with Doc_0/ otherwise. The part
						// after the last slash is then cut off, leaving the folder whose three
						// files are deleted.
						if(signaturesPath.indexOf("Signs")!=-1){
							path = "Doc_0/Signs/";
						}
						Element signatureElement = signatures.get(signatures.size()-1);
						String baseLoc = KGCommonUtils.converPath(signatureElement.attributeValue("BaseLoc"), path);
						baseLoc = baseLoc.substring(0, baseLoc.lastIndexOf("/"));
						this.deleteFileHeader(zipFile, baseLoc+"/Seal.esl");//删除文件header，esl文件
						this.deleteFileHeader(zipFile, baseLoc+"/Signature.xml");//删除文件header，signature.xml文件
						this.deleteFileHeader(zipFile, baseLoc+"/SignedValue.dat");//删除文件header，signedvalue文件
						if(signatures.size() == 1){//若只有一个章，则删除signatures.xml和当前章
							this.deleteFileHeader(zipFile, signaturesPath);//删除文件header,signatures.xml文件
							// With the only entry gone, the Signatures element is also dropped
							// from OFD.xml, so the document no longer refers to the deleted
							// Signatures.xml.
							signaturesElement.getParent().remove(signaturesElement);//删除当前章
							ofdUtils.writeToZip(zipFile, "OFD.xml", ofdDocument);//将文档写入压缩包
						}else{
							signatureElement.getParent().remove(signatureElement);//删除当前章
							ofdUtils.writeToZip(zipFile, signaturesPath, signaturesDocument);//将文档写入压缩包
						}
						
						break;
					}
				}
			}
		}else{
			//清除所有印章
			if(signaturesElement!=null){
				//OFD.xml文档中删除</ofd:Signatures>签章标签
				signaturesElement.getParent().remove(signaturesElement);
			}
			// OFD.xml is rewritten even when it had no Signatures element.
			ofdUtils.writeToZip(zipFile, "OFD.xml", ofdDocument);//将文档写入压缩包
			
			//删除Signs目录下的所有文件
			List<FileHeader> headers = zipFile.getFileHeaders();
			String fileName = null;
			for(int i = 0;i<headers.size();i++){
				fileName = headers.get(i).getFileName();
				// Files are matched by name suffix anywhere in the package, not only under a Signs
				// folder.
				if(fileName.endsWith("Signatures.xml") || fileName.endsWith("Seal.esl") || fileName.endsWith("Signature.xml") || fileName.endsWith("SignedValue.dat")){
					//删除文件Header
					deleteFileHeader(zipFile, fileName);
					// The index steps back so that, if the removed entry drops out of the header
					// list, the entry that moved into position i is not skipped.
					i--;
				}
			}
		}
	} 
	
	/**
	 * 删除文件Header
	 * @param zipFile
	 * @param fileName void
	 * @throws ZipException 
	 */
	private void deleteFileHeader(ZipFile zipFile, String fileName) throws ZipException{
		FileHeader header =zipFile.getFileHeader(fileName);
		if(header!=null){
			zipFile.removeFile(header);
		}
	}
}
