package com.skobbler.ngx;

import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.navigation.SKAdvisorSettings;

/**
 * Stand-in for the Skobbler map SDK's SKMapsInitSettings, written from this app's calls: keeps
 * the resource path, the map style and the advisor settings.
 */
public class SKMapsInitSettings {

    private String mapResourcesPath;
    private SKMapViewStyle mapStyle;
    private SKAdvisorSettings advisorSettings = new SKAdvisorSettings();

    public void setMapResourcesPaths(String mapResourcesPath, SKMapViewStyle mapStyle) {
        this.mapResourcesPath = mapResourcesPath;
        this.mapStyle = mapStyle;
    }

    public SKAdvisorSettings getAdvisorSettings() {
        return advisorSettings;
    }

    public void setAdvisorSettings(SKAdvisorSettings advisorSettings) {
        this.advisorSettings = advisorSettings;
    }
}
