/*
 * Exercises the document jobs on small OFD files that TestFiles builds in a temporary folder for
 * each test. The jobs covered are image-to-OFD conversion, text and image watermarks, permissions,
 * the text and seal picture helpers, and the licence gate. Each test runs one job and then reads
 * zip entries back as strings. It checks the XML written, the IDs taken after MaxUnitID, and, for
 * refused jobs, that the input bytes are unchanged.
 */
package com.garsalix.ofd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsalix.TestFiles;
import com.garsalix.authorization.KGFacadeCglib;
import com.garsalix.authorization.KGLicense;
import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.executes.OfdImageToOfd;
import com.garsalix.ofd.executes.OfdPermission;
import com.garsalix.ofd.executes.OfdWatermark;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Image to OFD, watermarks, permissions, pictures and the licence check.
 */
public class OfdJobsTest {

    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so no test sees
     * another test's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void imagesBecomeOnePagePerPicture() throws Exception {
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "pictures", 12, 40);
        String document = TestFiles.entry(ofd, "Doc_0/Document.xml");
        assertEquals(12, TestFiles.count(document, "<ofd:Page "));
        for (int i = 0; i < 12; i++) { // page i shows picture i, 300 + 40i px wide at 96 dpi
            // The int cast truncates rather than rounds: for i = 1, 340 / 96 * 25.4 is 89.96, so
            // the expected box is "0 0 89 52".
            assertTrue(TestFiles.entry(ofd, "Doc_0/Pages/Page_" + i + "/Content.xml")
                    .contains("<ofd:PhysicalBox>0 0 " + (int) ((300 + 40 * i) / 96f * 25.4) + " 52</ofd:PhysicalBox>"));
        }
        assertTrue(document.contains("Pages/Page_1/Content.xml"));
        String res = TestFiles.entry(ofd, "Doc_0/DocumentRes.xml");
        // Both formats must appear, so the generated pictures mix PNG and JPG and each keeps its
        // own format.
        assertTrue(res.contains("Format=\"PNG\"") && res.contains("Format=\"JPG\""));
        assertNotNull(TestFiles.bytes(ofd, "Doc_0/Res/image_1.jpg"));
        // 300 x 200 px at 96 dpi is 79 x 52 mm
        assertTrue(TestFiles.entry(ofd, "Doc_0/Pages/Page_0/Content.xml").contains("<ofd:PhysicalBox>0 0 79 52</ofd:PhysicalBox>"));
        // The job builds the package in a working folder named after the filename and must delete
        // it once the .ofd is written.
        assertTrue("the working folder is removed", !new File(tmp.getRoot(), "pictures").exists());

        OfdImageToOfd toOfd = new OfdImageToOfd(); // a four-letter extension
        toOfd.setUrl(tmp.getRoot().getPath());
        toOfd.setFilename("long");
        toOfd.setImageurl(Collections.singletonList(TestFiles.picture(tmp.getRoot(), "long", "jpeg", 300).getPath()));
        toOfd.createOfd();
        // The .jpeg picture must be recorded as JPG, so the format is not taken from the extension
        // as it stands.
        assertTrue(TestFiles.entry(new File(tmp.getRoot(), "long.ofd"), "Doc_0/DocumentRes.xml").contains("Format=\"JPG\""));
    }

    /**
     * An empty picture list must raise a RuntimeException instead of producing a document with no
     * pages.
     */
    @Test(expected = RuntimeException.class)
    public void noPictureIsRefused() throws Exception {
        OfdImageToOfd toOfd = new OfdImageToOfd();
        toOfd.setUrl(tmp.getRoot().getPath());
        toOfd.setFilename("none");
        toOfd.setImageurl(new ArrayList<String>());
        toOfd.createOfd();
    }

    @Test
    public void textWatermarkOnEveryPage() throws Exception {
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 2);
        // MaxUnitID is read before the job runs, so every ID below is checked relative to it.
        int maxUnitId = TestFiles.maxUnitId(TestFiles.entry(ofd, "Doc_0/Document.xml"));
        File out = new File(tmp.getRoot(), "out.ofd");
        OfdWatermark watermark = new OfdWatermark();
        watermark.setText("机密");
        watermark.execute(ofd.getPath(), out.getPath());

        String document = TestFiles.entry(out, "Doc_0/Document.xml");
        assertTrue(document.contains("<ofd:Annotations>Annotations.xml</ofd:Annotations>"));
        assertTrue(document.contains("<ofd:PublicRes>PublicRes.xml</ofd:PublicRes>"));
        // one font, then per page an Annot and its TextObject, each taking the ID after MaxUnitID
        assertEquals(maxUnitId + 1 + 2 * 2, TestFiles.maxUnitId(document));
        // The font takes maxUnitId + 1, the first ID after the old MaxUnitID, and the annotation's
        // Font attribute must point at it.
        assertTrue(TestFiles.entry(out, "Doc_0/PublicRes.xml").contains("<ofd:Font ID=\"" + (maxUnitId + 1) + "\" FontName=\"宋体\"/>"));
        String annotations = TestFiles.entry(out, "Doc_0/Annotations.xml");
        assertTrue(annotations.contains("<ofd:FileLoc>/Doc_0/Pages/Page_1/Annotation.xml</ofd:FileLoc>"));
        String annotation = TestFiles.entry(out, "Doc_0/Pages/Page_0/Annotation.xml");
        assertEquals(1, TestFiles.count(annotation, "<ofd:Annot "));
        assertTrue(annotation.contains("Type=\"Watermark\"") && annotation.contains(">机密</ofd:TextCode>"));
        assertTrue(annotation.contains("Font=\"" + (maxUnitId + 1) + "\""));
        // Because an output path was given, the input must stay without annotations.
        assertNull("the input is left alone", TestFiles.entry(ofd, "Doc_0/Annotations.xml"));
        // the same instance marks every page of the next document too
        watermark.execute(TestFiles.imageOfd(tmp.getRoot(), "three", 3).getPath(), out.getPath());
        // Page_2 exists only in the three-page document, so this shows the instance marks pages of
        // the new input rather than reusing the earlier count.
        assertNotNull(TestFiles.entry(out, "Doc_0/Pages/Page_2/Annotation.xml"));
    }

    @Test
    public void tiledTextWatermark() throws Exception {
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 1);
        OfdWatermark watermark = new OfdWatermark();
        watermark.setText("机密");
        watermark.setFontSize(5);
        watermark.setDensity(0.5f);
        // A null output path makes the job write into the input file itself.
        watermark.execute(ofd.getPath(), null);
        String annotation = TestFiles.entry(ofd, "Doc_0/Pages/Page_0/Annotation.xml");
        // With font size 5 and density 0.5 the text is repeated over the page, giving more than
        // four annotations, each holding exactly one TextObject.
        assertTrue(TestFiles.count(annotation, "<ofd:Annot ") > 4);
        assertEquals(TestFiles.count(annotation, "<ofd:Annot "), TestFiles.count(annotation, "<ofd:TextObject "));
    }

    @Test
    public void imageWatermark() throws Exception {
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 1);
        int maxUnitId = TestFiles.maxUnitId(TestFiles.entry(ofd, "Doc_0/Document.xml"));
        OfdWatermark watermark = new OfdWatermark();
        watermark.setImage(TestFiles.pictureBytes(tmp.getRoot()));
        watermark.execute(ofd.getPath(), null);
        // font, image, Annot, ImageObject
        String imageId = String.valueOf(maxUnitId + 2);
        // The font has already taken maxUnitId + 1, so the image gets + 2, and its resource file
        // is named after that ID.
        assertNotNull(TestFiles.bytes(ofd, "Doc_0/Res/image_" + imageId + ".png"));
        assertTrue(TestFiles.entry(ofd, "Doc_0/DocumentRes.xml").contains("<ofd:MultiMedia ID=\"" + imageId + "\" Type=\"Image\" Format=\"PNG\">"));
        assertTrue(TestFiles.entry(ofd, "Doc_0/Pages/Page_0/Annotation.xml").contains("ResourceID=\"" + imageId + "\""));
        // Four new IDs are used: the font, the image, the Annot and the ImageObject.
        assertEquals(maxUnitId + 4, TestFiles.maxUnitId(TestFiles.entry(ofd, "Doc_0/Document.xml")));
    }

    @Test
    public void watermarkWritesTheFilesTheDocumentNames() throws Exception {
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 1);
        ZipFile zip = new ZipFile(ofd);
        // Document.xml is rewritten to point PublicRes and Annotations at non-default paths, and
        // the job must write to those paths.
        String document = TestFiles.entry(ofd, "Doc_0/Document.xml").replace("</ofd:CommonData>",
                "<ofd:PublicRes>Res/Public.xml</ofd:PublicRes></ofd:CommonData><ofd:Annotations>Annots/Annotations.xml</ofd:Annotations>");
        GarsaLixUtils.writeToZip(zip, "Doc_0/Document.xml", document.getBytes("UTF-8"));
        GarsaLixUtils.writeToZip(zip, "Doc_0/Res/Public.xml", ("<ofd:Res " + TestFiles.OFD_NS + " BaseLoc=\".\"/>").getBytes("UTF-8"));
        GarsaLixUtils.writeToZip(zip, "Doc_0/Annots/Annotations.xml", ("<ofd:Annotations " + TestFiles.OFD_NS + "/>").getBytes("UTF-8"));
        // a DocumentRes with colour spaces only
        GarsaLixUtils.writeToZip(zip, "Doc_0/DocumentRes.xml", ("<ofd:Res " + TestFiles.OFD_NS + " BaseLoc=\"Res\"><ofd:ColorSpaces/></ofd:Res>").getBytes("UTF-8"));
        OfdWatermark watermark = new OfdWatermark();
        watermark.setImage(TestFiles.pictureBytes(tmp.getRoot()));
        watermark.execute(ofd.getPath(), null);
        assertTrue(TestFiles.entry(ofd, "Doc_0/Res/Public.xml").contains("<ofd:Font "));
        assertTrue(TestFiles.entry(ofd, "Doc_0/Annots/Annotations.xml").contains("<ofd:FileLoc>/Doc_0/Pages/Page_0/Annotation.xml</ofd:FileLoc>"));
        assertTrue(TestFiles.entry(ofd, "Doc_0/DocumentRes.xml").contains("<ofd:MultiMedias><ofd:MultiMedia "));
        // The default file names must stay absent, which shows the job did not fall back to them.
        assertNull(TestFiles.entry(ofd, "Doc_0/PublicRes.xml"));
        assertNull(TestFiles.entry(ofd, "Doc_0/Annotations.xml"));
    }

    @Test
    public void permissionsAreWritten() throws Exception {
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 1);
        // MaxUnitID holds the largest ID in use, as in OFD files made elsewhere
        int largest = TestFiles.maxUnitId(TestFiles.entry(ofd, "Doc_0/Document.xml")) - 1;
        GarsaLixUtils.writeToZip(new ZipFile(ofd), "Doc_0/Document.xml", TestFiles.entry(ofd, "Doc_0/Document.xml")
                .replace("<ofd:MaxUnitID>" + (largest + 1) + "<", "<ofd:MaxUnitID>" + largest + "<").getBytes("UTF-8"));
        OfdPermission permission = new OfdPermission();
        permission.setEdit(false);
        permission.setCopics(3);
        // The two dates use different separators, and both must be copied unchanged into
        // ValidPeriod.
        permission.setStartDate("2020-01-01");
        permission.setEndDate("2030/12/31");
        permission.execute(ofd.getPath(), null);
        String document = TestFiles.entry(ofd, "Doc_0/Document.xml");
        Matcher m = Pattern.compile("<ofd:Permissions>(.*)</ofd:Permissions>").matcher(document);
        assertTrue(m.find());
        // The exact string fixes the element order Edit, Print, ValidPeriod, with Printable
        // written as true even though it was never set.
        assertEquals("<ofd:Edit>false</ofd:Edit><ofd:Print Printable=\"true\" Copies=\"3\"/>"
                + "<ofd:ValidPeriod StartDate=\"2020-01-01\" EndDate=\"2030/12/31\"/>", m.group(1));
        assertTrue(TestFiles.entry(ofd, "Doc_0/PublicRes.xml").contains("<ofd:Font ID=\"" + (largest + 1) + "\""));
        // The font takes largest + 1 and MaxUnitID ends at that same value, so the new ID follows
        // the largest one in use.
        assertEquals(largest + 1, TestFiles.maxUnitId(document));
    }

    @Test
    public void badDatesAreRefused() throws Exception {
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 1);
        byte[] before = Files.readAllBytes(ofd.toPath());
        // The first pair has a one-digit month and the second starts after it ends; each must
        // throw a message containing 时间.
        for (String[] dates : new String[][]{{"2020-1-01", "2030-01-01"}, {"2030-01-02", "2030-01-01"}}) {
            OfdPermission permission = new OfdPermission();
            permission.setStartDate(dates[0]);
            permission.setEndDate(dates[1]);
            try {
                permission.execute(ofd.getPath(), null);
                fail("accepted " + dates[0] + " to " + dates[1]);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("时间"));
            }
        }
        // Comparing the whole file shows that a refused job writes nothing.
        assertArrayEquals(before, Files.readAllBytes(ofd.toPath()));
    }

    @Test
    public void textImageHasTransparentGround() throws Exception {
        File png = new File(tmp.getRoot(), "text.png");
        KGCommonUtils.createImage("示例", new Font(Font.SERIF, Font.PLAIN, 32), Color.BLUE, png, 150, 60);
        BufferedImage image = ImageIO.read(png);
        // Shifting the ARGB value right by 24 leaves the alpha byte: 0 at the corner means the
        // background is transparent.
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        boolean drawn = false;
        for (int x = 0; x < 150; x++) {
            // Finding one fully opaque pixel along row 30 shows the text was actually drawn.
            drawn |= image.getRGB(x, 30) >>> 24 == 0xFF;
        }
        assertTrue(drawn);
    }

    @Test
    public void sealPicture() throws Exception {
        File png = new File(tmp.getRoot(), "seal.png");
        byte[] data = GarsaLixUtils.getSealPicData("合同专用章", 200f, 200f, new Font(Font.SERIF, Font.BOLD, 20), "FF0000", 0, 1, png.getPath());
        // When a path is given, the same bytes that are returned are also written to that file.
        assertArrayEquals(data, Files.readAllBytes(png.toPath()));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        assertEquals(200, image.getWidth());
        assertEquals("transparent ground", 0, image.getRGB(0, 0) >>> 24);
        // x 100 is the middle of the 200-pixel width, and y 6 lies on the ellipse border near the
        // top.
        assertEquals("red ellipse border", 0xFFFF0000, image.getRGB(100, 6));
    }

    @Test
    public void licenceIsRequired() throws Exception {
        try {
            // With no licence path set, license() must throw an IllegalArgumentException whose
            // message mentions 授权文件.
            KGLicense.license();
            fail("no licence file");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("授权文件"));
        }
        File lic = tmp.newFile("iSignature_Cloud_API.lic");
        Files.write(lic.toPath(), "AAAA".getBytes());
        // The path is set to a file with arbitrary content, and license() must still throw.
        KGLicense.setLicenseFilePath(lic.getPath());
        try {
            KGLicense.license();
            fail("a licence file is never accepted");
        } catch (RuntimeException e) {
            // refused
        } finally {
            // The licence path is static state, so it is reset in finally; otherwise later tests
            // in the same JVM would see it.
            KGLicense.setLicenseFilePath(null);
        }

        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 1);
        // On the proxy, setText runs without the check, but execute is checked and throws; the
        // missing Annotations.xml shows nothing was written.
        OfdWatermark proxy = (OfdWatermark) KGFacadeCglib.getInstance(OfdWatermark.class);
        proxy.setText("plain calls pass");
        try {
            proxy.execute(ofd.getPath(), null);
            fail("execute runs behind the licence check");
        } catch (IllegalArgumentException e) {
            assertNull(TestFiles.entry(ofd, "Doc_0/Annotations.xml"));
        }
        // An instance made with new goes through no proxy, so the same call succeeds.
        new OfdWatermark().execute(ofd.getPath(), null);
        assertNotNull(TestFiles.entry(ofd, "Doc_0/Annotations.xml"));
    }
}
