/*
 * Thin wrappers that send debug and error messages to Android's log.
 */
package com.nd.dianjin.other;

import android.util.Log;

public class DownloadLog {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
