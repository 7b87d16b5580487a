/*
 * Holds the colour and value of one pie slice; PieGraph gives it an angle in proportion to its
 * value and paints it in that colour.
 */
package com.elnevik.web_monitor_pro.utils;

public class PieSlice {

    private int color;
    private float value;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
