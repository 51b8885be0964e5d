package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

/**
 * Part of the stand-in for the Skobbler map SDK: what its polygons and polylines share, as this
 * app sets them: an identifier, nodes, and colours as {red, green, blue, alpha} from 0 to 1.
 */
abstract class SKOverlay {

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
