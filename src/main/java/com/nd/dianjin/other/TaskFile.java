/*
 * A read-write RandomAccessFile that counts what it writes and reports the running total through
 * its task.
 */
package com.nd.dianjin.other;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The download's output file. Each write reports the bytes written so far in this run to the
 * task's onProgressUpdate.
 */
class TaskFile extends RandomAccessFile {
    private final DownloadTask task;
    /**
     * Starts at zero for each instance, so it leaves out bytes written before this file object was
     * made; only this write overload adds to it.
     */
    private int written;

    TaskFile(DownloadTask task, File file) throws FileNotFoundException {
        super(file, "rw");
        this.task = task;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        super.write(buffer, offset, count);
        written += count;
        task.publishProgress(written);
    }
}
