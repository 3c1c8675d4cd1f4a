/*
 * Runs one pipeline on the file system. A picture becomes a one-page OFD, a copy of it gets a text
 * watermark, and that copy is signed with a generated seal picture. The signed file is then read
 * back, and each signature is printed with its verification result. Each step reads the file the
 * previous step wrote in the output folder, so the blocks must run in this order.
 */
package com.garsalix.example;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.executes.OfdElectronicSeal4Image;
import com.garsalix.ofd.executes.OfdImageToOfd;
import com.garsalix.ofd.executes.OfdSignDetails;
import com.garsalix.ofd.executes.OfdWatermark;
import com.garsalix.ofd.executes.entity.SealInfo;
import com.garsalix.ofd.executes.entity.SignInfo;
import com.garsalix.ofd.signinter.SignatureInterNoCert;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * The README's example: a picture becomes an OFD, gets a text watermark and is signed with a
 * self-made seal at an XY place; the signature is then listed and verified.
 * Arguments: [output folder, default target/example] [picture, default one drawn here].
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The folder is made before anything else because every step writes into it; mkdirs also
        // creates missing parents and does nothing if the folder exists.
        File dir = new File(args.length > 0 ? args[0] : "target/example");
        dir.mkdirs();
        File picture = new File(dir, "picture.png");
        if (args.length > 1) {
            picture = new File(args[1]);
        } else {
            // Without a second argument, a 600 by 400 picture is drawn into picture.png, so the
            // example needs no input file.
            KGCommonUtils.createImage("Example document", new Font(Font.SERIF, Font.PLAIN, 40), Color.BLACK, picture, 600, 400);
        }

        OfdImageToOfd toOfd = new OfdImageToOfd();
        toOfd.setUrl(dir.getPath());
        toOfd.setFilename("example");
        toOfd.setImageurl(Collections.singletonList(picture.getPath()));
        toOfd.createOfd();
        // createOfd names its output after the filename with ".ofd" added, inside the url folder,
        // so the path is rebuilt here rather than returned.
        File ofd = new File(dir, "example.ofd");
        System.out.println("picture " + picture + " -> " + ofd);

        File marked = new File(dir, "example-watermark.ofd");
        OfdWatermark watermark = new OfdWatermark();
        watermark.setText("CONFIDENTIAL");
        watermark.execute(ofd.getPath(), marked.getPath());
        System.out.println("text watermark -> " + marked);

        File signed = new File(dir, "example-signed.ofd");
        byte[] sealPicture = GarsaLixUtils.getSealPicData("SEAL", 200f, 200f, new Font(Font.SERIF, Font.BOLD, 40), "red", 0, 1, null);
        // The 200 by 200 seal picture is placed as a 40 by 40 stamp, and setXY puts its lower-left
        // corner at 20, 20.
        OfdElectronicSeal4Image seal = new OfdElectronicSeal4Image(sealPicture, "png", 40, 40);
        seal.setInter(new SignatureInterNoCert());
        seal.setXY(20, 20);
        seal.execute(marked.getPath(), signed.getPath());
        System.out.println("signed with a self-made seal at (20, 20) -> " + signed);

        OfdSignDetails details = new OfdSignDetails();
        // The details job only reads the signed file, so no output path is passed.
        details.execute(signed.getPath(), null);
        for (SignInfo info : details.getSignInfos()) {
            SealInfo sealInfo = info.getSealInfo();
            // verifySign is given the same details object that read the signatures.
            boolean valid = info.verifySign(details);
            System.out.println("signature " + sealInfo.getIndex() + ": seal " + sealInfo.getSealName()
                    + ", pages " + Arrays.toString(sealInfo.getPagen()) + ", place " + sealInfo.getLlx() + " " + sealInfo.getLly()
                    + ", signed " + sealInfo.getSignDate() + ", verified " + valid + (valid ? "" : " (" + info.getFailReason() + ")"));
        }
    }
}
