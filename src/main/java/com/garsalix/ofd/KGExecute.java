/*
 * Runs one page-based operation on an OFD package. execute(String, String) picks the working file,
 * opens it as a zip, settles the page list and passes both to the subclass's execute(int[],
 * ZipFile). The pagens field is refilled on every run from the setPagens choice, so a default page
 * list from one document never carries over to the next.
 */
package com.garsalix.ofd;

import com.garsalix.authorization.AuthorizationMethod;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.dom4j.DocumentException;

/**
 * OFD文档处理的基类：打开文档并对选定页执行具体操作
 */
public abstract class KGExecute {

    static {
        // Registers the BouncyCastle provider once, when the class is first loaded.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 1-based page numbers; every page of Doc_0 when not set.
     */
    protected int[] pagens;

    /** The pages given to setPagens, null for every page of each document. */
    private int[] chosenPagens;

    public void setPagens(int[] pagens) {
        this.chosenPagens = pagens;
    }

    protected abstract void execute(int[] pagens, ZipFile zipFile) throws DocumentException, IOException, ZipException;

    /**
     * 处理OFD文档
     *
     * @param inputPath  输入文档
     * @param outputPath 输出文档，为null时直接处理输入文档
     */
    @AuthorizationMethod
    public void execute(String inputPath, String outputPath) throws DocumentException, IOException, ZipException {
        File file = new File(inputPath);
        // Paths are compared in canonical form, so an output path that reaches the input file by
        // another route still edits the input in place instead of copying it onto itself.
        if (outputPath != null && !new File(outputPath).getCanonicalFile().equals(file.getCanonicalFile())) {
            file = new File(outputPath);
            Files.copy(new File(inputPath).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ZipFile zipFile = new ZipFile(file);
        pagens = chosenPagens;
        if (pagens == null) {
            pagens = new int[GarsaLixUtils.getTotalPage(zipFile)];
            for (int i = 0; i < pagens.length; i++) {
                pagens[i] = i + 1;
            }
        }
        execute(pagens, zipFile);
    }
}
