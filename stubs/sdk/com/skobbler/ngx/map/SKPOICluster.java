package com.skobbler.ngx.map;

/**
 * Stand-in for the Skobbler map SDK's SKPOICluster, written from this app's calls: a POI cluster, reported to onPOIClusterSelected;
 * the app's listener methods receive it and read nothing from it.
 */
public class SKPOICluster {
}
