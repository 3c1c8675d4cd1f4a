/*
 * Static helpers with no shared state. They pack an int's low 16 bits into two big-endian bytes,
 * join floats into space-separated text and resolve a path against the folder of a current path.
 * They also parse numeric tokens into a scaled float array, test a char's Unicode block and draw
 * text onto an image saved as PNG. Only StringToFloat calls another member: it runs its tokens
 * through parseGToFloat first.
 */
package com.garsalix.commons;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 通用工具类
 */
public class KGCommonUtils {

    /**
     * int转换为大端字节数组(big-endian)
     *
     * @param i int
     * @return byte[]
     */
    public static byte[] intToByteArray(final int i) {
        // Only two bytes are produced, so bits above the low 16 are dropped: 0x1234 gives {0x12,
        // 0x34}, and 70000 (0x11170) gives {0x11, 0x70}.
        byte[] result = new byte[2];
        result[0] = (byte) ((i >> 8) & 0xFF);
        result[1] = (byte) (i & 0xFF);
        return result;
    }

    /**
     * 将float[]数组转为字符串
     *
     * @param boundarys float[]数组
     * @return context 字符串
     */
    public static String array2String(float[] boundarys) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < boundarys.length; i++) {
            sb.append(boundarys[i]).append(" ");
        }
        // Each value is followed by a space and trim removes the last one, so {1.5f, 2f} yields
        // "1.5 2.0".
        return sb.toString().trim();
    }

    /**
     * 转换路径
     *
     * @param path        相对路径
     * @param currentPath 绝对路径
     * @return String 绝对路径
     */
    public static String converPath(String path, String currentPath) {
        String convertedPath = path;
        if (convertedPath.startsWith("/")) {
            convertedPath = convertedPath.substring(1);
        } else if (convertedPath.startsWith(".")) {
            // The prefix is currentPath up to and including its last slash, e.g. "Res/a.png"
            // against "Doc_0/Document.xml" gives "Doc_0/Res/a.png"; if currentPath has no slash,
            // path comes back as given.
            String parentDir = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
            convertedPath = parentDir + convertedPath;
        } else if (convertedPath.startsWith("..")) {
            String parentDir = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
            parentDir = parentDir.substring(0, parentDir.lastIndexOf("/") + 1);
            convertedPath = parentDir + convertedPath;
        } else {
            String parentDir = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
            convertedPath = parentDir + convertedPath;
        }
        return convertedPath;
    }

    /**
     * 将表示浮点数的字符串转换为浮点数，并乘以系数ctma
     *
     * @param s    数值字符串数组
     * @param str  决定结果长度的字符串(结果长度为其长度减一)
     * @param ctma 系数
     * @return 浮点数数组
     */
    public static float[] StringToFloat(String[] s, String str, float ctma) {
        float[] f = null;
        try {
            // The result gets one element fewer than str has characters; a str of length 0 makes
            // the size negative and lands in the NegativeArraySizeException handler, which returns
            // one element parsed from s[0].
            f = new float[str.length() - 1];

            List<String> gFloatList = parseGToFloat(s);
            // Tokens are replaced by their expansion only when it yields at least one entry.
            if (gFloatList.size() != 0) {
                s = new String[gFloatList.size()];
                gFloatList.toArray(s);

            }

            // A single token fills every slot: s {"2"}, str of length 4 and ctma 0.5 give {1, 1,
            // 1}.
            if (s.length == 1 && s.length != str.length()) {
                for (int i = 0; i < f.length; i++) {
                    f[i] = Float.parseFloat(s[0]) * ctma;
                }
                return f;
            } else if (s.length != 1 && s.length >= str.length() - 1) {
                for (int i = 0; i < f.length; i++) {
                    f[i] = Float.parseFloat(s[i]) * ctma;
                }
                return f;
            } else if (s.length < str.length()) {
                for (int i = 0; i < f.length; i++) {
                    if (i >= s.length) {
                        f[i] = Float.parseFloat(s[s.length - 1]) * ctma;
                    } else {
                        f[i] = Float.parseFloat(s[i]) * ctma;
                    }
                }
                return f;
            }
        } catch (NumberFormatException e) {
            for (int i = 0; i < f.length; i++) {
                f[i] = Float.parseFloat(s[2]) * ctma;
            }
            return f;
        } catch (NegativeArraySizeException e) {
            f = new float[1];
            f[0] = Float.parseFloat(s[0]);
        }
        return f;
    }

    /**
     * 解析字符串数组列表，将"g n v"展开为n个v
     *
     * @param s 字符串数组
     * @return 展开后的字符串列表
     */
    public static List<String> parseGToFloat(String[] s) {
        List<String> list = new ArrayList<>();
        int num = 0;
        String val = null;
        for (int j = 0; j < s.length; j++) {

            // A "g" or "G" token takes the next two tokens as a count and a value; it needs two
            // tokens after it or the index lookup throws, and a non-integer count throws
            // NumberFormatException.
            if (s[j].equals("g") || s[j].equals("G")) {
                num = Integer.parseInt(s[(j + 1)]);
                val = s[(j + 2)];
                for (int k = 0; k < num; k++) {
                    list.add(val);
                }
                // With the loop's own increment this skips the count and value, so
                // {"g","3","0.5","1"} becomes {"0.5","0.5","0.5","1"}.
                j += 2;
            } else {
                list.add(s[j]);
            }
        }

        return list;
    }

    /**
     * 判断字符是否属于中文字符或中文标点所在的Unicode区块
     */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                && ub != Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                && ub != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                && ub != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                && ub != Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                && ub != Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                && ub != Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return false;
        }
        return true;
    }

    /**
     * 利用awt生成图片
     */
    public static void createImage(String str, Font font, Color cl,
                                   File outFile, Integer width, Integer height) throws Exception {
        BufferedImage image = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_BGR);
        Graphics g = image.getGraphics();
        g.setClip(0, 0, width, height);
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        g.setColor(cl);
        g.setFont(font);

        Rectangle clip = g.getClipBounds();
        FontMetrics fm = g.getFontMetrics(font);
        int ascent = fm.getAscent();
        int descent = fm.getDescent();
        // Centres the text vertically: height 150, ascent 30 and descent 8 put the baseline at
        // (150 - 38) / 2 + 30 = 86.
        int y = (clip.height - (ascent + descent)) / 2 + ascent;
        // Copies start at x = 0, 680, ..., 3400, so an image narrower than 680 pixels shows only
        // the first.
        for (int i = 0; i < 6; i++) {//循环6次 横向绘制文字
            g.drawString(str, i * 680, y);
        }
        g.dispose();
        // The image passes through Utils.alpha before being written as PNG to outFile.
        ImageIO.write(Utils.alpha(image), "png", outFile);//保存文件
    }

    public static void main(String[] args) {
        String strOutFile = "C:/testCreateImg.png";
        try {
            // Demonstration run that writes a 150 by 150 image to a fixed path and only prints any
            // failure.
            KGCommonUtils.createImage("示例文字", new Font("微软雅黑", Font.PLAIN, 32), Color.BLUE, new File(strOutFile), 150, 150);//生成图片
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
