/*
 * Exercises DownloadManager end to end against a local HTTP server, collecting every broadcast and
 * idling the main looper by hand until the expected type arrives. Each test starts tasks and waits
 * for broadcasts such as 6 (added), 0 (progress), 1 (finished), 3 (paused), 4 (deleted) and 99
 * (failed). It then checks the saved bytes against BODY, the Range header the server saw and the
 * stored state. The server fakes partial content, a missing length, truncation, a 404 and held
 * responses, chosen by the URL's query.
 */
package com.nd.dianjin.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.nd.dianjin.appdownload.DownloadReceiver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * 64 KiB from a fixed seed, so the server and the assertions see the same bytes on every run;
     * that is 16 chunks of 4096.
     */
    private static final byte[] BODY = new byte[64 * 1024];
    static {
        new Random(1).nextBytes(BODY);
    }

    /**
     * Filled by the receiver whenever the main looper is idled, which await does on the test
     * thread.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;
    private Server server;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Registers 1<<20 total, free and available blocks for the data directory in the shadowed
        // StatFs.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        context.registerReceiver(new DownloadReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(DownloadReceiver.ACTION_DOWNLOAD), Context.RECEIVER_NOT_EXPORTED);
        // Port 0 lets the system pick a free port.
        server = new Server(0);
    }

    @After
    public void tearDown() {
        // Stops whichever server the field holds at that point, including one a test recreated.
        server.stop();
    }

    @Test
    public void downloadsFileAndBroadcastsAddedThenFinished() throws Exception {
        DownloadManager manager = new DownloadManager(context);
        String url = server.url("file.bin");
        manager.startTask(url, "file");
        await(1, url);
        // The set keeps first-arrival order and drops repeats, so the many progress broadcasts
        // collapse: 6,0,0,0,1 becomes [6,0,1].
        assertEquals(Arrays.asList(6, 0, 1), new ArrayList<Integer>(new LinkedHashSet<Integer>(types(url))));
        assertArrayEquals(BODY, read("file.bin"));
        // A finished task leaves the manager.
        assertFalse(manager.containsTask(url));
    }

    @Test
    public void fourthTaskWaitsUntilASlotFrees() throws Exception {
        DownloadManager manager = new DownloadManager(context);
        for (int i = 0; i < 4; i++)
            manager.startTask(server.url(i + ".bin"), "task " + i);
        // The same URL as the fourth start, started again under another title; only one type-6
        // broadcast may follow.
        String fourth = server.url("3.bin");
        manager.startTask(fourth, "again");
        // After three other starts, the fourth is added as waiting.
        assertTrue(await(6, fourth).getBooleanExtra("is_waiting", false));
        await(5, fourth);
        // Some task finishes (type 1) before the fourth gets its type 5, so the fourth waits for a
        // freed slot.
        assertTrue(indexOf(1, null) < indexOf(5, fourth));
        assertEquals(1, Collections.frequency(types(fourth), 6));
    }

    @Test
    public void pausedTaskKeepsItsBytesAndResumesWithRange() throws Exception {
        DownloadManager manager = new DownloadManager(context);
        // The slow query paces 16 chunks 50 ms apart, about 800 ms in all, which leaves time to
        // pause midway.
        String url = server.url("file.bin?slow");
        manager.startTask(url, "file");
        await(0, url);
        manager.pauseTask(url);
        // The pause broadcast carries progress as a float string.
        assertTrue(Float.parseFloat(await(3, url).getStringExtra("progress_progress")) > 0);
        Thread.sleep(300); // the cancelled transfer stops after its current chunk
        long kept = new File(context.getFilesDir(), "file.bin").length();
        // The kept size must lie strictly between empty and complete, for example 12288 of 65536
        // bytes.
        assertTrue(kept > 0 && kept < BODY.length);
        manager.resumeTask(url);
        await(1, url);
        // The server records the path plus the Range header, so a resume from 12288 bytes appears
        // as "/file.bin bytes=12288-".
        assertTrue(server.requests.contains("/file.bin bytes=" + kept + "-"));
        assertArrayEquals(BODY, read("file.bin"));

        String whole = server.url("whole.bin?whole"); // no Range honoured, no length given
        // 1000 stale bytes sit on disk and the server ignores Range, so the result must equal BODY
        // exactly, not the stale bytes followed by the body.
        Files.write(new File(context.getFilesDir(), "whole.bin").toPath(), Arrays.copyOf(BODY, 1000));
        manager.startTask(whole, "whole");
        await(1, whole);
        assertArrayEquals(BODY, read("whole.bin"));
    }

    @Test
    public void pauseAllPausesRunningAndWaitingTasks() throws Exception {
        DownloadManager manager = new DownloadManager(context);
        for (int i = 0; i < 4; i++)
            manager.startTask(server.url(i + ".bin"), "task " + i);
        // Three tasks are running and the fourth is waiting; each must get a type-3 broadcast and
        // stay in the manager.
        manager.pauseAll();
        for (int i = 0; i < 4; i++) {
            await(3, server.url(i + ".bin"));
            assertTrue(manager.containsTask(server.url(i + ".bin")));
        }
    }

    @Test
    public void deleteDropsRunningAndPausedTasksWithTheirFiles() throws Exception {
        DownloadManager manager = new DownloadManager(context);
        for (int i = 0; i < 4; i++)
            manager.startTask(server.url(i + ".bin?slow"), "task " + i);
        // Four slow starts leave 3.bin waiting; 0.bin keeps running and 1.bin is paused below.
        String running = server.url("0.bin?slow");
        String paused = server.url("1.bin?slow");
        await(0, running);
        await(0, paused);
        manager.deleteTask(running);
        await(4, running);
        // Deleting the running task frees a slot, so the waiting 3.bin gets its type 5.
        await(5, server.url("3.bin?slow"));
        manager.pauseTask(paused);
        // A paused task is deleted too and must produce the same type-4 broadcast.
        manager.deleteTask(paused);
        await(4, paused);
        // Lets the cancelled transfers stop before the files are checked.
        Thread.sleep(300);
        for (String url : new String[] {running, paused}) {
            assertFalse(new File(context.getFilesDir(), DownloadStorage.getFileName(url)).exists());
            assertFalse(manager.containsTask(url));
            // Storage keeps no state for a deleted URL.
            assertEquals("", DownloadStorage.getTaskState(context, url));
        }
    }

    @Test
    public void newManagerRestoresPausedWaitingAndRunningTasks() throws Exception {
        DownloadManager first = new DownloadManager(context);
        String paused = server.url("0.bin?slow");
        first.startTask(paused, "paused");
        await(0, paused);
        server.gate = new CountDownLatch(1); // later transfers write nothing until the gate opens
        for (int i = 1; i < 4; i++)
            first.startTask(server.url(i + ".bin"), "task " + i);
        // Pausing 0.bin frees its slot for 3.bin, which the second manager later finds saved as
        // running.
        first.pauseTask(paused);
        String progress = await(3, paused).getStringExtra("progress_progress");
        String waiting = server.url("4.bin");
        // A fifth start, with three tasks running, is saved as waiting.
        first.startTask(waiting, "waiting");
        Thread.sleep(300);
        // From here on, only broadcasts that follow are inspected.
        broadcasts.clear();

        // Built from the saved records before the first manager pauses anything, so it reads the
        // running, waiting and paused states as they were saved.
        DownloadManager second = new DownloadManager(context);
        first.pauseAll(); // the first manager's transfers stop, as if its process had died
        for (int i = 1; i < 4; i++)
            assertFalse(await(6, server.url(i + ".bin")).getBooleanExtra("is_waiting", true));
        assertTrue(await(6, waiting).getBooleanExtra("is_waiting", false));
        // A paused task is restored without any type-6 broadcast.
        assertEquals(-1, indexOf(6, paused));
        second.resumeTask(paused);
        second.pauseTask(paused);
        // The gate is still closed, so the resumed transfer wrote nothing and the progress matches
        // the saved value.
        assertEquals(progress, await(3, paused).getStringExtra("progress_progress"));
        second.resumeTask(paused);
        // Opening the gate lets the held transfers run to completion.
        server.gate.countDown();
        await(1, paused);
        assertArrayEquals(BODY, read("0.bin"));
    }

    @Test
    public void failuresBroadcastTheirCodeAndLeaveTheTaskPaused() throws Exception {
        DownloadManager manager = new DownloadManager(context);
        // With BODY already on disk, the test expects error 4; the server answers 416 to any Range
        // starting at or past 65536.
        Files.write(new File(context.getFilesDir(), "whole.bin").toPath(), BODY);
        manager.startTask(server.url("whole.bin"), "whole");
        assertEquals(4, await(99, server.url("whole.bin")).getIntExtra("error_code", -1));
        manager.startTask(server.url("gone.bin?missing"), "gone");
        // A 404 response is expected to fail with error 7.
        assertEquals(7, await(99, server.url("gone.bin?missing")).getIntExtra("error_code", -1));
        // The short query sends 32768 of 65536 bytes with a matching Content-Length; error 2 is
        // expected.
        manager.startTask(server.url("cut.bin?short"), "cut");
        Thread.sleep(500); // the main looper runs only after the transfer has failed
        assertEquals(2, await(99, server.url("cut.bin?short")).getIntExtra("error_code", -1));

        // With the server gone, the connection fails, which also gives error 2 along with the
        // message getErrorMessage returns for it.
        server.stop();
        String url = server.url("file.bin");
        manager.startTask(url, "file");
        Intent failed = await(99, url);
        assertEquals(2, failed.getIntExtra("error_code", -1));
        assertEquals(DownloadTask.getErrorMessage(context, 2), failed.getStringExtra("error_info"));
        // ManagerListener broadcasts the failure and then pauses, so a type-3 broadcast follows.
        await(3, url);
        // Reopened on the same port so the saved URL still resolves.
        server = new Server(server.port());
        manager.resumeTask(url);
        await(1, url);
        assertArrayEquals(BODY, read("file.bin"));
    }

    @Test
    public void errorCodesOutOfRangeMapToTheLastEntry() {
        // Codes 8, 9 and -1 must all give the same message.
        String unknown = DownloadTask.getErrorMessage(context, 8);
        assertEquals(unknown, DownloadTask.getErrorMessage(context, 9));
        assertEquals(unknown, DownloadTask.getErrorMessage(context, -1));
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(context.getFilesDir(), name).toPath());
    }

    /**
     * Lists the types for one URL in arrival order, with repeats kept.
     */
    private List<Integer> types(String url) {
        List<Integer> types = new ArrayList<Integer>();
        for (Intent intent : broadcasts)
            if (url.equals(intent.getStringExtra("file_url")))
                types.add(intent.getIntExtra("type", -1));
        return types;
    }

    /** The index of the first broadcast of this type for this URL, or for any URL when null. */
    private int indexOf(int type, String url) {
        for (int i = 0; i < broadcasts.size(); i++) {
            Intent intent = broadcasts.get(i);
            if (intent.getIntExtra("type", -1) == type
                    && (url == null || url.equals(intent.getStringExtra("file_url"))))
                return i;
        }
        return -1;
    }

    /** Runs the main looper until a broadcast of this type for this URL has arrived. */
    private Intent await(int type, String url) throws InterruptedException {
        // Runs at most 1000 rounds of idling plus a 10 ms sleep, about ten seconds, before
        // failing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (indexOf(type, url) >= 0)
                return broadcasts.get(indexOf(type, url));
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast of type " + type + " for " + url);
    }

    /**
     * Serves BODY at any path on 127.0.0.1, from the offset of "Range: bytes=N-"; a "slow" query
     * paces it, "whole" sends all of it with no length, "short" only half, "missing" a 404, and a
     * closed gate holds every response.
     */
    static class Server implements HttpHandler {
        /**
         * Handler threads add to this list while the test thread reads it, hence the copy-on-write
         * list.
         */
        final List<String> requests = new CopyOnWriteArrayList<String>();
        /**
         * A zero count leaves the gate open. A test swaps in a count of one to hold responses, and
         * volatile lets handler threads see the swap.
         */
        volatile CountDownLatch gate = new CountDownLatch(0);
        /**
         * A cached pool gives each request its own thread, so a slow or held response does not
         * block others; shutdownNow interrupts them on stop.
         */
        private final ExecutorService executor = Executors.newCachedThreadPool();
        private final HttpServer http;

        Server(int port) throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/", this);
            http.setExecutor(executor);
            http.start();
        }

        int port() {
            return http.getAddress().getPort();
        }

        String url(String name) {
            return "http://127.0.0.1:" + port() + "/" + name;
        }

        void stop() {
            http.stop(0);
            executor.shutdownNow();
        }

        public void handle(HttpExchange exchange) throws IOException {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // String.valueOf turns a missing query into "null", which matches none of the cases
            // below.
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            // Recorded before the gate, so held requests are listed too.
            requests.add(exchange.getRequestURI().getPath() + " " + range);
            try {
                gate.await();
                // Non-digits are stripped, so "bytes=12288-" gives 12288; the whole query always
                // starts at 0.
                int start = range == null || query.equals("whole") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                int end = query.equals("short") ? BODY.length / 2 : BODY.length;
                if (query.equals("missing")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // A start at or past the end, as when the file is already complete, gets 416 with
                // the total length.
                if (start >= BODY.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + BODY.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                if (query.equals("whole")) {
                    // Length 0 makes HttpServer send a chunked body with no Content-Length.
                    exchange.sendResponseHeaders(200, 0);
                } else {
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + start + "-" + (end - 1) + "/" + BODY.length);
                    // For example, start 12288 gives Content-Range bytes 12288-65535/65536 and a
                    // 53248-byte body.
                    exchange.sendResponseHeaders(206, end - start);
                }
                OutputStream out = exchange.getResponseBody();
                // Writes 4096-byte chunks, each flushed so the client sees data before the next;
                // the slow query waits 50 ms between them.
                for (int i = start; i < end; i += 4096) {
                    out.write(BODY, i, Math.min(4096, end - i));
                    out.flush();
                    if (query.equals("slow"))
                        Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // An interrupt from stop ends the response early, and the interrupt flag is
                // restored.
                Thread.currentThread().interrupt();
            } finally {
                // Always closes, so the client sees the connection end even after an error or
                // interrupt.
                exchange.close();
            }
        }
    }
}
