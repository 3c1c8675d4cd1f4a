/*
 * Holds six independent floats behind plain accessors with no checks, each 0 until set. Nothing
 * keeps llx below urx or lly below ury, and nothing ties x and y to the box.
 */
package com.garsalix.ofd.executes.entity;

/**
 * 关键字位置：关键字外框(llx, lly, urx, ury)与印章放置坐标(x, y)
 */
public class Position {
    private float llx;
    private float lly;
    private float urx;
    private float ury;
    /**
     * The placement point is stored apart from the box; no code here derives it from the four
     * bounds, so callers must set it themselves.
     */
    private float x;
    private float y;

    public float getLlx() {
        return llx;
    }

    public void setLlx(float llx) {
        this.llx = llx;
    }

    public float getLly() {
        return lly;
    }

    public void setLly(float lly) {
        this.lly = lly;
    }

    public float getUrx() {
        return urx;
    }

    public void setUrx(float urx) {
        this.urx = urx;
    }

    public float getUry() {
        return ury;
    }

    public void setUry(float ury) {
        this.ury = ury;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
