package com.skobbler.ngx.map;

/**
 * Stand-in for the Skobbler map SDK's SKPolygon, written from this app's calls: an overlay with an
 * identifier, nodes, and fill and outline colours (SKOverlay).
 */
public class SKPolygon extends SKOverlay {
}
