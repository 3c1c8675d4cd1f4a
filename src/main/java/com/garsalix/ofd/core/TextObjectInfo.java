/*
 * Mutable holder for one text object's content, bounds, transform values, font size, page range
 * and per-character coordinates. Setters store their values without checks. Getters return fields
 * as stored, except getCtma, getCtmd and gethScale, which treat 0 as unset. For example, if
 * setCtma is never called, getCtma writes 1.0 into the field and returns it. textX and textY start
 * as empty arrays, not null.
 */
package com.garsalix.ofd.core;

class TextObjectInfo {

    private int ID;
    // 文字内容
    private String text;
    // 文字横坐标
    private float bounX;
    // 文字纵坐标
    private float bounY;
    // 文字横宽
    private float bounW;
    // 文字竖高
    private float bounH;
    // 矩阵A
    private float ctma;
    // 矩阵D
    private float ctmd;
    // 矩阵E
    private float ctme;
    // 矩阵F
    private float ctmf;
    // 文字字号
    private float size;
    //横向缩放比例
    private float hScale;
    // 元件首次引用页
    private int pageIndexStart;
    // 元件末次引用页
    private int pageIndexEnd;
    // 单个字符串对应位置的X和Y坐标
    private Object[] textX = new Object[0];
    /**
     * The element type is Object, so nothing here limits what the arrays hold; readers must cast
     * each element. Both arrays start empty, so reading their length is valid until a setter
     * passes null.
     */
    private Object[] textY = new Object[0];
    //横向长度
    private float textW;
    //纵向长度
    private float textH;

    public int getID() {
        return ID;
    }

    public void setID(int iD) {
        ID = iD;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getBounX() {
        return bounX;
    }

    public void setBounX(float bounX) {
        this.bounX = bounX;
    }

    public float getBounY() {
        return bounY;
    }

    public void setBounY(float bounY) {
        this.bounY = bounY;
    }

    public float getBounW() {
        return bounW;
    }

    public void setBounW(float bounW) {
        this.bounW = bounW;
    }

    public float getBounH() {
        return bounH;
    }

    public void setBounH(float bounH) {
        this.bounH = bounH;
    }

    public float getCtma() {
        // Zero counts as unset: the getter stores 1.0 back into the field. An explicit setCtma(0)
        // therefore reads back as 1.0 and cannot be kept.
        if (ctma == 0) {
            ctma = 1.0f;
        }
        return ctma;
    }

    public void setCtma(float ctma) {
        this.ctma = ctma;
    }

    public float getCtmd() {
        // Same rule as getCtma: a stored 0 becomes 1.0 on first read and stays so.
        if (ctmd == 0) {
            ctmd = 1.0f;
        }
        return ctmd;
    }

    public void setCtmd(float ctmd) {
        this.ctmd = ctmd;
    }

    /**
     * ctme and ctmf have no default; 0 is returned as is.
     */
    public float getCtme() {
        return ctme;
    }

    public void setCtme(float ctme) {
        this.ctme = ctme;
    }

    public float getCtmf() {
        return ctmf;
    }

    public void setCtmf(float ctmf) {
        this.ctmf = ctmf;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public float gethScale() {
        // Same rule as the two scale getters above: 0 is replaced by 1.0 and kept.
        if (hScale == 0) {
            hScale = 1.0f;
        }
        return hScale;
    }

    public void sethScale(float hScale) {
        this.hScale = hScale;
    }

    /**
     * No check ties the start page to the end page; each value is returned exactly as set.
     */
    public int getPageIndexStart() {
        return pageIndexStart;
    }

    public void setPageIndexStart(int pageIndexStart) {
        this.pageIndexStart = pageIndexStart;
    }

    public int getPageIndexEnd() {
        return pageIndexEnd;
    }

    public void setPageIndexEnd(int pageIndexEnd) {
        this.pageIndexEnd = pageIndexEnd;
    }

    public Object[] getTextX() {
        return textX;
    }

    public void setTextX(Object[] textX) {
        this.textX = textX;
    }

    public Object[] getTextY() {
        return textY;
    }

    public void setTextY(Object[] textY) {
        this.textY = textY;
    }

    public float getTextW() {
        return textW;
    }

    public void setTextW(float textW) {
        this.textW = textW;
    }

    public float getTextH() {
        return textH;
    }

    public void setTextH(float textH) {
        this.textH = textH;
    }
}
