/*
 * Base for signature runs on an OFD package. A subclass supplies the seal bytes, the seal size and
 * a SignatureInter, and the last placement setter decides how seal positions are found. execute
 * gathers the positions into hasFind, one float array per seal, and hands them to the subclass's
 * sign. getToSignData writes the signature entries into the package and produces the data to sign,
 * and addSignData stores the final value. Both rely on state left by the earlier steps, so the
 * order is execute, then getToSignData, then addSignData.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.kgcore.KGElectronicSeal;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.core.KGTextFinder;
import com.garsalix.ofd.enmu.KGPoistionEnum;
import com.garsalix.ofd.enmu.KGQfzModeEnum;
import com.garsalix.ofd.executes.entity.LogEntity;
import com.garsalix.ofd.executes.entity.Position;
import com.garsalix.ofd.signinter.SignatureInter;
import com.garsalix.ofd.signinter.SignatureInterByGB;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 电子签章基类：确定盖章位置，写入签章文件并生成签名值
 */
public abstract class AbstractSign extends KGExecute {

    public KGElectronicSeal kgElectronicSeal;
    protected boolean verifySeal;
    protected LogEntity logEntity;

    private SignatureInter inter;
    private byte[] sealMsg;
    private float width;
    private float height;

    /**
     * Chosen by the placement setter called last.
     */
    private KGPoistionEnum position;
    /**
     * x and y are shared between placements: setXY sets both, setQfz sets only y.
     */
    private float x;
    private float y;
    private String keyword;
    private boolean once;
    private KGQfzModeEnum qfzMode;
    private String semanticTree;

    private boolean lockSign;
    private boolean multiUserSign;
    private boolean gmtTime;
    /**
     * True unless changed; while true, the seal bytes are written as Seal.esl beside
     * Signature.xml.
     */
    private boolean sealEslRequired = true;

    /**
     * Per-run state, set by execute and getToSignData and read by addSignData.
     */
    private ZipFile zipFile;
    private String signDirPath;
    private byte[] toSignDataByte;

    public SignatureInter getInter() {
        return inter;
    }

    public void setInter(SignatureInter inter) {
        this.inter = inter;
    }

    public byte[] getSealMsg() {
        return sealMsg;
    }

    public void setSealMsg(byte[] sealMsg) {
        this.sealMsg = sealMsg;
    }

    /**
     * 设置印章大小，单位：毫米
     */
    public void setSealSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setVerifySeal(boolean verifySeal) {
        this.verifySeal = verifySeal;
    }

    public void setLogEntity(LogEntity logEntity) {
        this.logEntity = logEntity;
    }

    public void setLockSign(boolean lockSign) {
        this.lockSign = lockSign;
    }

    public void setMultiUserSign(boolean multiUserSign) {
        this.multiUserSign = multiUserSign;
    }

    public void setGmtTime(boolean gmtTime) {
        this.gmtTime = gmtTime;
    }

    public void setSealEslRequired(boolean sealEslRequired) {
        this.sealEslRequired = sealEslRequired;
    }

    /**
     * 坐标盖章：每个选定页的(x, y)处
     */
    public void setXY(float x, float y) {
        this.position = KGPoistionEnum.XY;
        this.x = x;
        this.y = y;
    }

    /**
     * 关键字盖章
     *
     * @param once 每页只盖在第一个关键字处
     */
    public void setKeyword(String keyword, boolean once) {
        this.position = KGPoistionEnum.TEXT;
        this.keyword = keyword;
        this.once = once;
    }

    /**
     * 骑缝章：印章分片盖在各页右边缘
     */
    public void setQfz(KGQfzModeEnum mode, float y) {
        this.position = KGPoistionEnum.QFZ;
        this.qfzMode = mode;
        this.y = y;
    }

    /**
     * 语义树盖章：盖在语义树节点所指对象的中心
     */
    public void setSemanticTree(String semanticTree) {
        this.position = KGPoistionEnum.TREE;
        this.semanticTree = semanticTree;
    }

    public byte[] getToSignDataByte() {
        return toSignDataByte;
    }

    /**
     * 准备印章与印章大小；基类不做处理
     */
    protected void before() throws IOException {
    }

    protected abstract void sign(int[] pagens, List<Object> hasFind) throws DocumentException, IOException, ZipException;

    @Override
    protected void execute(int[] pagens, ZipFile zipFile) throws DocumentException, IOException, ZipException {
        this.zipFile = zipFile;
        // Runs before any placement, so width and height are settled when positions are computed.
        before();
        List<Object> hasFind = new ArrayList<Object>();
        Map<Integer, Element> pages = GarsaLixUtils.converPage(zipFile);
        if (position == KGPoistionEnum.TEXT) {
            for (int page : pagens) {
                // Each keyword hit that KGTextFinder finds on a chosen page becomes {page, x, y};
                // the finder gets the seal size truncated to int.
                KGTextFinder finder = new KGTextFinder(getPageContent(pages, page));
                finder.parseContentDoc();
                finder.setSeal((int) width, (int) height);
                for (Position p : finder.TextFinder(keyword, once)) {
                    hasFind.add(new float[]{page, p.getX(), p.getY()});
                }
            }
        } else if (position == KGPoistionEnum.QFZ) {
            List<Integer> kept = new ArrayList<Integer>();
            for (int page : pagens) {
                // ALLPAGE keeps every chosen page, ODDPAGE keeps the odd ones, and any other mode
                // keeps the even ones.
                if (qfzMode == KGQfzModeEnum.ALLPAGE || (page % 2 == 1) == (qfzMode == KGQfzModeEnum.ODDPAGE)) {
                    kept.add(page);
                }
            }
            // Each kept page carries one slice of the seal width. With no kept pages, slice is
            // infinite in float, the loop below is skipped, and the empty list ends in the
            // exception further down.
            float slice = width / kept.size();
            HandleDocument handleDocument = new HandleDocument();
            for (int i = 0; i < kept.size(); i++) {
                int page = kept.get(i);
                // Page i puts the seal's left edge (i + 1) slices left of the page's right edge.
                // The fourth value, qx + i·slice, is always pageWidth − slice; the strip from
                // there to the edge covers seal span i·slice to (i + 1)·slice. Width 40 over 4
                // pages gives slice 10, so i = 1 gets qx = W − 20 and W − 10.
                float qx = handleDocument.getPageWidth(zipFile, pages, page) - (i + 1) * slice;
                hasFind.add(new float[]{page, qx, y, qx + i * slice});
            }
        } else if (position == KGPoistionEnum.TREE) {
            findTreeNode(pages, hasFind);
        } else if (position == KGPoistionEnum.XY) {
            for (int page : pagens) {
                // XY placement puts the same point on every chosen page.
                hasFind.add(new float[]{page, x, y});
            }
        }
        // Also reached when no placement setter was called, since position is then null and no
        // branch runs.
        if (hasFind.isEmpty()) {
            throw new RuntimeException("未找到盖章位置");
        }
        sign(pagens, hasFind);
    }

    private Document getPageContent(Map<Integer, Element> pages, int page) throws ZipException, DocumentException {
        // The page's BaseLoc is taken relative to Doc_0/Document.xml.
        String baseLoc = KGCommonUtils.converPath(pages.get(page).attributeValue("BaseLoc"), "Doc_0/Document.xml");
        return GarsaLixUtils.getDocument(zipFile, baseLoc);
    }

    /**
     * Finds the first element named semanticTree in the custom tag files, and centres the seal on
     * the object that its first ObjectRef points at.
     */
    @SuppressWarnings("unchecked")
    private void findTreeNode(Map<Integer, Element> pages, List<Object> hasFind) throws DocumentException, IOException, ZipException {
        Document documentXml = GarsaLixUtils.getDocument(zipFile, "Doc_0/Document.xml");
        // With no CustomTags in the document, no tree position is added, and execute then throws
        // for the empty list.
        Element customTags = (Element) documentXml.selectSingleNode("/ofd:Document/ofd:CustomTags");
        if (customTags == null) {
            return;
        }
        String customTagsPath = KGCommonUtils.converPath(customTags.getTextTrim(), "Doc_0/Document.xml");
        Document customTagsXml = GarsaLixUtils.getDocument(zipFile, customTagsPath);
        GarsaLixUtils utils = new GarsaLixUtils();
        List<Element> fileLocs = customTagsXml.selectNodes("/ofd:CustomTags/ofd:CustomTag/ofd:FileLoc");
        for (Element fileLoc : fileLocs) {
            String tagPath = KGCommonUtils.converPath(fileLoc.getTextTrim(), customTagsPath);
            Document tagXml = new SAXReader().read(utils.insertXmlnsNode(zipFile, tagPath));
            List<Element> nodes = utils.getTreeNode(tagXml, semanticTree);
            if (nodes.isEmpty()) {
                continue;
            }
            Element ref = (Element) nodes.get(0).selectSingleNode(".//*[local-name()='ObjectRef']");
            if (ref == null) {
                continue;
            }
            for (Map.Entry<Integer, Element> page : pages.entrySet()) {
                // The ObjectRef names a page by ID in PageRef and an object by ID in its text. The
                // search stops at the first matching page, even when no object with that ID is on
                // it.
                if (page.getValue().attributeValue("ID").equals(ref.attributeValue("PageRef"))) {
                    Element object = (Element) getPageContent(pages, page.getKey())
                            .selectSingleNode("//*[@ID='" + ref.getTextTrim() + "']");
                    if (object != null) {
                        String[] b = object.attributeValue("Boundary").split(" ");
                        // Boundary is "x y w h" and the seal is centred on it: Boundary 10 20 40
                        // 30 with a 40 × 40 seal gives (10 + 20 − 20, 20 + 15 − 20) = (10, 15).
                        hasFind.add(new float[]{page.getKey(),
                                Float.parseFloat(b[0]) + Float.parseFloat(b[2]) / 2 - width / 2,
                                Float.parseFloat(b[1]) + Float.parseFloat(b[3]) / 2 - height / 2});
                    }
                    return;
                }
            }
        }
    }

    /**
     * 写入签章文件，生成待签名数据
     *
     * @return 待签名数据的Base64，签名接口无待签名数据时为null
     */
    public String getToSignData(int[] pagens, List<Object> hasFind) throws DocumentException, IOException, ZipException {
        HandleDocument handleDocument = new HandleDocument();
        Document ofdDocument = GarsaLixUtils.getDocument(zipFile, "OFD.xml");
        signDirPath = handleDocument.getSignDirPath(zipFile, ofdDocument);
        String signaturesXPath = "/ofd:OFD/ofd:DocBody/ofd:Signatures";
        // A package whose OFD.xml has no Signatures entry gets one, and a new Signatures.xml is
        // written at Doc_0/Signs/Signatures.xml.
        if (handleDocument.getElement(ofdDocument, signaturesXPath) == null) {
            // written and read back, so that its elements carry the ofd namespace
            handleDocument.createSignaturesNodeOfOfdXml(ofdDocument);
            GarsaLixUtils.writeToZip(zipFile, "Doc_0/Signs/Signatures.xml", handleDocument.createSignaturesXml());
        }
        String signaturesPath = KGCommonUtils.converPath(handleDocument.getElement(ofdDocument, signaturesXPath).getTextTrim(), "");
        Document signaturesDocument = GarsaLixUtils.getDocument(zipFile, signaturesPath);
        // The signature id is the part of signDirPath after its last '_': a directory ending in
        // Sign_3 gives 3.
        handleDocument.addSignatureNode(signaturesDocument, signaturesPath, signDirPath.substring(signDirPath.lastIndexOf('_') + 1));
        handleDocument.addOrModifyModDateOfOfdXml(ofdDocument);
        // OFD.xml and the Signatures file are written back before Signature.xml is built.
        GarsaLixUtils.writeToZip(zipFile, "OFD.xml", ofdDocument);
        GarsaLixUtils.writeToZip(zipFile, signaturesPath, signaturesDocument);
        if (sealEslRequired) {
            GarsaLixUtils.writeToZip(zipFile, signDirPath + "/Seal.esl", sealMsg);
        }
        Document signatureDocument = handleDocument.createSignatureXml(zipFile, inter, lockSign, multiUserSign,
                sealEslRequired, gmtTime, signDirPath, null, hasFind, width, height);
        GarsaLixUtils.writeToZip(zipFile, signDirPath + "/Signature.xml", signatureDocument);

        // sealMsg must be a DER SEQUENCE whose first element is the seal info, whose own first
        // element is the header. Element 1 of that header is the version: 2 or 4 for seals from
        // BuildSealData or BuildZWSealData.
        ASN1Sequence header = (ASN1Sequence) ((ASN1Sequence) ASN1Sequence.getInstance(sealMsg).getObjectAt(0)).getObjectAt(0);
        SignatureInter.local.set(sealMsg);
        // The seal bytes and the version are placed on SignatureInter's thread-locals before
        // getToSignData is called on this thread.
        SignatureInter.localversion.set(header.getObjectAt(1).toString());
        toSignDataByte = inter.getToSignData(signDirPath, zipFile, handleDocument.getSignatureDateTime());
        if (inter instanceof SignatureInterByGB) {
            // 国标签名接口直接返回签名结果
            GarsaLixUtils.writeToZip(zipFile, signDirPath + "/SignedValue.dat", toSignDataByte);
        } else if (toSignDataByte == null) {
            // a signer without to-sign data (the device) signs the digest of Signature.xml
            inter.getDigestData(zipFile.getInputStream(zipFile.getFileHeader(signDirPath + "/Signature.xml")));
            addSignData(null);
        }
        // For the GB signer, the returned text is the Base64 of the value already stored as
        // SignedValue.dat; after the device path it is null.
        return toSignDataByte == null ? null : new KGBase64().encode(toSignDataByte);
    }

    /**
     * 写入签名值
     *
     * @param data 对待签名数据的签名（由签名接口转换为最终签名值）
     */
    public void addSignData(byte[] data) throws IOException, ZipException {
        // Relies on signDirPath and toSignDataByte left by getToSignData. The file written is
        // createDatFile's result from the to-sign data, the converted signature and the directory.
        byte[] signData = inter.getSignData(data);
        GarsaLixUtils.writeToZip(zipFile, signDirPath + "/SignedValue.dat",
                inter.createDatFile(toSignDataByte, signData, signDirPath));
    }
}
