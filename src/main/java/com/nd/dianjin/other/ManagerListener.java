/*
 * Turns task callbacks into manager calls: progress becomes a type-0 broadcast, and success hands
 * the task to the manager's completion step.
 */
package com.nd.dianjin.other;

/**
 * Carries a task's results back into its manager. A failed task is broadcast as type 99 and then
 * paused, so that resumeTask retries it from the bytes on disk.
 */
class ManagerListener implements DownloadListener {
    private final DownloadManager manager;

    ManagerListener(DownloadManager manager) {
        this.manager = manager;
    }

    public void onStarted(DownloadTask task) {
    }

    public void onProgress(DownloadTask task) {
        manager.broadcastState(0, task, 0);
    }

    public void onFinished(DownloadTask task, int errorCode) {
        if (errorCode == 0) {
            manager.onTaskCompleted(task);
        } else {
            // Broadcast before pausing, so receivers see the type-99 failure ahead of the pause
            // that follows.
            manager.broadcastState(99, task, errorCode);
            manager.pauseTask(task.getUrl());
        }
    }
}
