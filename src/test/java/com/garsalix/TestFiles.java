/*
 * Builds test inputs at run time: pictures drawn with AWT and written by ImageIO, OFD packages
 * either made by OfdImageToOfd or written entry by entry into a zip, seals of two kinds made with
 * BuildSealData and BuildZWSealData, and SM2 or RSA certificates. Zip readers and two small string
 * scanners let tests inspect what the code under test wrote. The static helpers keep no state
 * between calls; callers pass the folder to write into.
 */
package com.garsalix;

import com.garsalix.encrypt.KGSignature;
import com.garsalix.encrypt.SM2;
import com.garsalix.ofd.core.BuildSealData;
import com.garsalix.ofd.core.BuildZWSealData;
import com.garsalix.ofd.core.CertUtil;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.executes.OfdImageToOfd;
import com.garsalix.stubs.StubServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test data made at run time: pictures, OFD files and seals.
 */
public class TestFiles {

    /**
     * The ofd namespace declaration pasted into every root element that textOfd and page write.
     */
    public static final String OFD_NS = "xmlns:ofd=\"http://www.ofdspec.org/2016\"";

    /** A width x 200 picture with a red square on white, in png or jpg. */
    public static File picture(File dir, String name, String format, int width) throws IOException {
        // Height is fixed at 200, and the red square spans x 100 to 200, so a width under 200 cuts
        // it off.
        BufferedImage image = new BufferedImage(width, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, 200);
        g.setColor(Color.RED);
        g.fillRect(100, 50, 100, 100);
        g.dispose();
        File file = new File(dir, name + "." + format);
        // TYPE_INT_RGB has no alpha channel, which lets the jpg writer accept the image as well as
        // png.
        ImageIO.write(image, format, file);
        return file;
    }

    public static byte[] pictureBytes(File dir) throws IOException {
        // A 300 pixel wide png written as seal.png in dir, returned as raw bytes for use as seal
        // picture data.
        return java.nio.file.Files.readAllBytes(picture(dir, "seal", "png", 300).toPath());
    }

    public static File imageOfd(File dir, String name, int pages) throws Exception {
        // A step of 0 gives every page picture the same 300 pixel width.
        return imageOfd(dir, name, pages, 0);
    }

    /** An OFD made by OfdImageToOfd from pages pictures, png and jpg in turn, picture i 300 + step * i wide. */
    public static File imageOfd(File dir, String name, int pages, int step) throws Exception {
        List<String> pictures = new ArrayList<String>();
        for (int i = 0; i < pages; i++) {
            // Even indexes are png and odd ones jpg; with step 50, pictures 0, 1 and 2 are 300,
            // 350 and 400 wide.
            pictures.add(picture(dir, name + "_" + i, i % 2 == 0 ? "png" : "jpg", 300 + step * i).getPath());
        }
        OfdImageToOfd toOfd = new OfdImageToOfd();
        toOfd.setUrl(dir.getPath());
        toOfd.setFilename(name);
        toOfd.setImageurl(pictures);
        toOfd.createOfd();
        // The returned file assumes createOfd wrote name.ofd into the folder given by setUrl.
        return new File(dir, name + ".ofd");
    }

    /**
     * An OFD of two A4 pages holding TextObjects (page 1: "甲方签章处" at 20 100, page 2: "乙方"), and
     * custom tags whose tag file lacks its namespace declaration: Seal points at object 12 of page 2.
     */
    public static File textOfd(File dir) throws IOException {
        File file = new File(dir, "text.ofd");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // OFD.xml names Doc_0/Document.xml as the root, which in turn lists both page contents and
        // the custom tags file.
        put(zip, "OFD.xml", "<ofd:OFD " + OFD_NS + " Version=\"1.0\" DocType=\"OFD\"><ofd:DocBody><ofd:DocInfo>"
                + "<ofd:DocID>test</ofd:DocID></ofd:DocInfo><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>");
        // MaxUnitID 20 stays above every ID the pages use: objects 11 and 12 and layers 16 and 17.
        put(zip, "Doc_0/Document.xml", "<ofd:Document " + OFD_NS + "><ofd:CommonData><ofd:MaxUnitID>20</ofd:MaxUnitID>"
                + "<ofd:PageArea><ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox></ofd:PageArea></ofd:CommonData>"
                + "<ofd:Pages><ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/>"
                + "<ofd:Page ID=\"2\" BaseLoc=\"Pages/Page_1/Content.xml\"/></ofd:Pages>"
                + "<ofd:CustomTags>CustomTags.xml</ofd:CustomTags></ofd:Document>");
        put(zip, "Doc_0/Pages/Page_0/Content.xml", page(11, "甲方签章处"));
        put(zip, "Doc_0/Pages/Page_1/Content.xml", page(12, "乙方"));
        // FileLoc Tags/CustomTag.xml matches the entry written next under Doc_0.
        put(zip, "Doc_0/CustomTags.xml", "<ofd:CustomTags " + OFD_NS + "><ofd:CustomTag NameSpace=\"http://www.nits.org.cn/eGovDoc/2013\">"
                + "<ofd:FileLoc>Tags/CustomTag.xml</ofd:FileLoc></ofd:CustomTag></ofd:CustomTags>");
        // The fp prefix is never declared, and an unbound prefix is an error to a namespace-aware
        // XML parser; Title points at object 11 on page ID 1.
        put(zip, "Doc_0/Tags/CustomTag.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fp:Document><fp:Title>"
                + "<fp:ObjectRef PageRef=\"1\">11</fp:ObjectRef></fp:Title><fp:Seal><fp:Unit>"
                + "<fp:ObjectRef PageRef=\"2\">12</fp:ObjectRef></fp:Unit></fp:Seal></fp:Document>");
        // Closing writes the zip's central directory; without it the file cannot be opened as a
        // zip.
        zip.close();
        return file;
    }

    /**
     * Layer ID is id + 5, so object 11 sits in layer 16. DeltaX "g n 5" repeats a 5 unit advance n
     * times, one less than the character count, so "乙方" gives g 1 5.
     */
    private static String page(int id, String text) {
        return "<ofd:Page " + OFD_NS + "><ofd:Content><ofd:Layer ID=\"" + (id + 5) + "\">"
                + "<ofd:TextObject ID=\"" + id + "\" Boundary=\"20 100 60 10\" Font=\"3\" Size=\"5\">"
                + "<ofd:TextCode X=\"0\" Y=\"5\" DeltaX=\"g " + (text.length() - 1) + " 5\">" + text
                + "</ofd:TextCode></ofd:TextObject></ofd:Layer></ofd:Content></ofd:Page>";
    }

    private static void put(ZipOutputStream zip, String name, String xml) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // Strips any XML declaration the caller already wrote, so each entry starts with exactly
        // one; CustomTag.xml, which brings its own, would otherwise carry two.
        zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml.replaceFirst("^<\\?xml[^>]*>", ""))
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** The text of an entry of a zip file, or null when it is not there. */
    public static String entry(File zipFile, String name) throws IOException {
        // Decodes as UTF-8, matching how put writes each entry.
        byte[] data = bytes(zipFile, name);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] bytes(File zipFile, String name) throws IOException {
        // The ZipFile is closed in finally, including on the early null return and on read errors.
        ZipFile zip = new ZipFile(zipFile);
        try {
            // getEntry takes the full path inside the zip, such as Doc_0/Document.xml.
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                return null;
            }
            InputStream in = zip.getInputStream(entry);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            return out.toByteArray();
        } finally {
            zip.close();
        }
    }

    /** A self-made v2 seal (BuildSealData, local flow) valid from startYearsAgo for period years. */
    public static byte[] v2Seal(byte[] picture, int startYearsAgo, long period) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.YEAR, -startYearsAgo);
        // Start is now minus startYearsAgo years, rendered as UTC time text for the builder.
        String time = new DERUTCTime(start.getTime()).toString();
        // The same time fills both time arguments; CryptoTest shows that validity then ends period
        // years after it, and the picture is 40 by 40.
        BuildSealData sealData = new BuildSealData("测试章", null, "png", picture, 40, 40, time, time, period);
        byte[] toSign = sealData.getToSignData();
        // The to-sign bytes are built once and used for both the signature and the final seal, so
        // the signature covers exactly what the seal embeds; signing uses SM3 with null for
        // getSignData's other three arguments.
        return sealData.getSealData(toSign, sealData.getSignData(toSign, null, null, null, KGHashType.HASH_TYPE_SM3));
    }

    /** A v4 seal made with BuildZWSealData and signed by key, valid from now for 5 years. */
    public static byte[] v4Seal(Key key, byte[] picture, String esid) throws IOException {
        // Generalized time carries a four-digit year; CryptoTest reads the year back from the
        // first four characters.
        String time = new DERGeneralizedTime(new Date()).getTimeString();
        // Version 1, a 40 by 40 picture and 5 years; the three trailing nulls take the place of
        // the parallel arrays that CryptoTest fills.
        byte[] sealInfo = new BuildZWSealData("国标章", key.cert, 1, "png", picture, 40f, 40f, time, time, 5, esid,
                null, null, null).GetToSignData();
        // StubServer signs the seal info with key.pair and wraps it together with key.cert into a
        // complete v4 seal.
        return StubServer.signV4Seal(sealInfo, key.cert, key.pair);
    }

    /** An SM2 key pair with its self-signed certificate. */
    public static class Key {
        /**
         * Each Key makes a fresh SM2 pair, so keys from different instances never share a
         * certificate.
         */
        public final AsymmetricCipherKeyPair pair = SM2.getInstance().ecc_key_pair_generator.generateKeyPair();
        public final byte[] cert;

        public Key() throws Exception {
            // Field initializers run before the constructor body, so the pair already exists here
            // and cert is always built for it.
            cert = CertUtil.buildCert(pair);
        }
    }

    /** A self-signed SHA1withRSA certificate, CN=test, for pair. */
    public static X509Certificate rsaCert(KeyPair pair, Date notBefore, Date notAfter) throws Exception {
        X500Name name = new X500Name("CN=test");
        // Issuer and subject are the same name, and the serial is notBefore in milliseconds, so
        // two certificates with the same notBefore share a serial.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(notBefore.getTime()), notBefore, notAfter, name, pair.getPublic())
                .build(new JcaContentSignerBuilder(KGSignature.SHA1WITHRSA).build(pair.getPrivate())));
    }

    public static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so count("aXbX", "X") is 2; quote makes part
        // match literally.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    public static int maxUnitId(String document) {
        Matcher m = Pattern.compile("<ofd:MaxUnitID>(\\d+)</ofd:MaxUnitID>").matcher(document);
        // Only the first match counts; -1 means the document has no MaxUnitID element.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }
}
