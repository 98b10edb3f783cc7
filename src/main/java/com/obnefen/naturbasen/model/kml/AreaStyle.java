/*
 * Holds an area's label, line and polygon styling values as plain strings, exactly as given to the
 * constructor, with no parsing or checking. An instance cannot be changed once built and is
 * attached to an Area through its constructor or setStyle.
 */
package com.obnefen.naturbasen.model.kml;

public class AreaStyle {

    private String id;
    /**
     * Colours, scale and width are kept as text, so any conversion to numbers or colour values is
     * left to the code that reads them.
     */
    private String labelColor;
    private String labelScale;
    private String lineColor;
    private String lineWidth;
    private String polyColor;
    private String polyOutline;

    public AreaStyle(String id, String labelColor, String labelScale, String lineColor, String lineWidth, String polyColor, String polyOutline) {
        this.id = id;
        this.labelColor = labelColor;
        this.labelScale = labelScale;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.polyColor = polyColor;
        this.polyOutline = polyOutline;
    }

    public String getId() {
        return id;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public String getLabelScale() {
        return labelScale;
    }

    public String getLineColor() {
        return lineColor;
    }

    public String getLineWidth() {
        return lineWidth;
    }

    public String getPolyColor() {
        return polyColor;
    }

    public String getPolyOutline() {
        return polyOutline;
    }

    @Override
    public String toString() {
        // Prints every field by name, which is useful when logging parsed styles.
        return "Style{" +
                "id='" + id + '\'' +
                ", labelColor='" + labelColor + '\'' +
                ", labelScale='" + labelScale + '\'' +
                ", lineColor='" + lineColor + '\'' +
                ", lineWidth='" + lineWidth + '\'' +
                ", polyColor='" + polyColor + '\'' +
                ", polyOutline='" + polyOutline + '\'' +
                '}';
    }
}
