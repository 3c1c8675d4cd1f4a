/*
 * Builds seal images with AWT. alpha turns a picture's white background transparent. TextToSignImg
 * draws text, with an optional oval or rectangle border, onto a transparent canvas and returns it
 * as PNG bytes, also writing them to a file when a path is given. toColor resolves the colour text
 * first as a Color constant name, then as hex.
 */
package com.garsalix.commons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * 图片工具类
 */
public class Utils {

    /**
     * 白色背景透明化
     *
     * @param image 原图
     * @return 白色像素透明的ARGB图片
     */
    public static BufferedImage alpha(BufferedImage image) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // The source alpha is dropped: only exact white RGB becomes fully transparent, and
                // every other pixel becomes opaque with its colour kept, so 0xFFFFFE stays
                // visible.
                int rgb = image.getRGB(x, y) & 0xFFFFFF;
                out.setRGB(x, y, rgb == 0xFFFFFF ? 0 : 0xFF000000 | rgb);
            }
        }
        return out;
    }

    /**
     * 根据文字生成签章图片（透明背景的PNG）
     *
     * @param text    签章文字
     * @param width   图片宽度
     * @param height  图片高度
     * @param font    文字字体
     * @param color   颜色，如 red、FF0000、#FF0000
     * @param angle   文字旋转角度
     * @param nBorder 边框：0 无，1 椭圆，2 矩形
     * @param outPath 输出路径，为null时不写文件
     * @return PNG图片数据
     */
    public static byte[] TextToSignImg(String text, Float width, Float height, Font font, String color, double angle,
                                       int nBorder, String outPath) {
        int w = width.intValue();
        int h = height.intValue();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(toColor(color));
        // Stroke width scales with the smaller side and is at least 2 px: a 200×150 image gets
        // 150/30 = 5. The border is inset by that width.
        int line = Math.max(2, Math.min(w, h) / 30);
        g.setStroke(new BasicStroke(line));
        if (nBorder == 1) {
            g.drawOval(line, line, w - 2 * line, h - 2 * line);
        } else if (nBorder == 2) {
            g.drawRect(line, line, w - 2 * line, h - 2 * line);
        }
        // Rotation comes after the border, so only the text turns, about the image centre.
        g.rotate(Math.toRadians(angle), w / 2.0, h / 2.0);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // Centres the text: x leaves equal space on both sides, and the baseline sits one ascent
        // below the top of a vertically centred line box.
        g.drawString(text, (w - fm.stringWidth(text)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
            if (outPath != null) {
                OutputStream fos = new FileOutputStream(outPath);
                try {
                    out.writeTo(fos);
                } finally {
                    fos.close();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    private static Color toColor(String color) {
        try {
            // Looks up a public static Color field by lower-cased name, so "RED" finds Color.red.
            // Unknown names fall back to hex, so FF0000 and #FF0000 both decode, and text that is
            // neither makes Color.decode throw NumberFormatException.
            return (Color) Color.class.getField(color.toLowerCase()).get(null);
        } catch (Exception e) {
            return Color.decode(color.startsWith("#") ? color : "#" + color);
        }
    }
}
