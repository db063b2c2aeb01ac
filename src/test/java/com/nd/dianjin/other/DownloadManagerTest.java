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
    private static final byte[] BODY = new byte[64 * 1024];
    static {
        new Random(1).nextBytes(BODY);
    }

    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;
    private Server server;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        context.registerReceiver(new DownloadReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(DownloadReceiver.ACTION_DOWNLOAD), Context.RECEIVER_NOT_EXPORTED);
        server = new Server(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsFileAndBroadcastsAddedThenFinished() throws Exception {
        DownloadManager manager = new DownloadManager(context);
        String url = server.url("file.bin");
        manager.startTask(url, "file");
        await(1, url);
        assertEquals(Arrays.asList(6, 0, 1), new ArrayList<Integer>(new LinkedHashSet<Integer>(types(url))));
        assertArrayEquals(BODY, read("file.bin"));
        assertFalse(manager.containsTask(url));
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(context.getFilesDir(), name).toPath());
    }

    private List<Integer> types(String url) {
        List<Integer> types = new ArrayList<Integer>();
        for (Intent intent : broadcasts)
            if (url.equals(intent.getStringExtra("file_url")))
                types.add(intent.getIntExtra("type", -1));
        return types;
    }

    /** The index of the first broadcast of this type for this URL. */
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
     * paces it, and a closed gate holds every response.
     */
    static class Server implements HttpHandler {
        final List<String> requests = new CopyOnWriteArrayList<String>();
        volatile CountDownLatch gate = new CountDownLatch(0);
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
            requests.add(exchange.getRequestURI().getPath() + " " + range);
            try {
                gate.await();
                int start = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (start >= BODY.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + BODY.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (BODY.length - 1) + "/" + BODY.length);
                exchange.sendResponseHeaders(206, BODY.length - start);
                OutputStream out = exchange.getResponseBody();
                for (int i = start; i < BODY.length; i += 4096) {
                    out.write(BODY, i, Math.min(4096, BODY.length - i));
                    out.flush();
                    if ("slow".equals(exchange.getRequestURI().getQuery()))
                        Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        }
    }
}
