/*
 * Pairs a colour int with its display name; the setters return this so an item can be built in one
 * chained expression.
 */
package valnorex.android.phonecodeslib.model;

/**
 * A colour of the settings spinners.
 */
public class ColorItem {
    private int color;
    private String colorName;

    public int getColor() {
        return color;
    }

    public ColorItem setColor(int color) {
        this.color = color;
        return this;
    }

    public String getColorName() {
        return colorName;
    }

    public ColorItem setColorName(String colorName) {
        this.colorName = colorName;
        return this;
    }
}
