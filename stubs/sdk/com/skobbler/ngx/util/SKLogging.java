package com.skobbler.ngx.util;

import android.util.Log;

/**
 * Stand-in for the Skobbler map SDK's SKLogging, written from this app's calls: messages go to the
 * Android log under their tag; the level is kept in the text.
 */
public class SKLogging {

    public static void writeLog(String tag, String message, int level) {
        Log.d(tag, "[" + level + "] " + message);
    }
}
