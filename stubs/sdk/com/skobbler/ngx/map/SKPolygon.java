package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

/**
 * Stand-in for the Skobbler map SDK's SKPolygon, written from this app's calls: an overlay with an
 * identifier, nodes, and fill and outline colours as {red, green, blue, alpha} from 0 to 1.
 */
public class SKPolygon {

    private int identifier;
    private List<SKCoordinate> nodes;
    private float[] color;
    private float[] outlineColor;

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
}
