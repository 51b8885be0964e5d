package com.skobbler.ngx.map;

/**
 * Stand-in for the Skobbler map SDK's SKAnimationSettings, written from this app's calls: the app
 * only passes ANIMATION_NONE.
 */
public class SKAnimationSettings {

    public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();
}
