package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

/**
 * Stand-in for the Skobbler map SDK's SKPolyline, written from this app's calls: an overlay line
 * with an identifier, nodes, colours as {red, green, blue, alpha} from 0 to 1, an outline size in
 * pixels and a dotted outline pattern.
 */
public class SKPolyline {

    private int identifier;
    private List<SKCoordinate> nodes;
    private float[] color;
    private float[] outlineColor;
    private int outlineSize;
    private int outlineDottedPixelsSolid;
    private int outlineDottedPixelsSkip;

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public List<SKCoordinate> getNodes() {
        return nodes;
    }

    public void setNodes(List<SKCoordinate> nodes) {
        this.nodes = nodes;
    }

    public float[] getColor() {
        return color;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    public float[] getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(float[] outlineColor) {
        this.outlineColor = outlineColor;
    }

    public int getOutlineSize() {
        return outlineSize;
    }

    public void setOutlineSize(int outlineSize) {
        this.outlineSize = outlineSize;
    }

    public void setOutlineDottedPixelsSolid(int outlineDottedPixelsSolid) {
        this.outlineDottedPixelsSolid = outlineDottedPixelsSolid;
    }

    public void setOutlineDottedPixelsSkip(int outlineDottedPixelsSkip) {
        this.outlineDottedPixelsSkip = outlineDottedPixelsSkip;
    }
}
