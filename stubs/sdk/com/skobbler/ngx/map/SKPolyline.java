package com.skobbler.ngx.map;

/**
 * Stand-in for the Skobbler map SDK's SKPolyline, written from this app's calls: an overlay line
 * with an identifier, nodes, colours as {red, green, blue, alpha} from 0 to 1, an outline size in
 * pixels and a dotted outline pattern.
 */
public class SKPolyline extends SKOverlay {

    private int outlineSize;
    private int outlineDottedPixelsSolid;
    private int outlineDottedPixelsSkip;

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
