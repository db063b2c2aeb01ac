/*
 * Callbacks a download task makes when it starts, progresses and finishes.
 */
package com.nd.dianjin.other;

public interface DownloadListener {
    void onStarted(DownloadTask task);

    void onProgress(DownloadTask task);

    void onFinished(DownloadTask task, int errorCode);
}
