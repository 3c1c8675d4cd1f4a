/*
 * Holds one TextCode's text, its start x and y, and its DeltaX and DeltaY arrays, through plain
 * setters and getters; the text has a setter but no getter.
 */
package com.garsalix.ofd.core;

/**
 * One TextCode of a TextObject, as KGTextFinder reads it.
 */
class TextCodeInfo {

    private String codeText;
    private float x;
    private float y;
    /**
     * The arrays are stored as given, not copied.
     */
    private float[] deltaX;
    private float[] deltaY;

    public void setCodeText(String codeText) {
        this.codeText = codeText;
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

    public float[] getDeltaX() {
        return deltaX;
    }

    public void setDeltaX(float[] deltaX) {
        this.deltaX = deltaX;
    }

    public float[] getDeltaY() {
        return deltaY;
    }

    public void setDeltaY(float[] deltaY) {
        this.deltaY = deltaY;
    }
}
