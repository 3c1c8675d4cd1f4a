/*
 * Provides dom4j helpers for OFD XML: one builds a new UTF-8 document whose root declares the ofd
 * namespace, one reads a font table into an ID-to-name map, and one resolves a resource path named
 * in Doc_0/Document.xml.
 */
package com.garsalix.ofd.utils;

import com.garsalix.commons.KGCommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class DocumentUtil {

	/**
	 * 创建document
	 * @param rootElementName
	 * @return
	 */
	public static Document createDocument(String rootElementName) {
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		Element rootElement = document.addElement(rootElementName);
		rootElement.addNamespace("ofd", "http://www.ofdspec.org/2016");
		return document;
	}

	/**
	 * 获取字体映射
	 * @param fontsNode
	 * @return
	 */
	public static Map<String,String> getFontMap(Node fontsNode){
		Map<String,String> map = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		List<Element> fontElements = fontsNode.selectNodes("ofd:Font");
		for (Element fontElement : fontElements) {
			String id = fontElement.attributeValue("ID");
			String fontName = fontElement.attributeValue("FontName");
			// A duplicate ID keeps the last font name, and a missing ID attribute is stored under
			// a null key.
			map.put(id, fontName);
		}
		return map;
	}

	/**
	 * The zip path of the file that Doc_0/Document.xml names at /ofd:Document/ofd:path.
	 */
	public static String resLoc(Document documentXmlDocument, String path) {
		// The element /ofd:Document/ofd:<path> must exist; otherwise selectSingleNode returns null
		// and getText throws.
		return KGCommonUtils.converPath(documentXmlDocument.selectSingleNode("/ofd:Document/ofd:" + path).getText(), "Doc_0/Document.xml");
	}

	
}
