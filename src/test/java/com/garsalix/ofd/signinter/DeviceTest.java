/*
 * Exercises the native seal device through Jna and SignatureInterByJna: provider info, the seal
 * list and PIN checks, that digests agree for an array and a stream, and that the whole seal ID
 * reaches the signature. signThroughTheDevice needs the OES_SEAL_FILE environment variable, since
 * it writes the seal there before signing. It then signs one OFD twice and checks each Sign_n
 * folder against digests and signatures recomputed through the same Jna calls.
 */
package com.garsalix.ofd.signinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsalix.TestFiles;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.core.Jna;
import com.garsalix.ofd.core.ProviderInfo;
import com.garsalix.ofd.executes.OfdElectronicSeal4KG;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The native seal device, through the stand-in library of stubs/oes.
 */
public class DeviceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deviceInformationAndPin() {
        Jna jna = new Jna();
        ProviderInfo info = jna.getProviderInfo();
        assertEquals("OES Stand-in", info.getName());
        assertEquals("1.0", info.getVersion());
        assertEquals("1", jna.getSealList());
        // Seal "1" is the ID that getSealList returns, and only the PIN differs between the two
        // checks, so a PIN one digit short must be refused.
        assertTrue(new SignatureInterByJna("1", "123456").verifyPin());
        assertFalse(new SignatureInterByJna("1", "12345").verifyPin());
    }

    @Test
    public void deviceTakesWholeBytes() throws Exception {
        Jna jna = new Jna();
        // A zero byte and bytes above 0x7F, so equal results show that both digest overloads pass
        // every byte to the device unchanged.
        byte[] binary = {(byte) 0xFF, 0, (byte) 0x80, 'a'};
        assertArrayEquals(jna.digest(binary, "1.2.156.10197.1.401"), jna.digest(new ByteArrayInputStream(binary), "1.2.156.10197.1.401"));
        // seal IDs that differ in their last Chinese character
        byte[] digest = jna.digest(binary, "1.2.156.10197.1.401");
        // Digest, file name, algorithm and time are the same for both calls, so only the seal ID
        // can make the two signatures differ.
        assertFalse(Arrays.equals(jna.sign("合同章甲", "签名.xml", digest, "1.2.156.10197.1.501", "20260101000000Z"),
                jna.sign("合同章乙", "签名.xml", digest, "1.2.156.10197.1.501", "20260101000000Z")));
    }

    @Test
    public void signThroughTheDevice() throws Exception {
        // The device takes its seal from this file, so it is written before the first signing;
        // Seal.esl is later compared with these exact bytes.
        byte[] sealData = TestFiles.v2Seal(TestFiles.pictureBytes(tmp.getRoot()), 0, 5);
        Files.write(Paths.get(System.getenv("OES_SEAL_FILE")), sealData);
        File ofd = TestFiles.imageOfd(tmp.getRoot(), "in", 2);
        Jna jna = new Jna();
        KGBase64 base64 = new KGBase64();
        // Each pass signs the already signed file again and adds a new signature, so pass n is
        // checked under Sign_n.
        for (int n = 0; n < 2; n++) {
            OfdElectronicSeal4KG seal = new OfdElectronicSeal4KG();
            seal.setInter(new SignatureInterByJna("1", "123456"));
            seal.setXY(10, 10);
            seal.execute(ofd.getPath(), null);

            String dir = "Doc_0/Signs/Sign_" + n + "/";
            assertArrayEquals(sealData, TestFiles.bytes(ofd, dir + "Seal.esl"));
            String xml = TestFiles.entry(ofd, dir + "Signature.xml");
            assertTrue(xml.contains("<ofd:SignatureMethod>1.2.156.10197.1.501</ofd:SignatureMethod>"));
            assertTrue(xml.contains("<ofd:References CheckMethod=\"1.2.156.10197.1.401\">"));
            // Each match pairs an entry path, with the leading slash dropped to match names inside
            // the package, with its base64 CheckValue; the path is also the assertion message.
            Matcher ref = Pattern.compile("FileRef=\"/([^\"]+)\"><ofd:CheckValue>([^<]+)<").matcher(xml);
            while (ref.find()) {
                assertArrayEquals(ref.group(1), jna.digest(TestFiles.bytes(ofd, ref.group(1)), "1.2.156.10197.1.401"),
                        base64.decode(ref.group(2)));
            }
            Matcher time = Pattern.compile("<ofd:SignatureDateTime>([^<]+)<").matcher(xml);
            assertTrue(time.find());
            // the device signs the digest of Signature.xml, which lists every file's CheckValue
            byte[] digest = jna.digest(TestFiles.bytes(ofd, dir + "Signature.xml"), "1.2.156.10197.1.401");
            // The SignatureDateTime read from the XML is passed back to sign, so the recomputed
            // value can be compared byte for byte with SignedValue.dat.
            assertArrayEquals(jna.sign("1", dir + "Signature.xml", digest, "1.2.156.10197.1.501", time.group(1)),
                    TestFiles.bytes(ofd, dir + "SignedValue.dat"));
        }
    }
}
