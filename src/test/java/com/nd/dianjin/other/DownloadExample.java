/*
 * Drives a real download through DownloadManager under Robolectric, printing every broadcast until
 * a finished or failed one arrives, then prints the saved file's size.
 */
package com.nd.dianjin.other;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.nd.dianjin.appdownload.DownloadReceiver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The library's example: downloads -Dexample.url and prints each broadcast. Robolectric is the
 * device; this class does the host app's part.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void download() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Gives the data directory 1<<20 total, free and available blocks in Robolectric's StatFs.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        final boolean[] done = {false};
        context.registerReceiver(new DownloadReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int type = intent.getIntExtra("type", -1);
                // Type 1 ends a successful download and type 99 a failed one; either one stops the
                // loop below.
                done[0] |= type == 1 || type == 99;
                StringBuilder line = new StringBuilder("broadcast type " + type);
                for (String key : intent.getExtras().keySet())
                    line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                System.out.println(line);
            }
        }, new IntentFilter(DownloadReceiver.ACTION_DOWNLOAD), Context.RECEIVER_NOT_EXPORTED);
        String url = System.getProperty("example.url");
        new DownloadManager(context).startTask(url, "example");
        // Robolectric runs posted work and delivers broadcasts only when the main looper is idled,
        // so this loop idles it by hand. With no timeout, it waits as long as the download lasts.
        while (!done[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Uses the same folder and file-name rule as the library, so ".../app.apk?v=2" is saved as
        // app.apk.
        File file = new File(DownloadStorage.getDownloadPath(context), DownloadStorage.getFileName(url));
        System.out.println("saved " + file.getPath() + " (" + file.length() + " bytes)");
    }
}
