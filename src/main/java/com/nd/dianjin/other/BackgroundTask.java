/*
 * Runs one piece of work off the main thread and hands its progress and result back through the
 * main looper, in the order they were posted.
 */
package com.nd.dianjin.other;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a thread of its own, so that several tasks run at once, and delivers
 * progress and the result on the main thread. A task runs once; later execute calls do nothing.
 */
public abstract class BackgroundTask {
    /**
     * Bound to the main looper when the task is built, so execute and publishProgress may be
     * called from any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean executed;

    public abstract void onPreExecute();

    public abstract Object doInBackground(Object... params);

    public abstract void onProgressUpdate(Object... values);

    public abstract void onPostExecute(Object result, String resultText);

    /**
     * The callers pass the task's URL as resultText, which onPostExecute receives back, and false
     * for the flag, which changes nothing here.
     */
    public final synchronized void execute(final String resultText, boolean flag, final Object... params) {
        if (executed)
            return;
        executed = true;
        // Runs synchronously on the calling thread, before the worker thread starts.
        onPreExecute();
        new Thread(new Runnable() {
            public void run() {
                final Object result = doInBackground(params);
                // Posted after any progress published before doInBackground returned, so
                // onPostExecute runs after those onProgressUpdate calls.
                handler.post(new Runnable() {
                    public void run() {
                        onPostExecute(result, resultText);
                    }
                });
            }
        }).start();
    }

    protected final void publishProgress(final Object... values) {
        handler.post(new Runnable() {
            public void run() {
                onProgressUpdate(values);
            }
        });
    }
}
