/*
 * Persists the task list in one private SharedPreferences file and picks where downloaded files
 * are saved. Each URL gets its own keys, built from a prefix plus the URL. The save methods write
 * title and state together, and pausing adds progress. getTaskRecords rebuilds the list by
 * scanning the state keys. removeTask deletes all three keys, so the task drops out of that scan.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved task list, in SharedPreferences: for each URL its title, its state ("running",
 * "waiting" or "pause") and, once paused, its progress as a float string.
 */
public class DownloadStorage {
    public static final String downloadPath =
            new File(Environment.getExternalStorageDirectory(), "download").getPath();

    private static final String TITLE = "title:";
    private static final String STATE = "state:";
    private static final String PROGRESS = "progress:";

    public static class TaskRecord {
        public String url;
        public String title;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("download_tasks", Context.MODE_PRIVATE);
    }

    /**
     * The download folder on external storage, or the app's files folder when external storage
     * is not mounted.
     */
    public static String getDownloadPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return downloadPath;
        return context.getFilesDir().getPath();
    }

    public static String getFileName(String url) {
        // Takes only the last path segment, without the query: ".../file.bin?slow" gives
        // "file.bin", so URLs that differ only by query share one file name.
        return Uri.parse(url).getLastPathSegment();
    }

    private static void saveTask(Context context, String url, String title, String state) {
        // commit writes synchronously, so the state is on disk before this returns.
        prefs(context).edit().putString(TITLE + url, title).putString(STATE + url, state).commit();
    }

    public static void saveRunningTask(Context context, String url, String title) {
        saveTask(context, url, title, "running");
    }

    public static void saveWaitingTask(Context context, String url, String title) {
        saveTask(context, url, title, "waiting");
    }

    public static void savePausedTask(Context context, String url, String progress) {
        // Leaves the title untouched, so the record keeps the title from its earlier save.
        prefs(context).edit().putString(STATE + url, "pause").putString(PROGRESS + url, progress).commit();
    }

    public static String getTaskState(Context context, String url) {
        // An empty string means the URL has no saved state.
        return prefs(context).getString(STATE + url, "");
    }

    public static String getTaskProgress(Context context, String url) {
        return prefs(context).getString(PROGRESS + url, "");
    }

    public static List<TaskRecord> getTaskRecords(Context context) {
        List<TaskRecord> records = new ArrayList<TaskRecord>();
        SharedPreferences prefs = prefs(context);
        for (String key : prefs.getAll().keySet()) {
            // Only state keys are counted, so a URL with a title but no state is not listed. The
            // list follows the map's key order, not save order.
            if (key.startsWith(STATE)) {
                TaskRecord record = new TaskRecord();
                record.url = key.substring(STATE.length());
                record.title = prefs.getString(TITLE + record.url, "");
                records.add(record);
            }
        }
        return records;
    }

    public static void removeTask(Context context, String url) {
        prefs(context).edit().remove(TITLE + url).remove(STATE + url).remove(PROGRESS + url).commit();
    }
}
