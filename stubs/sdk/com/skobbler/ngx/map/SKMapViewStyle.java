package com.skobbler.ngx.map;

/**
 * Stand-in for the Skobbler map SDK's SKMapViewStyle, written from this app's calls: a style
 * folder and file name.
 */
public class SKMapViewStyle {

    private final String resourceFolderPath;
    private final String styleFileName;

    public SKMapViewStyle(String resourceFolderPath, String styleFileName) {
        this.resourceFolderPath = resourceFolderPath;
        this.styleFileName = styleFileName;
    }
}
