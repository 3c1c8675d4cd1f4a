/*
 * Holds the parts shared by signature providers: fixed provider name, company and version strings,
 * seal lookup through the held OfdElectronicSeal4KG, an optional time-stamp service, and helpers
 * for closing streams and hashing a zip entry. Subclasses assign ofdElectronicSeal4KG themselves,
 * and getSeal dereferences it without a check.
 */
package com.garsalix.ofd.signinter;

import com.garsalix.encrypt.KGDefaultMessageDigest;
import com.garsalix.kgcore.SealInformation;
import com.garsalix.ofd.executes.OfdElectronicSeal4KG;
import com.garsalix.ofd.signinter.tsa.TimeStampInter;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

import net.lingala.zip4j.io.ZipInputStream;

public abstract class SignatureInterBase implements SignatureInter {

    protected GarsaLixUtils ofdUtils = new GarsaLixUtils();

    /**
     * Stays null unless a subclass assigns it, in which case getSeal throws NullPointerException.
     */
    protected OfdElectronicSeal4KG ofdElectronicSeal4KG;

    /**
     * Optional. SignatureInterByKey asks for a time stamp only when this is set.
     */
    protected TimeStampInter timeStampInter;

    public TimeStampInter getTimeStampInter() {
        return timeStampInter;
    }

    public void setTimeStampInter(TimeStampInter timeStampInter) {
        this.timeStampInter = timeStampInter;
    }

    @Override
    public SealInformation getSeal() throws IOException {
        return ofdElectronicSeal4KG.kgElectronicSeal.getSeal();
    }

    @Override
    public String getProviderName() {
        return "AlmeTix";
    }

    @Override
    public String getCompany() {
        return "AlmeTix";
    }

    @Override
    public String getVersion() {
        return "4.0";
    }


    /**
     * Closes each non-null argument in order. An IOException from one close ends the loop and is
     * swallowed, which leaves the remaining arguments unclosed.
     */
    protected void close(Closeable... closeables) {
        try {
            for (Closeable closeable : closeables) {
                if (closeable != null)
                    closeable.close();
            }
        } catch (IOException e) {
            // 关闭失败时忽略
        }
    }

    /**
     * Buffers the whole entry in memory, then hashes it with one update. Both the buffer and
     * content are closed, so the caller must not read content afterwards.
     */
    protected byte[] getSHA1HashData(ZipInputStream content) throws IOException {

        KGDefaultMessageDigest sha1 = new KGDefaultMessageDigest();
        ByteArrayOutputStream out = null;
        byte[] digestData = null;
        try {
            byte[] b = new byte[8192];
            int len = 0;
            out = new ByteArrayOutputStream();
            // read returns -1 at the end of the entry, and only the len bytes actually read are
            // copied.
            while ((len = content.read(b)) != -1) {
                out.write(b, 0, len);
            }
            sha1.update(out.toByteArray());
            digestData = sha1.digest();
        } finally {
            close(out);
            close(content);
        }
        return digestData;
    }


}
