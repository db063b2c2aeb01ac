/*
 * Names the single broadcast action that carries every download state, so apps can filter their
 * receivers on it.
 */
package com.nd.dianjin.appdownload;

import android.content.BroadcastReceiver;

/**
 * Every download state is broadcast with ACTION_DOWNLOAD; the app registers its own receiver.
 */
public abstract class DownloadReceiver extends BroadcastReceiver {
    public static final String ACTION_DOWNLOAD = "com.nd.dianjin.appdownload.ACTION_DOWNLOAD";
}
