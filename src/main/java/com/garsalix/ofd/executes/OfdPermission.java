/*
 * Writes document permission settings into an OFD package held in a zip. execute checks the start
 * and end dates, loads Doc_0/Document.xml, makes sure the public resource file has a font entry
 * for fontName, and then creates or updates child elements of the Permissions element. Each of the
 * eight permission fields is a two-element array holding an element name and a Boolean.
 * getPermission keeps the pairs set to false, plus Print, and addPermission turns each kept pair
 * into XML. The maxID field carries MaxUnitID from execute into addPublicRes, which may raise it
 * for a new font, and execute writes it back afterwards; callers use the setters before calling
 * execute.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.utils.DocumentUtil;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 添加OFD文档权限
 */
public class OfdPermission extends KGExecute {

    /**
     * Each permission is a pair of element name and Boolean. getPermission drops any pair whose
     * value is true, so the default true means the element is not written. Setters change only
     * index 1, and getters return the same array the field holds.
     */
    private Object[] edit = { "Edit", Boolean.valueOf(true) };                                                  //编辑权限
    private Object[] annot = { "Annot", Boolean.valueOf(true) };                                                //注释权限，默认为允许
    private Object[] export = { "Export", Boolean.valueOf(true) };                                              //导出权限
    private Object[] signature = { "Signature", Boolean.valueOf(true) };                                        //签章权限
    private Object[] watermark = { "Watermark", Boolean.valueOf(true) };                                        //水印权限
    private Object[] printScreen = { "PrintScreen", Boolean.valueOf(true) };                                    //屏幕打印权限
    /**
     * Print is the exception to that rule: it is written whatever its value, with Printable set to
     * "true" or "false".
     */
    private Object[] printable = { "Print", Boolean.valueOf(true) };                                            //打印权限
    /**
     * A value of -1 is written as Copies="-1" whenever the Print element is written and no count
     * was set.
     */
    private int copies = -1;     //允许的打印份数
    /**
     * ValidPeriod starts true and is therefore left out. Setting either date, or calling
     * setValidPeriod(false), makes it written with StartDate and EndDate.
     */
    private Object[] validPeriod = { "ValidPeriod", Boolean.valueOf(true) };                                    //文档使用有效期
    /**
     * Both dates must have the form YYYY-MM-DD or YYYY/MM/DD; checkdate enforces this at the start
     * of execute, and the defaults pass.
     */
    private String startDate = "2000-01-01";  //起始日期
    private String endDate = "2099-12-31";    //结束日期
    private String fontName = "宋体";           //字体名称，默认为宋体
    /**
     * Set from MaxUnitID in execute, incremented in addPublicRes when a new Font takes an ID, then
     * written back as the new MaxUnitID.
     */
    private int maxID;          //公共资源最大ID值
    /**
     * Holds the key of the matching existing font, or the ID given to the newly created one.
     */
    private String fontID;      //字体ID值

    public Object[] getEdit() {
        return this.edit;
    }

    /**
     * 设置编辑权限
     */
    public void setEdit(boolean edit) {
        this.edit[1] = edit;
    }

    public Object[] getAnnot() {
        return this.annot;
    }

    /**
     * 设置注释权限
     */
    public void setAnnot(boolean annot) {
        this.annot[1] = annot;
    }

    public Object[] getExport() {
        return this.export;
    }

    /**
     * 设置导出权限
     */
    public void setExport(boolean export) {
        this.export[1] = export;
    }

    public Object[] getSignature() {
        return this.signature;
    }

    /**
     * 设置签章权限
     */
    public void setSignature(boolean signature) {
        this.signature[1] = signature;
    }

    public Object[] getWatermark() {
        return this.watermark;
    }

    /**
     * 设置水印权限
     */
    public void setWatermark(boolean watermark) {
        this.watermark[1] = watermark;
    }

    public Object[] getPrintScreen() {
        return this.printScreen;
    }

    /**
     * 设置屏幕打印权限
     */
    public void setPrintScreen(boolean printScreen) {
        this.printScreen[1] = printScreen;
    }

    public Object[] getPrintable() {
        return this.printable;
    }

    /**
     * 设置打印权限
     */
    public void setPrintable(boolean printable) {
        this.printable[1] = printable;
    }

    public int getCopics() {
        return this.copies;
    }

    /**
     * 设置允许的打印份数
     */
    public void setCopics(int copies) {
        // Setting a copy count also switches printing on, so the Print element is written with
        // Printable="true" and this count.
        this.printable[1] = true;
        this.copies = copies;
    }

    public String getStartDate() {
        return this.startDate;
    }

    /**
     * 设置文档使用有效期起始时间
     */
    public void setStartDate(String startDate) {
        // Setting a date switches ValidPeriod to false, which keeps it in getPermission's list so
        // that the dates get written.
        this.validPeriod[1] = Boolean.valueOf(false);
        this.startDate = startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    /**
     * 设置文档使用有效期结束时间
     */
    public void setEndDate(String endDate) {
        this.validPeriod[1] = Boolean.valueOf(false);
        this.endDate = endDate;
    }

    public Object[] getValidPeriod() {
        return this.validPeriod;
    }

    /**
     * 设置文档使用有效期权限
     */
    public void setValidPeriod(boolean validPeriod) {
        this.validPeriod[1] = validPeriod;
    }

    /**
     * 对OFD文档添加权限
     */
    @Override
    protected void execute(int[] pagens, ZipFile zipFile)
            throws DocumentException, IOException, ZipException, RuntimeException {

        // Validation runs first, so a bad or reversed date throws before anything in the zip is
        // read or written.
        checkdate();

        /*
         * 获取Document.xml根节点下的Permissions节点，如果为空则创建，如果不为空则直接修改
         */
        Document documentXmlDocument = getDocumentXml(zipFile);
        //获取MaxUnitID值
        Element maxUnitIDElement = (Element)documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:MaxUnitID");
        // A missing MaxUnitID element makes this throw NullPointerException, and non-numeric text
        // throws NumberFormatException.
        maxID = Integer.parseInt(maxUnitIDElement.getText());

        /*
         * 获取Document.xml中的PublicRes指向，如果为空，则创建，并指向PublicRes.xml文件，如果不为空，则继续寻找字体
         */
        Document publicResDocument = addPublicRes(zipFile, documentXmlDocument);

        /*
         * 添加Permissions节点
         */
        ArrayList<Object[]> list = getPermission();
        // addPermissionNode must run before addPermission, because addPermission selects the
        // Permissions element and adds children to it.
        if (list.size() != 0) {
            // MaxUnitID is set only after this step, so the value written includes any ID that
            // addPublicRes took for a font.
            addPermissionNode(zipFile, documentXmlDocument);
            addPermission(zipFile, documentXmlDocument, list);
        }

        //更新MaxUnitID
        maxUnitIDElement.setText(maxID + "");

        //更新写回Document.xml
        GarsaLixUtils.writeToZip(zipFile, "Doc_0/Document.xml", documentXmlDocument);

        /*
         * 写回PublicRes.xml
         */
        GarsaLixUtils.writeToZip(zipFile, DocumentUtil.resLoc(documentXmlDocument, "CommonData/ofd:PublicRes"), publicResDocument);
    }

    /**
     * Every read and write of the document XML in this class uses this single fixed path.
     */
    private Document getDocumentXml(ZipFile zipFile) throws ZipException, DocumentException {
        return GarsaLixUtils.getDocument(zipFile, "Doc_0/Document.xml");
    }

    /**
     * 添加或更新PublicRes.xml文件
     */
    @SuppressWarnings("unchecked")
    private Document addPublicRes(ZipFile zipFile, Document documentXmlDocument) throws ZipException, DocumentException {

        // The PublicRes element's text is the location of the public resource file. When the
        // element is absent, a new file named PublicRes.xml is built.
        Node publicResNode = documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PublicRes");
        Element fontElement = null;                 //Font元素
        Document publicResDocument = null;          //publicRes.xml的Document

        if (publicResNode == null) {
            /*
             * 创建PublicRes节点，写回Document.xml
             */
            Element commonDataElement = (Element)documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData");
            Element publicRes = commonDataElement.addElement("ofd:PublicRes");
            // The new file exists only in memory here. execute writes it later to the location
            // read back from this element.
            publicRes.addText("PublicRes.xml");

            /*
             * 创建publicRes Document
             */
            publicResDocument = DocumentUtil.createDocument("ofd:Res");
            Element resElement = publicResDocument.getRootElement();
            resElement.addAttribute("BaseLoc", "Res");

            /*
             * 创建字体
             */
            Element fontsElement = resElement.addElement("ofd:Fonts");
            fontElement = fontsElement.addElement("ofd:Font");
        } else {
            /*
             * 获取publicRes文件
             */
            String publicResLoc = publicResNode.getText();
            // The stored location is passed to converPath together with Document.xml's path before
            // it is opened in the zip.
            publicResLoc = KGCommonUtils.converPath(publicResLoc, "Doc_0/Document.xml");
            publicResDocument = GarsaLixUtils.getDocument(zipFile, publicResLoc);

            /*
             * 寻找字体
             */
            Element resElement = publicResDocument.getRootElement();
            Element fontsElement = (Element)resElement.selectSingleNode("ofd:Fonts");
            if (fontsElement != null) {
                //Fonts节点存在
                Map<String, String> fontMap = DocumentUtil.getFontMap(fontsElement);
                Set<Map.Entry<String, String>> entries = fontMap.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    if (fontName.equals(entry.getValue())) {
                        fontID = entry.getKey();
                        break;
                    }
                }

                //没有寻找到该字体
                if (fontID == null) {
                    // No font with that name was found, so a new Font element is added and
                    // receives its ID below.
                    fontElement = fontsElement.addElement("ofd:Font");
                }
            } else {
                //Fonts不存在，需要创建
                fontsElement = resElement.addElement("ofd:Fonts");
                fontElement = fontsElement.addElement("ofd:Font");
            }
        }
        // fontElement is non-null only when a new Font element was created. MaxUnitID is the largest
        // ID in use, so that element takes the next one: with maxID 57 the font ID is "58" and
        // MaxUnitID is written as 58.
        if (fontElement != null) {
            //分配新的字体ID
            fontID = ((++maxID) + "");
            fontElement.addAttribute("ID", fontID);
            fontElement.addAttribute("FontName", fontName);
        }

        return publicResDocument;
    }

    /**
     * 获得权限
     */
    public ArrayList<Object[]> getPermission() {
        // All eight pairs are added in a fixed order. addPermission handles them in that order,
        // and new elements are appended under Permissions in the same order.
        ArrayList<Object[]> list = new ArrayList<Object[]>();
        //------------------------ 权限都存进list内 ------------------------
        list.add(edit);
        list.add(annot);
        list.add(export);
        list.add(signature);
        list.add(watermark);
        list.add(printScreen);
        list.add(printable);
        list.add(validPeriod);

        //------------------------ 移除值为true的权限（打印权限除外） ------------------------
        Iterator<Object[]> iter = list.iterator();
        while(iter.hasNext()){
            Object[] item = iter.next();
            // Print is kept whatever its value, so Printable and Copies are always written; every
            // other pair is kept only when false. With the defaults, only Print remains.
            if(item[0].equals("Print")){
                continue;
            }else if((Boolean)item[1]){
                iter.remove();
            }
        }
        return list;
    }

    /**
     * 若Permissions节点没有，创建
     */
    public void addPermissionNode(ZipFile zipFile, Document documentXmlDocument) throws ZipException, DocumentException {
        // Adds an empty Permissions element under the root when none exists and writes
        // Document.xml to the zip at once. An existing element is left as it is.
        Node permissionNode = documentXmlDocument.selectSingleNode("/ofd:Document/ofd:Permissions");
        if (permissionNode == null) {
            Element documentElement = (Element)documentXmlDocument.selectSingleNode("/ofd:Document");
            documentElement.addElement("ofd:Permissions");
            GarsaLixUtils.writeToZip(zipFile, "Doc_0/Document.xml", documentXmlDocument);
        }
    }

    /**
     * 对数据中的每个模块进行分析，如存在则修改，如没有，则创建
     */
    @SuppressWarnings("unchecked")
    public void addPermission(ZipFile zipFile, Document documentXmlDocument, ArrayList<Object[]> list) throws ZipException {
        Element permissionsElement = (Element)documentXmlDocument.selectSingleNode("/ofd:Document/ofd:Permissions");

        for(int i=0;i<list.size();i++){
            Object[] obj = list.get(i);
            // The XPath is built from the pair's name; for Edit it is
            // /ofd:Document/ofd:Permissions/ofd:Edit. Only the first match is used.
            Node childNode = documentXmlDocument.selectSingleNode("/ofd:Document/ofd:Permissions/ofd:" + obj[0]);

            if(childNode==null){
                //没有节点，创建之
                if(obj[0].equals("Print")){
                    Element objElement = permissionsElement.addElement("ofd:" + obj[0]);
                    // Printable gets the Boolean as text, and Copies gets -1 when no count was
                    // set.
                    objElement.addAttribute("Printable",obj[1].toString());
                    objElement.addAttribute("Copies", String.valueOf(getCopics()));
                }else if(obj[0].equals("ValidPeriod")){
                    Element objElement = permissionsElement.addElement("ofd:" + obj[0]);
                    // Each date attribute is added only when its string is non-null; with the
                    // defaults, both are added.
                    if(getStartDate()!=null && getStartDate()!=""){
                        objElement.addAttribute("StartDate",getStartDate());
                    }
                    if(getEndDate()!=null && getEndDate()!=""){
                        objElement.addAttribute("EndDate",getEndDate());
                    }
                }else{
                    Element objElement = permissionsElement.addElement("ofd:" + obj[0]);
                    // Plain permissions carry their value as element text. Only false pairs get
                    // this far, so the text is "false".
                    objElement.setText(obj[1].toString());
                }
            }else{
                //有节点，修改之
                Element childElement = (Element)documentXmlDocument.selectSingleNode("/ofd:Document/ofd:Permissions/ofd:" + obj[0]);

                if(obj[0].equals("Print")){
                    // Copies is overwritten with the current count, or added when it is missing.
                    Attribute copiesAttr = childElement.attribute("Copies");
                    Attribute printableAttr = childElement.attribute("Printable");
                    if(copiesAttr == null){
                        childElement.addAttribute("Copies", String.valueOf(getCopics()));
                    }else{
                        copiesAttr.setValue(String.valueOf(getCopics()));
                    }
                    // An existing Print element must already carry a Printable attribute. Only
                    // Copies is added when it is missing.
                    printableAttr.setValue(getPrintable()[1].toString());
                }else if(obj[0].equals("ValidPeriod")){
                    // Both dates are overwritten or added, so the element ends up with the current
                    // StartDate and EndDate.
                    Attribute startdateAttr = childElement.attribute("StartDate");
                    Attribute enddateAttr = childElement.attribute("EndDate");
                    if(startdateAttr == null){
                        childElement.addAttribute("StartDate", getStartDate());
                    }else{
                        startdateAttr.setValue(getStartDate());
                    }
                    if(enddateAttr == null){
                        childElement.addAttribute("EndDate", getEndDate());
                    }else{
                        enddateAttr.setValue(getEndDate());
                    }
                }else{
                    childNode.setText(obj[1].toString());
                }
            }
        }

        // Writes the whole Document.xml back once every permission has been handled.
        GarsaLixUtils.writeToZip(zipFile, "Doc_0/Document.xml", documentXmlDocument);
    }

    /**
     * 检验日期格式
     */
    public void checkdate(){
        Matcher matcher1 = null;
        Matcher matcher2 = null;

        //起始日期
        Pattern pattern1 = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
        matcher1 = pattern1.matcher(getStartDate());
        Pattern pattern2 = Pattern.compile("\\d{4}/\\d{2}/\\d{2}");
        matcher2 = pattern2.matcher(getStartDate());
        // A date passes in either form, and the two dates may use different forms.
        if((!matcher1.matches()) && (!matcher2.matches())){
            throw new RuntimeException("时间需满足YYYY-MM-DD或YYYY/MM/DD格式！");
        }

        //结束日期
        matcher1 = pattern1.matcher(getEndDate());
        matcher2 = pattern2.matcher(getEndDate());
        if((!matcher1.matches()) && (!matcher2.matches())){
            throw new RuntimeException("时间需满足YYYY-MM-DD或YYYY/MM/DD格式！");
        }

        //比较时间大小
        long start = Long.valueOf(getStartDate().replaceAll("[-\\s:\\s/]", ""));
        long end = Long.valueOf(getEndDate().replaceAll("[-\\s:\\s/]", ""));

        if(start>end){
            throw new RuntimeException("起始时间不能大于结束时间！");
        }
    }
}
