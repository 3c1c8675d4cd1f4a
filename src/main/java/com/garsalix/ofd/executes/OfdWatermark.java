/*
 * Writes text or image watermarks into an OFD package held in a zip file, as Watermark annotations
 * on the pages listed in pagens. execute reads Doc_0/Document.xml, prepares a PublicRes font entry
 * and the Annotations index, and for an image stores the bytes together with a DocumentRes
 * MultiMedia entry. addAnnot then appends annotations to each page's Annotation.xml, and execute
 * finally writes Document.xml, the index and PublicRes back. The fields set by the setters drive
 * every step. maxID, fontID, imgID, x, y, pageCentred and the cached skewingX/skewingY are shared
 * across methods and pages, so the steps must run in execute's order: MaxUnitID first, then
 * resources, then annotations.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.commons.KGDateUtils;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.utils.DocumentUtil;
import com.garsalix.ofd.utils.GarsaLixUtils;
import com.sun.imageio.plugins.bmp.BMPImageReader;
import com.sun.imageio.plugins.gif.GIFImageReader;
import com.sun.imageio.plugins.jpeg.JPEGImageReader;
import com.sun.imageio.plugins.png.PNGImageReader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Adds a text or image watermark as OFD Watermark annotations to the selected pages. Every new XML
 * object takes the ID after maxID, which is loaded from MaxUnitID (the largest ID in use) and
 * written back after all objects are added.
 */
public class OfdWatermark extends KGExecute {

    private String text = "示例水印文本";
    private String fontName = "宋体";
    private float fontSize = 25;
    private Color fontColor = Color.GRAY;
    /**
     * Written unchanged as the Alpha attribute of each FillColor and ImageObject; nothing here
     * clamps it to the 0-255 range.
     */
    private int alpha = 127;// 0-255
    private String creator = "EXAMPLE";
    /**
     * Degrees; every method converts it with |360 - rotation| % 360, so 45 becomes 315, 90 becomes
     * 270, and both 0 and 360 become 0.
     */
    private float rotation = 45;
    /**
     * Watermark centre in page units; a zero in either coordinate makes getAppearanceBoundary use
     * the page centre instead and overwrite both fields.
     */
    private float x;
    private float y;
    private boolean pageCentred; // x and y hold the last page's centre, not a set position
    /**
     * Set only by setDensity; when true, addMoreAnnot tiles each page instead of adding a single
     * annotation.
     */
    private boolean byDensity = false;
    /**
     * Expected in (0, 1]; addMoreAnnot resets any other value to DEFAULT_DENSITY, and a smaller
     * value spreads the tiles further apart.
     */
    private float density = DEFAULT_DENSITY;
    private final static float DEFAULT_DENSITY = 0.5f;
    /**
     * Tile spacing, recomputed by addMoreAnnot for each page; both fields end up equal to the
     * larger of the two.
     */
    private float xDistance;
    private float yDistance;
    /**
     * When crossPage is true and startPage is false, getXYCoordinateList builds no x columns, so
     * no tile is added on that page.
     */
    private boolean crossPage = false;
    private boolean startPage = true;

    /**
     * Raw image bytes; getImgInfo decodes them again for every size lookup.
     */
    private byte[] image;
    /**
     * Set to 1 by setText and to 2 by setImage; with 0, execute still writes the index and the
     * per-page files but adds no Annot.
     */
    private int type;// 0未定义水印方式，1文本水印,2图片水印
    /**
     * Incremented once for a new Font, once for the image MultiMedia, and twice per watermark (the
     * Annot plus its TextObject or ImageObject).
     */
    private int maxID;
    /**
     * ID of the Font that every TextObject references, either reused from PublicRes or newly
     * assigned by addPublicRes.
     */
    private String fontID;
    /**
     * ID of the image MultiMedia, set by setDocumentResXmlDocument and used as each ImageObject's
     * ResourceID.
     */
    private String imgID;
    /**
     * Text translation cached by getCTM: null until its first call, then reused by every later
     * text annotation of this object, on every page.
     */
    private Float skewingX;
    private Float skewingY;

    /**
     * Absolute sine; getAppearanceWidthAndHeightLength uses it so that box sides stay positive in
     * every quadrant.
     */
    private double absSin(double d) {
        return Math.abs(Math.sin(d));
    }

    /**
     * Absolute cosine, the counterpart of absSin for the box width.
     */
    private double absCos(double d) {
        return Math.abs(Math.cos(d));
    }

    /**
     * Estimated advance: a Chinese character takes the full font size and any other character half
     * of it. At size 25, "水印AB" gives 25, 25, 12.5 and 12.5.
     */
    private float getCharWidth(float fontSize, char c) {
        if (KGCommonUtils.isChinese(c)) {
            return fontSize;
        } else {
            return fontSize / 2;
        }
    }

    /**
     * Also switches type to text, so whichever of setText and setImage runs last decides the kind
     * of watermark.
     */
    public void setText(String text) {
        this.type = 1;
        this.text = text;
    }

    /**
     * Clearing pageCentred makes getAppearanceBoundary use these values, but only when both are
     * non-zero; (0, 50) still falls back to the page centre.
     */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        this.pageCentred = false;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontColor(Color fontColor) {
        this.fontColor = fontColor;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }


    /**
     * Enables tiling; addMoreAnnot range-checks the value only when it runs.
     */
    public void setDensity(float density) {
        this.byDensity = true;
        this.density = density;
    }

    public boolean isCrossPage() {
        return crossPage;
    }

    public void setCrossPage(boolean crossPage) {
        this.crossPage = crossPage;
    }

    public byte[] getImage() {
        return image;
    }

    /**
     * Switches type to image; the bytes are kept as given and decoded later by getImageType and
     * getImgInfo.
     */
    public void setImage(byte[] image) {
        this.type = 2;
        this.image = image;
    }

    /**
     * Order matters: MaxUnitID is read before any ID is taken. addPublicRes may take an ID for the
     * font, even for an image watermark. The image then takes the next ID and the annotations take
     * the rest, and the final maxID is written back.
     */
    @Override
    protected void execute(int[] pagens, ZipFile zipFile) throws DocumentException, IOException, ZipException {
        Document documentXmlDocument = getDocumentXml(zipFile);

        // MaxUnitID must exist and hold an integer; otherwise getText is called on null or
        // parseInt throws NumberFormatException.
        Element maxUnitIDElement = (Element) documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:MaxUnitID");
        maxID = Integer.parseInt(maxUnitIDElement.getText());

        Document publicResDocument = addPublicRes(zipFile, documentXmlDocument);

        Document annotationsDocument = getAnnotationsXmlDocument(zipFile, documentXmlDocument);

        if (type == 2) {
            // An unrecognised image yields "", which gives a file name ending in "." and an empty
            // Format.
            String format = getImageType(image);
            // The file name uses the next ID, maxID + 1, which setDocumentResXmlDocument then takes
            // as the image ID. The file number and the MultiMedia ID therefore match.
            String img = "image_" + (maxID + 1) + "." + format;
            GarsaLixUtils.writeToZip(zipFile, "Doc_0/Res/" + img, image);
            // The DocumentRes location is resolved only after getDocumentResDocument, which adds a
            // DocumentRes entry to Document.xml when there is none.
            Document documentRes = getDocumentResDocument(zipFile, documentXmlDocument, format, img);
            GarsaLixUtils.writeToZip(zipFile, DocumentUtil.resLoc(documentXmlDocument, "CommonData/ofd:DocumentRes"), documentRes);
        }

        // Runs after the resource steps, so fontID and imgID are already set when the new objects
        // reference them.
        addAnnot(zipFile, annotationsDocument);

        // Set only now, after addAnnot, so the value covers every ID taken in this run.
        maxUnitIDElement.setText(maxID + "");
        // The Annotations index is saved after addAnnot because addAnnot appends Page entries to
        // it for pages that had none.
        GarsaLixUtils.writeToZip(zipFile, DocumentUtil.resLoc(documentXmlDocument, "Annotations"), annotationsDocument);
        GarsaLixUtils.writeToZip(zipFile, "Doc_0/Document.xml", documentXmlDocument);
        GarsaLixUtils.writeToZip(zipFile, DocumentUtil.resLoc(documentXmlDocument, "CommonData/ofd:PublicRes"), publicResDocument);
    }

    /**
     * For each requested page number, looks the page up in Document.xml's page list and finds or
     * creates that page's Annotation.xml through the Annotations index. It then appends the
     * watermark annotations and writes the file back before moving to the next page.
     */
    private void addAnnot(ZipFile zipFile, Document annotationsDocument) throws ZipException, DocumentException {
        Map<Integer, Element> pageMap = GarsaLixUtils.converPage(zipFile);
        for (int i = 0; i < pagens.length; i++) { //逐页添加
            Element pageElement = pageMap.get(pagens[i]);
            String baseLoc = pageElement.attributeValue("BaseLoc");
            baseLoc = KGCommonUtils.converPath(baseLoc, "Doc_0/Document.xml"); //Pages/Page_0/content.xml
            String pageID = pageElement.attributeValue("ID");
            String annotationXmlPath = getAnnotationXmlPath(annotationsDocument, pageID);
            Document annotationDocument = null;
            // A page with no index entry gets a new Page element whose FileLoc points to an
            // Annotation.xml in the folder of the page's content file; for example,
            // .../Page_0/Content.xml gives .../Page_0/Annotation.xml.
            if (annotationXmlPath == null) {// Annotations.xml具体pageID的Annotation.xml未定义
                Element annotationsElement = annotationsDocument.getRootElement();
                Element annotsPageElement = annotationsElement.addElement("ofd:Page");
                annotsPageElement.addAttribute("PageID", pageID);
                Element fileLocElement = annotsPageElement.addElement("ofd:FileLoc");
                annotationXmlPath = baseLoc.substring(0, baseLoc.lastIndexOf("/") + 1) + "Annotation.xml";
                fileLocElement.addText("/" + annotationXmlPath); // 含/
                annotationDocument = DocumentUtil.createDocument("ofd:PageAnnot");
            } else {
                annotationDocument = GarsaLixUtils.getDocument(zipFile, annotationXmlPath);
            }
            Element pageAnnotElement = annotationDocument.getRootElement();
            // A type of 0 matches neither branch, so the file is written without a new Annot.
            if (type == 1) { // 文本类型
                if (byDensity) {
                    addMoreAnnot(pageAnnotElement, zipFile, baseLoc);
                } else {
                    addSingleAnnot(pageAnnotElement, zipFile, baseLoc, 0, 0, "");
                }
            } else if (type == 2) { // 图片类型
                if (byDensity) {
                    addMoreAnnot(pageAnnotElement, zipFile, baseLoc);
                } else {
                    addSingleImageAnnot(pageAnnotElement, zipFile, baseLoc, 0, 0);
                }
            }
            GarsaLixUtils.writeToZip(zipFile, annotationXmlPath, annotationDocument);
        }

    }

    /**
     * Returns the tile centres along each axis under the keys 'x' and 'y'. x values step left from
     * startX, then startX itself, then step right, all kept within 0..pageWidth. Example with
     * startX 105, step 40 and width 210: left gives 65 and 25 (-15 stops the loop and 105 is
     * added), right gives 145 and 185 (225 stops it), so xList is [65, 25, 105, 145, 185].
     */
    private Map<Character, List<Float>> getXYCoordinateList(float startX, float startY, float xDistance, float yDistance, float pageWidth, float pageHeight) {
        Map<Character, List<Float>> xYCoordinateMap = new HashMap<Character, List<Float>>();
        List<Float> xList = new ArrayList<Float>();
        List<Float> yList = new ArrayList<Float>();
        float leftXCoordinate = startX;
        float rightXCoordinate = startX;
        if (!crossPage || startPage) {
            while (true) {
                leftXCoordinate = leftXCoordinate - xDistance;
                if (leftXCoordinate < 0) {
                    xList.add(startX);
                    break;
                }
                xList.add(leftXCoordinate);
            }
            while (true) {
                rightXCoordinate = rightXCoordinate + xDistance;
                if (rightXCoordinate > pageWidth) {
                    break;
                }
                xList.add(rightXCoordinate);
            }
        }
        float upYCoordinate = startY;
        float bottomYCoordinate = startY;
        // Rows mirror the columns: upward steps, then startY, then downward steps. A value exactly
        // equal to 0 or to pageHeight is kept.
        while (true) {
            upYCoordinate = upYCoordinate + yDistance;
            if (upYCoordinate > pageHeight) {
                yList.add(startY);
                break;
            }
            yList.add(upYCoordinate);
        }
        while (true) {
            bottomYCoordinate = bottomYCoordinate - yDistance;
            if (bottomYCoordinate < 0) {
                break;
            }
            yList.add(bottomYCoordinate);
        }
        xYCoordinateMap.put('x', xList);
        xYCoordinateMap.put('y', yList);
        return xYCoordinateMap;
    }

    /**
     * Tiles one page. It sizes the rotated watermark's bounding box and derives a square grid
     * spacing from that box and density. It then builds the grid around the page centre and adds
     * one annotation per (x, y) pair.
     */
    private void addMoreAnnot(Element pageAnnotElement, ZipFile zipFile, String baseLoc) throws ZipException, DocumentException {
        String physicalBox = getPhysicalBox(zipFile, baseLoc);
        String[] box = physicalBox.split(" ");
        // PhysicalBox is "x y width height" split on single spaces; only width and height are used
        // here.
        float pageWidth = Float.parseFloat(box[2]);
        float pageHeight = Float.parseFloat(box[3]);

        float[] length = null;
        if (type == 2) { // 图片类型
            float[] imginfo = getImgInfo();
            length = getAppearanceWidthAndHeightLength(imginfo[0], imginfo[1]);
        } else if (type == 1) {
            // Counts every character at the full font size, wider than calcWmWidth, so tiles with
            // mixed text get extra room.
            float wmWidth = calcmoreWmWidth(); // =wmWidth水印长度，wmHeight=fontSize
            length = getAppearanceWidthAndHeightLength(wmWidth, fontSize); // 最小外包框
        }
        double minXDistance = length[0]; // 计算出外包框的大小，也即斜放的水印之间不能太近
        double minYDistance = length[1];

        // The reset writes the field, so later pages see the default too.
        if (density <= 0 || density > 1) { // 密度为0-1
            density = DEFAULT_DENSITY;
        }
        // Example: a 60 x 40 box with density 0.5 gives 120 and 80, and both become 120, so the
        // tiles form a square grid that clears the box in either direction.
        xDistance = (float) (minXDistance / density);
        yDistance = (float) (minYDistance / density);
        float commonDistance = (xDistance > yDistance ? xDistance : yDistance);
        xDistance = yDistance = commonDistance;
        float startX = pageWidth / 2;
        float startY = pageHeight / 2;
        Map<Character, List<Float>> xYCoordinateMap = getXYCoordinateList(startX, startY, xDistance, xDistance, pageWidth, pageHeight);
        List<Float> xList = xYCoordinateMap.get('x');
        List<Float> yList = xYCoordinateMap.get('y');
        // Exact float comparison works because startX is the very value added to the list.
        // Swapping it to index 0 puts the first annotation on each page at the page centre; for
        // example, [65, 25, 105, 145, 185] becomes [105, 25, 65, 145, 185].
        for (int i = 0; i < xList.size(); i++) {
            if (xList.get(i) == startX) { // 居中坐标移到首位
                Collections.swap(xList, i, 0);
            }
        }
        for (int i = 0; i < yList.size(); i++) {
            if (yList.get(i) == startY) {
                Collections.swap(yList, i, 0);
            }
        }
        for (float x : xList) {
            for (float y : yList) {
                if (type == 1) {
                    addSingleAnnot(pageAnnotElement, zipFile, baseLoc, x, y, "more");
                } else if (type == 2) {
                    // Image tiles are passed the lower-left corner of their box, while the text
                    // path converts centres itself through its "more" flag.
                    float x1 = (float) (x - minXDistance / 2); // x1,y1为外包框起点坐标
                    float y1 = (float) (y - minYDistance / 2);
                    addSingleImageAnnot(pageAnnotElement, zipFile, baseLoc, x1, y1);
                }
            }
        }

    }

    /**
     * Builds one text watermark: an Annot holding an Appearance whose TextObject draws the text
     * with the shared font, colour and CTM. It takes two IDs, and X, Y and flag matter only when
     * tiling.
     */
    private void addSingleAnnot(Element pageAnnotElement, ZipFile zipFile, String baseLoc, float X, float Y, String flag) throws ZipException, DocumentException {
        // 写Annot
        Element annotElement = pageAnnotElement.addElement("ofd:Annot");
        annotElement.addAttribute("ID", ++maxID + "").
                addAttribute("Type", "Watermark").
                addAttribute("Subtype", "FreeText").
                addAttribute("Creator", creator).
                addAttribute("LastModDate", KGDateUtils.dateTime(new Date()));

        // 写Appearance
        Element appearanceElement = annotElement.addElement("ofd:Appearance");
        // This width sizes the box and the CTM; tile spacing used calcmoreWmWidth instead.
        float wmWidth = calcWmWidth(); // =wmWidth水印长度，wmHeight=fontSize，未将文本字符空隙加入
        float[] length = getAppearanceWidthAndHeightLength(wmWidth, fontSize);
        String physicalBox = getPhysicalBox(zipFile, baseLoc);
        // getAppearanceBoundary centres the box on the x/y fields and may first set them to this
        // page's centre, which getCTM below then reads.
        float[] boundarys = getAppearanceBoundary(length[0], length[1], physicalBox);
        // 前2个存起点坐标，后2个存宽高
        String data = "";
        if (flag.equals("more")) { // 多个水印时，X,Y由中心点换算为外包框起点
            X = X - length[0] / 2;
            Y = Y - length[1] / 2;
        }
        // In tiling mode the Boundary is the tile's corner plus the box size; otherwise it is the
        // box centred on x/y.
        float[] xypoints = {X, Y, boundarys[2], boundarys[3]}; // [2]，[3]为宽高
        if (byDensity) {
            data = KGCommonUtils.array2String(xypoints);
        } else {
            data = KGCommonUtils.array2String(boundarys);
        }
        appearanceElement.addAttribute("Boundary", data);

        // Appearance写TextObject
        Element textObject = appearanceElement.addElement("ofd:TextObject");
        // The TextObject boundary is the box in Appearance space starting at 0 0, and the CTM
        // rotates the text and translates it.
        textObject.addAttribute("ID", ++maxID + "").
                addAttribute("Boundary", "0 0 " + length[0] + " " + length[1]).
                addAttribute("Font", fontID).
                addAttribute("Size", fontSize + "").
                addAttribute("CTM", getCTM(wmWidth, boundarys[0], boundarys[1]));

        // TextObject写FillColor
        Element fillColorElement = textObject.addElement("ofd:FillColor");
        // Colour is written as red, green and blue integers 0-255 separated by spaces; for
        // example, Color.GRAY gives "128 128 128".
        fillColorElement.addAttribute("Value", fontColor.getRed() + " " + fontColor.getGreen() + " " + fontColor.getBlue()).
                addAttribute("Alpha", alpha + "");

        // TextObject写TextCode
        Element textCodeElement = textObject.addElement("ofd:TextCode");
        // One advance per character from getCharWidth, so DeltaX has as many entries as the text
        // has chars; for example, "AB" at size 25 gives 12.5 and 12.5.
        float[] deltaX = new float[text.length()];
        for (int j = 0; j < text.length(); j++) {
            deltaX[j] = getCharWidth(fontSize, text.charAt(j));
        }
        // Baseline at five sixths of the font size; for example, size 25 gives 20.833334.
        textCodeElement.addAttribute("X", "0").
                addAttribute("Y", (float) (fontSize * (5.0 / 6)) + "").
                addAttribute("DeltaX", KGCommonUtils.array2String(deltaX)).
                addText(text);
    }

    /**
     * Image counterpart of addSingleAnnot. It sizes the box from the image's millimetre size and
     * uses X and Y directly as the corner when tiling. It also takes two IDs.
     */
    private void addSingleImageAnnot(Element pageAnnotElement, ZipFile zipFile, String baseLoc, float X, float Y) throws ZipException, DocumentException {
        Element annotElement = pageAnnotElement.addElement("ofd:Annot");
        annotElement.addAttribute("ID", ++maxID + "").
                addAttribute("Type", "Watermark").
                addAttribute("Subtype", "FreeText").
                addAttribute("Creator", creator).
                addAttribute("LastModDate", KGDateUtils.dateTime(new Date()));

        // 写Appearance
        Element appearanceElement = annotElement.addElement("ofd:Appearance");
        // Decodes the image bytes again on each call, so once per tile.
        float[] imginfo = getImgInfo(); // 图片宽高(毫米)
        float[] length = getAppearanceWidthAndHeightLength(imginfo[0], imginfo[1]); // length[0]=外包框宽，length[1]=外包框高
        String physicalBox = getPhysicalBox(zipFile, baseLoc);
        float[] boundarys = getAppearanceBoundary(length[0], length[1], physicalBox);
        // 前2个存起点坐标，后2个存宽高
        String data = "";
        float[] xypoints = {X, Y, boundarys[2], boundarys[3]}; // 逐个外包框的边界
        if (byDensity) {
            data = KGCommonUtils.array2String(xypoints);
        } else {
            data = KGCommonUtils.array2String(boundarys);
        }
        appearanceElement.addAttribute("Boundary", data);

        // Appearance写ImageObject
        Element imageObject = appearanceElement.addElement("ofd:ImageObject");
        // ResourceID points to the MultiMedia created in setDocumentResXmlDocument, which execute
        // runs before addAnnot.
        imageObject.addAttribute("ID", ++maxID + "").
                addAttribute("Boundary", "0 0 " + length[0] + " " + length[1]).
                addAttribute("Alpha", alpha + "").
                addAttribute("ResourceID", imgID).
                addAttribute("CTM", getImgCTM(imginfo[0], imginfo[1], boundarys[0], boundarys[1]));
    }

    /**
     * Returns the FileLoc of the first index Page whose PageID equals pageID, resolved by
     * converPath against Doc_0/Annotations.xml, or null when no entry matches.
     */
    private String getAnnotationXmlPath(Document annotationsDocument, String pageID) {
        List<Element> annotsPageList = annotationsDocument.selectNodes("/ofd:Annotations/ofd:Page");
        if (annotsPageList != null) {
            for (Element annotsPageElement : annotsPageList) {
                String annotsPageID = annotsPageElement.attributeValue("PageID");
                if (pageID.equals(annotsPageID)) {
                    String annotationXmlPath = annotsPageElement.selectSingleNode("ofd:FileLoc").getText();
                    annotationXmlPath = KGCommonUtils.converPath(annotationXmlPath, "Doc_0/Annotations.xml");
                    return annotationXmlPath;
                }
            }
        }
        return null;
    }

    /**
     * Returns the text CTM as six numbers: a rotation by rota in the first four, and in the last
     * two a translation meant to move the rotated box's centre onto (x, y).
     */
    private String getCTM(float width, float lux, float luy) {
        float rota = Math.abs(360 - rotation) % 360; // 顺逆时针方向转换
        double radians = Math.toRadians(rota);
        float[] ctm = new float[6];


        // The four right angles use exact values, since cos and sin of those radians give tiny
        // non-zero results, such as about 6e-17 for cos 90°.
        if (rota == 0) {
            ctm[0] = 1;
            ctm[1] = 0;
            ctm[2] = 0;
            ctm[3] = 1;
        } else if (rota == 90) {
            ctm[0] = 0;
            ctm[1] = 1;
            ctm[2] = -1;
            ctm[3] = 0;
        } else if (rota == 180) {
            ctm[0] = -1;
            ctm[1] = 0;
            ctm[2] = 0;
            ctm[3] = -1;
        } else if (rota == 270) {
            ctm[0] = 0;
            ctm[1] = -1;
            ctm[2] = 1;
            ctm[3] = 0;
        } else {
            ctm[0] = (float) Math.cos(radians);
            ctm[1] = (float) Math.sin(radians);
            ctm[2] = ((float) Math.sin(radians)) * -1;
            ctm[3] = (float) Math.cos(radians);
        }

        // The box is width x fontSize with its lower-left corner at the origin. Rotating it by
        // rota puts its centre halfDiagonal away at the angle diagonalRadians + radians, and each
        // branch below computes that offset for one quadrant. Example at rota 0 with width 100 and
        // size 25: the offset is 50, 12.5.
        float textDiagonal = (float) Math.sqrt(Math.pow(width, 2) + Math.pow(fontSize, 2)); // 文本对角线
        float diagonalRadians = (float) Math.atan(fontSize / width); // 对角线弧度(数学中用斜率表示)
        float halfDiagonal = textDiagonal / 2; // 中心点距离左下角的距离

        double rotateCenterWidth = 0;
        double rotateCenterHeight = 0;
        // For a finite rotation, rota lies in [0, 360), so one of these branches always applies.
        if (0f <= rota && rota <= 90f) { // 当前角度在0-90之间
            rotateCenterWidth = halfDiagonal * Math.cos(diagonalRadians + radians);
            rotateCenterHeight = halfDiagonal * Math.sin(diagonalRadians + radians);
        } else if (90f < rota && rota <= 180f) {
            double inRadians_180 = Math.toRadians(180);
            rotateCenterWidth = halfDiagonal * Math.cos(inRadians_180 - radians - diagonalRadians) * -1;
            rotateCenterHeight = halfDiagonal * Math.sin(inRadians_180 - radians - diagonalRadians);
        } else if (180f < rota && rota <= 270f) {
            double inRadians_180 = Math.toRadians(180);
            rotateCenterWidth = halfDiagonal * Math.cos(radians - inRadians_180 + diagonalRadians) * -1;
            rotateCenterHeight = halfDiagonal * Math.sin(radians - inRadians_180 + diagonalRadians) * -1;
        } else if (270f < rota && rota <= 360f) {
            double inRadians_360 = Math.toRadians(360);
            rotateCenterWidth = halfDiagonal * Math.cos(inRadians_360 - radians - diagonalRadians);
            rotateCenterHeight = halfDiagonal * Math.sin(inRadians_360 - radians - diagonalRadians) * -1;
        }
        float centerPointX = (float) (lux + rotateCenterWidth);
        float centerPointY = (float) (luy + rotateCenterHeight);
        // Computed on the first text annotation only. Later calls, including tiles and other
        // pages, reuse the same translation whatever lux, luy, x and y they see. At rota 0 with
        // the box centred on (x, y), both values are 0.
        if (skewingX == null) {
            skewingX = x - centerPointX;
        }
        if (skewingY == null) {
            skewingY = y - centerPointY;
        }
        ctm[4] = skewingX; // 平移量，使旋转后的中心点对齐(x,y)
        ctm[5] = skewingY;
        return KGCommonUtils.array2String(ctm);
    }

    /**
     * Image CTM: ctm1 scales the unit image to width x height, ctm2 rotates and translates as
     * getCTM does, and the result is their product, so the image is scaled first and then rotated.
     * Example at rota 0: [width 0 0 height e f].
     */
    private String getImgCTM(float width, float height, float lux, float luy) {
        float rota = Math.abs(360 - rotation) % 360; // 顺逆时针方向转换
        double radians = Math.toRadians(rota);
        float[] ctm1 = new float[6];
        float[] ctm2 = new float[6];
        float[] ctm = new float[6];

        ctm1[0] = width;
        ctm1[1] = 0;
        ctm1[2] = 0;
        ctm1[3] = height;
        ctm1[4] = 0;
        ctm1[5] = 0;

        if (rota == 0) {
            ctm2[0] = 1;
            ctm2[1] = 0;
            ctm2[2] = 0;
            ctm2[3] = 1;
        } else if (rota == 90) {
            ctm2[0] = 0;
            ctm2[1] = 1;
            ctm2[2] = -1;
            ctm2[3] = 0;
        } else if (rota == 180) {
            ctm2[0] = -1;
            ctm2[1] = 0;
            ctm2[2] = 0;
            ctm2[3] = -1;
        } else if (rota == 270) {
            ctm2[0] = 0;
            ctm2[1] = -1;
            ctm2[2] = 1;
            ctm2[3] = 0;
        } else {
            ctm2[0] = (float) Math.cos(radians);
            ctm2[1] = (float) Math.sin(radians);
            ctm2[2] = ((float) Math.sin(radians)) * -1;
            ctm2[3] = (float) Math.cos(radians);
        }

        float textDiagonal = (float) Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)); // 文本对角线
        float diagonalRadians = (float) Math.atan(height / width); // 对角线弧度(数学中用斜率表示)
        float halfDiagonal = textDiagonal / 2; // 中心点距离左下角的距离

        double rotateCenterWidth = 0;
        double rotateCenterHeight = 0;
        if (0f <= rota && rota <= 90f) { // 当前角度在0-90之间
            rotateCenterWidth = halfDiagonal * Math.cos(diagonalRadians + radians);
            rotateCenterHeight = halfDiagonal * Math.sin(diagonalRadians + radians);
        } else if (90f < rota && rota <= 180f) {
            double inRadians_180 = Math.toRadians(180);
            rotateCenterWidth = halfDiagonal * Math.cos(inRadians_180 - radians - diagonalRadians) * -1;
            rotateCenterHeight = halfDiagonal * Math.sin(inRadians_180 - radians - diagonalRadians);
        } else if (180f < rota && rota <= 270f) {
            double inRadians_180 = Math.toRadians(180);
            rotateCenterWidth = halfDiagonal * Math.cos(radians - inRadians_180 + diagonalRadians) * -1;
            rotateCenterHeight = halfDiagonal * Math.sin(radians - inRadians_180 + diagonalRadians) * -1;
        } else if (270f < rota && rota <= 360f) {
            double inRadians_360 = Math.toRadians(360);
            rotateCenterWidth = halfDiagonal * Math.cos(inRadians_360 - radians - diagonalRadians);
            rotateCenterHeight = halfDiagonal * Math.sin(inRadians_360 - radians - diagonalRadians) * -1;
        }
        float centerPointX = (float) (lux + rotateCenterWidth);
        float centerPointY = (float) (luy + rotateCenterHeight);
        float skewingX = x - centerPointX; // 不赋全局变量，每页不同
        float skewingY = y - centerPointY;
        ctm2[4] = skewingX; // 平移量，使旋转后的中心点对齐(x,y)
        ctm2[5] = skewingY;


        // Row-vector product ctm1 x ctm2 of the 3x3 affine matrices; because ctm1's translation is
        // 0, ctm[4] and ctm[5] reduce to ctm2's values.
        ctm[0] = ctm1[0] * ctm2[0] + ctm1[1] * ctm2[2];
        ctm[1] = ctm1[0] * ctm2[1] + ctm1[1] * ctm2[3];
        ctm[2] = ctm1[2] * ctm2[0] + ctm1[3] * ctm2[2];
        ctm[3] = ctm1[2] * ctm2[1] + ctm1[3] * ctm2[3];
        ctm[4] = ctm1[4] * ctm2[0] + ctm1[5] * ctm2[2] + ctm2[4];
        ctm[5] = ctm1[4] * ctm2[1] + ctm1[5] * ctm2[3] + ctm2[5];
        return KGCommonUtils.array2String(ctm);
    }

    /**
     * Upper-bound width with every character counted as a full em; for example, "AB水印" at size 25
     * gives 100, where calcWmWidth gives 75.
     */
    private float calcmoreWmWidth() {
        return text.length() * fontSize;
    }

    /**
     * Sum of getCharWidth over each character; no spacing between glyphs is added, and empty text
     * gives 0.
     */
    private float calcWmWidth() {
        float width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += getCharWidth(fontSize, text.charAt(i));
        }
        return width;
    }

    /**
     * Returns the size of the axis-aligned box around a width x height rectangle rotated by the
     * converted angle. Across, it is width·|cos| + height·|sin|; upward, it is diagonal·|sin(angle
     * + diagonal angle)|, adjusted per quadrant. Example: 100 x 25 at rotation 45 (angle 315)
     * gives about 88.39 x 88.39.
     */
    private float[] getAppearanceWidthAndHeightLength(float width, float height) { //旋转后，当前元素绘制时需要外包框的尺寸
        float[] appearanceWidthAndHeightLength = new float[2];

        float quadrant = Math.abs(360 - rotation) % 360; // quadrant象限
        // Right angles are special-cased: 0 and 180 keep the size, and 90 and 270 swap width and
        // height.
        if (quadrant == 0 || quadrant == 180) {
            appearanceWidthAndHeightLength[0] = width;
            appearanceWidthAndHeightLength[1] = height;
        } else if (quadrant == 90 || quadrant == 270) {
            appearanceWidthAndHeightLength[0] = height;
            appearanceWidthAndHeightLength[1] = width;
        } else {
            double radians = Math.toRadians(quadrant);
            double textDiagonal = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)); // 文本对角线
            double diagonalRadians = Math.atan(height / width); // 对角线弧度(数学中用斜率表示)
            double appearanceWidth = width * absCos(radians) + height * absCos(Math.toRadians(90 - quadrant));
            double appearanceHeight = 0;

            if (0f < quadrant && quadrant < 90f) { // 当前角度在0-90之间
                appearanceHeight = textDiagonal * absSin(radians + diagonalRadians);
            } else if (90f < quadrant && quadrant < 180f) {
                double inRadians_180 = Math.toRadians(180);
                appearanceHeight = textDiagonal * absSin(inRadians_180 - radians + diagonalRadians);
            } else if (180f < quadrant && quadrant < 270f) {
                double inRadians_180 = Math.toRadians(180);
                appearanceHeight = textDiagonal * absSin(radians - inRadians_180 + diagonalRadians);
            } else if (270f < quadrant && quadrant < 360f) {
                double inRadians_360 = Math.toRadians(360);
                appearanceHeight = textDiagonal * absSin(inRadians_360 - radians + diagonalRadians);
            }
            appearanceWidthAndHeightLength[0] = (float) appearanceWidth;
            appearanceWidthAndHeightLength[1] = (float) appearanceHeight;
        }
        return appearanceWidthAndHeightLength;
    }

    /**
     * Returns {lux, luy, width, height}, the start corner and size of a box centred on the x/y
     * fields, or on this page's centre when either field is 0 or pageCentred is set. Example: a
     * 210 x 297 page and an 88.39 box give 60.805, 104.305.
     */
    private float[] getAppearanceBoundary(float wmWidth, float wmHeight, String physicalBox) { // 根据水印外包框计算Appearance的Boundary
        String[] box = physicalBox.split(" "); //[0]=x,[1]=y,[2]=width,[3]=height
        float lux = 0;
        float luy = 0;
        if (x != 0 && y != 0 && !pageCentred) { // 已设置位置时以(x,y)为水印中心
            lux = x - wmWidth / 2;
            luy = y - wmHeight / 2;
        } else {
            float pageWidth = Float.parseFloat(box[2]);
            float pageHeight = Float.parseFloat(box[3]);
            // Overwrites the fields with this page's centre, which getCTM and getImgCTM read.
            pageCentred = true;
            x = pageWidth / 2;
            y = pageHeight / 2; // 未设置位置时取页面中心
            lux = x - wmWidth / 2;
            luy = y - wmHeight / 2;
        }
        return new float[]{lux, luy, wmWidth, wmHeight};
    }

    /**
     * Reads the page's content XML on each call; the page's own Area/PhysicalBox wins, otherwise
     * Document.xml's CommonData PageArea is used.
     */
    private String getPhysicalBox(ZipFile zipFile, String pageBaseLoc) throws ZipException, DocumentException {
        String physicalBox = null;
        Document contentXml = GarsaLixUtils.getDocument(zipFile, pageBaseLoc);
        Node areaNode = contentXml.selectSingleNode("/ofd:Page/ofd:Area");
        if (areaNode != null) {
            physicalBox = areaNode.selectSingleNode("ofd:PhysicalBox").getText();
        } else { // 页的Area，从CommonData获取
            Document documentXml = getDocumentXml(zipFile);
            physicalBox = getCommonDataPhysicalBox(documentXml);
        }
        return physicalBox;
    }

    /**
     * Makes sure PublicRes has a Font for fontName and sets fontID. When Document.xml names no
     * PublicRes, it creates a new PublicRes.xml with one Font. Otherwise it reuses a Font whose
     * name matches while iterating getFontMap's entries, or appends a new Font to the existing or
     * a new Fonts element.
     */
    private Document addPublicRes(ZipFile zipFile, Document documentXmlDocument) throws ZipException, DocumentException {
        Node publicResNode = documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PublicRes");
        Element fontElement = null;
        Document publicResDocument = null;
        // The PublicRes entry is relative to the Doc_0 folder; execute writes the file back there.
        if (publicResNode == null) { // 公共资源 未定义，添加PublicRes，创建Res和Font元素
            Element commonDataElement = (Element) documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData");
            Element publicRes = commonDataElement.addElement("ofd:PublicRes");// PublicRes元素
            // The new PublicRes entry names PublicRes.xml, and its Res root uses BaseLoc Res.
            publicRes.addText("PublicRes.xml");

            publicResDocument = DocumentUtil.createDocument("ofd:Res");
            Element resElement = publicResDocument.getRootElement();
            resElement.addAttribute("BaseLoc", "Res");// Res属性
            Element fontsElement = resElement.addElement("ofd:Fonts");
            fontElement = fontsElement.addElement("ofd:Font"); // Font元素
        } else { // 若定义读取Res下的Font元素，若未定义，新增Font元素
            String publicResLoc = publicResNode.getText();// PublicRes
            publicResLoc = KGCommonUtils.converPath(publicResLoc, "Doc_0/Document.xml");
            publicResDocument = GarsaLixUtils.getDocument(zipFile, publicResLoc);

            Element resElement = publicResDocument.getRootElement();
            Element fontsElement = (Element) resElement.selectSingleNode("ofd:Fonts");
            if (fontsElement != null) {
                Map<String, String> fontMap = DocumentUtil.getFontMap(fontsElement);
                Set<Map.Entry<String, String>> entries = fontMap.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    if (fontName.equals(entry.getValue())) {
                        fontID = entry.getKey();
                        break;
                    }
                }
                if (fontID == null) {
                    fontElement = fontsElement.addElement("ofd:Font");
                }
            } else {
                fontsElement = resElement.addElement("ofd:Fonts");
                fontElement = fontsElement.addElement("ofd:Font");
            }
        }
        // A new Font element gets the ID after MaxUnitID. fontID stays whatever the matching entry
        // held when a font was reused.
        if (fontElement != null) {
            fontID = ++maxID + "";
            fontElement.addAttribute("ID", fontID);
            fontElement.addAttribute("FontName", fontName);
        }
        return publicResDocument;
    }

    /**
     * Loads the Annotations index named in Document.xml, resolved relative to Doc_0/Document.xml.
     * When there is none, it adds an Annotations entry pointing to Annotations.xml and starts an
     * empty index.
     */
    private Document getAnnotationsXmlDocument(ZipFile zipFile, Document documentXmlDocument) throws ZipException, DocumentException {
        Document annotationsDocument = null;
        Node annotationsNode = documentXmlDocument.selectSingleNode("/ofd:Document/ofd:Annotations");
        if (annotationsNode == null) {
            Element documentNode = documentXmlDocument.getRootElement();
            Element annotationsElement = documentNode.addElement("ofd:Annotations");
            annotationsElement.addText("Annotations.xml");
            annotationsDocument = DocumentUtil.createDocument("ofd:Annotations");
        } else {
            String annotationsLoc = annotationsNode.getText();
            annotationsLoc = KGCommonUtils.converPath(annotationsLoc, "Doc_0/Document.xml");
            annotationsDocument = GarsaLixUtils.getDocument(zipFile, annotationsLoc);
        }
        return annotationsDocument;
    }

    /**
     * Adds the image's MultiMedia to the DocumentRes file, loading that file or creating it along
     * with a new DocumentRes entry named DocumentRes.xml.
     */
    private Document getDocumentResDocument(ZipFile zipFile, Document documentXmlDocument, String format, String img) throws ZipException, DocumentException {
        Node documentResNode = documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:DocumentRes");
        Document documentResXml = null;
        // The DocumentRes file is read from, and written to, the file that Document.xml names.
        if (documentResNode == null) {
            Element documentNode = documentXmlDocument.getRootElement();
            Element commonDataElem = documentNode.element("CommonData");
            Element documentResElement = commonDataElem.addElement("ofd:DocumentRes");
            documentResElement.addText("DocumentRes.xml");
            documentResXml = getDocumentResXmlDocument();
            setDocumentResXmlDocument(documentResXml, format, img);
        } else {
            documentResXml = GarsaLixUtils.getDocument(zipFile, KGCommonUtils.converPath(documentResNode.getText(), "Doc_0/Document.xml"));
            setDocumentResXmlDocument(documentResXml, format, img);
        }
        return documentResXml;
    }

    /**
     * Takes the next ID as imgID and appends a MultiMedia with the upper-cased format (png becomes
     * PNG) and a MediaFile naming the stored image; a MultiMedias element is added when the root
     * has none.
     */
    private void setDocumentResXmlDocument(Document document, String format, String img) throws DocumentException {
        format = format.toUpperCase();
        imgID = ++maxID + "";
        Element root = document.getRootElement();
        Element multiMedias = root.element("MultiMedias");
        if (multiMedias == null) {
            multiMedias = root.addElement("ofd:MultiMedias");
        }
        Element multiMedia = multiMedias.addElement("ofd:MultiMedia");
        multiMedia.addAttribute("ID", imgID);
        multiMedia.addAttribute("Type", "Image");
        multiMedia.addAttribute("Format", format);
        Element mediaFile = multiMedia.addElement("ofd:MediaFile");
        mediaFile.addText(img);
    }

    /**
     * Empty Res root for a new DocumentRes file, with BaseLoc Res and an empty MultiMedias.
     */
    private Document getDocumentResXmlDocument() throws DocumentException {
        Document documentResXml = DocumentUtil.createDocument("ofd:Res");
        Element root = documentResXml.getRootElement();
        root.addAttribute("BaseLoc", "Res");
        root.addElement("ofd:MultiMedias");
        return documentResXml;
    }

    private String getCommonDataPhysicalBox(Document documentXml) {// Document.xml文档中取PhysicalBox方法,页的Area从此处获得
        return documentXml.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox").getText();// 以Document.xml为准
    }

    /**
     * Every caller reads Doc_0/Document.xml; getPhysicalBox reloads it from the zip rather than
     * using execute's in-memory copy.
     */
    private Document getDocumentXml(ZipFile zipFile) throws ZipException, DocumentException {
        return GarsaLixUtils.getDocument(zipFile, "Doc_0/Document.xml");
    }

    /**
     * Divides by a fixed factor, so 283.46457 becomes 100.
     */
    private float pxtomm(float px) {
        return px / 2.8346457f;
    }

    /**
     * Returns {width, height} of the decoded image after pxtomm; an IOException from ImageIO is
     * rethrown unchecked.
     */
    private float[] getImgInfo() {
        float width = 0f;
        float height = 0f;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(image);
            BufferedImage buf = ImageIO.read(in); //读取图片

            width = buf.getWidth(); //得到源图宽
            height = buf.getHeight(); //得到源图高

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        width = pxtomm(width);
        height = pxtomm(height);
        return new float[]{width, height};
    }

    /**
     * Asks ImageIO for every reader able to read the bytes and maps the JDK reader class to gif,
     * jpg, png or bmp. A later matching reader overwrites an earlier one, and "" is returned when
     * none matches. The local type shadows the int field, so this method never changes the
     * watermark mode.
     */
    private String getImageType(byte[] bs) throws IOException {
        String type = "";
        ByteArrayInputStream bais = null;
        MemoryCacheImageInputStream mcis = null;
        try {
            bais = new ByteArrayInputStream(bs);// 将字节数组放入ByteArrayInputStream中
            mcis = new MemoryCacheImageInputStream(bais);// 先将ByteArrayInputStream放入
            // MemoryCacheImageInputStream中；
            Iterator<ImageReader> itr = ImageIO.getImageReaders(mcis);// 将所有能读的ImageReader都加入到Iterator中
            while (itr.hasNext()) {
                ImageReader reader = itr.next();
                // 根据读取器类型判断图片格式
                if (reader instanceof GIFImageReader) {
                    type = "gif";
                } else if (reader instanceof JPEGImageReader) {
                    type = "jpg";
                } else if (reader instanceof PNGImageReader) {
                    type = "png";
                } else if (reader instanceof BMPImageReader) {
                    type = "bmp";
                }
            }
            return type;
        } finally {
            // Both streams are closed in finally and close failures are ignored, so only errors
            // from reading reach the caller.
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (mcis != null) {
                try {
                    mcis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

}
