/*
 * Tests the threaded HTTP downloader against a local JDK HttpServer on a free port. The server's
 * contexts serve a 20000-byte body, a variant whose first response breaks off, a 404, and held
 * responses gated by latches. Each test starts downloads, then calls worker.update() in a loop
 * until the Recorder has seen a success or failure for the task id. The final assertions read the
 * recorded events, the Range headers the server received and the files written into a fresh
 * temporary directory.
 */
package com.syvetix.bulkdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class SimpleDownloadWorkerTest {
    /** Records each callback as one line. */
    static class Recorder implements AbstractDownloadWorker.Listener {
        /**
         * Copy-on-write, because callbacks may be added from download threads while the test
         * thread reads.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Written by the success callback and read by the test thread, hence volatile.
         */
        volatile Thread successThread;

        public void onStarted(int taskId, String url) { events.add("started " + taskId); }
        public void onProgress(int taskId, long downloadedBytes, long totalBytes, boolean isWaiting) { events.add("progress " + taskId + " " + downloadedBytes + "/" + totalBytes + " " + isWaiting); }
        public void onFailure(int taskId, int reason, String reasonDescription, boolean recoverable) { events.add("failure " + taskId + " " + reason + " " + reasonDescription + " " + recoverable); }
        public void onSuccess(int taskId, String storagePath) { events.add("success " + taskId + " " + storagePath); successThread = Thread.currentThread(); }

        /**
         * True once any success or failure line starts with the id.
         */
        boolean ended(int taskId) {
            return events.stream().anyMatch(e -> e.startsWith("success " + taskId) || e.startsWith("failure " + taskId));
        }
    }

    /**
     * Filled with 7s in serve, so a complete download compares equal byte for byte.
     */
    private final byte[] body = new byte[20000];
    /**
     * One entry per request to respond, holding the Range header or "null" when there was none.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final Recorder recorder = new Recorder();
    private final SimpleDownloadWorker worker = new SimpleDownloadWorker(recorder);
    private HttpServer server;
    private File dir;

    @Before
    public void serve() throws IOException {
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port; url reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> respond(exchange, false));
        server.createContext("/drop", exchange -> respond(exchange, true));
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // A cached pool, so handlers held on a latch do not stop other requests from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        dir = Files.createTempDirectory("downloads").toFile();
    }

    /** Serves body from the Range asked for; with drop, the first response breaks off after 5000 bytes. */
    private void respond(HttpExchange exchange, boolean drop) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        // Strips every non-digit, so "bytes=5000-" becomes 5000. This holds only for open-ended
        // ranges of that form.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
        boolean breakOff = drop && from == 0;
        // A length of 0 makes the JDK server use chunked encoding, so the broken first response
        // gives no total. A resumed request gets 206 and the remaining length, for example 20000 −
        // 5000 = 15000.
        exchange.sendResponseHeaders(from == 0 ? 200 : 206, breakOff ? 0 : body.length - from);
        OutputStream out = exchange.getResponseBody();
        out.write(body, from, breakOff ? 5000 : body.length - from);
        out.flush();
        if (breakOff) {
            // The exception aborts the exchange after 5000 bytes, which the client sees as a
            // dropped connection.
            throw new IOException("connection dropped");
        }
        out.close();
    }

    /** Serves half of body, counts halfSent down, and sends the rest once release opens. */
    private void serveHeld(String path, CountDownLatch halfSent, CountDownLatch release) {
        server.createContext(path, exchange -> {
            // The full 20000-byte length is declared, but only the first 10000 bytes go out until
            // release opens.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, 10000);
            out.flush();
            halfSent.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // The handler can only throw IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
            out.write(body, 10000, 10000);
            out.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void updateUntilEnded(int taskId) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds. If the task has not ended by then, the
        // later assertions fail.
        for (int i = 0; i < 500 && !recorder.ended(taskId); i++) {
            worker.update();
            Thread.sleep(20);
        }
    }

    private String last() {
        return recorder.events.get(recorder.events.size() - 1);
    }

    @Test
    public void fileArrivesWithStartedProgressAndSuccess() throws Exception {
        // The subdirectory does not exist yet, so success means the worker created it.
        File target = new File(dir, "sub/file.bin");
        assertTrue(worker.startDownload(1, url("/file"), target.getPath()));
        updateUntilEnded(1);
        assertEquals("started 1", recorder.events.get(0));
        assertTrue(recorder.events.contains("progress 1 20000/20000 false"));
        assertEquals("success 1 " + target.getPath(), last());
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // The download's thread ends with it.
        recorder.successThread.join(5000);
        // Waits up to five seconds for the thread that delivered the success to end.
        assertFalse(recorder.successThread.isAlive());
    }

    @Test
    public void httpErrorAndExistingTargetFail() throws Exception {
        worker.startDownload(2, url("/missing"), new File(dir, "missing.bin").getPath());
        updateUntilEnded(2);
        // A 404 is reported with 404 as the reason and HttpError as its description, and it is not
        // recoverable.
        assertEquals("failure 2 404 HttpError false", last());

        File existing = new File(dir, "existing.bin");
        Files.write(existing.toPath(), new byte[] {1});
        worker.startDownload(3, url("/file"), existing.getPath());
        updateUntilEnded(3);
        // An existing target fails with code 1009, and the file keeps its single byte.
        assertEquals("failure 3 1009 SimpleDownloadWorker.ERROR_FILE_ALREADY_EXISTS false", last());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void droppedConnectionIsRetriedAndResumedByRange() throws Exception {
        File target = new File(dir, "resumed.bin");
        worker.startDownload(4, url("/drop"), target.getPath());
        updateUntilEnded(4);
        // The first request had no Range header; the retry asked for the body from byte 5000, the
        // amount already written.
        assertEquals(Arrays.asList("null", "bytes=5000-"), ranges);
        // While waiting to retry, progress shows 5000 bytes with an unknown total of -1, and
        // isWaiting is true.
        assertTrue(recorder.events.contains("progress 4 5000/-1 true"));
        assertEquals("success 4 " + target.getPath(), last());
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelledTaskGetsNoFinalCallback() throws Exception {
        File target = new File(dir, "cancelled.bin");
        worker.startDownload(5, url("/file"), target.getPath());
        // Cancelling before any update leads to no callback and no file.
        worker.cancelDownload(5);
        for (int i = 0; i < 5; i++) {
            worker.update();
            Thread.sleep(20);
        }
        assertTrue(recorder.events.isEmpty());
        assertFalse(target.exists());
    }

    @Test
    public void takenTaskIdAndNonHttpUrlAreRefused() {
        assertTrue(worker.startDownload(6, url("/file"), new File(dir, "a").getPath()));
        // The id 6 is still taken by the first task, so a second start with it returns false,
        // while a non-HTTP URL throws instead.
        assertFalse(worker.startDownload(6, url("/file"), new File(dir, "b").getPath()));
        assertThrows(IllegalArgumentException.class, () -> worker.startDownload(7, "ftp://127.0.0.1/file", new File(dir, "c").getPath()));
    }

    @Test
    public void idReusedAfterCancelBelongsToTheNewTask() throws Exception {
        CountDownLatch firstSent = new CountDownLatch(1);
        CountDownLatch releaseFirst = new CountDownLatch(1);
        CountDownLatch secondSent = new CountDownLatch(1);
        CountDownLatch releaseSecond = new CountDownLatch(1);
        serveHeld("/first", firstSent, releaseFirst);
        serveHeld("/second", secondSent, releaseSecond);
        File cancelled = new File(dir, "cancelled.bin");
        File fresh = new File(dir, "fresh.bin");
        worker.startDownload(60, url("/first"), cancelled.getPath());
        worker.update();
        // The first held transfer has sent half its body, so it is mid-download when cancelled.
        assertTrue(firstSent.await(5, SECONDS));
        worker.cancelDownload(60);
        // The id can be reused at once after cancelling, even though the cancelled transfer's
        // thread is still blocked in the server.
        assertTrue(worker.startDownload(60, url("/second"), fresh.getPath()));
        worker.update();
        assertTrue(secondSent.await(5, SECONDS));

        // The cancelled transfer stops, without its file, while the new task is still downloading.
        releaseFirst.countDown();
        // Gives the cancelled transfer time to receive the rest of its body and stop.
        Thread.sleep(500);
        assertFalse(cancelled.exists());
        // Id 60 now belongs to the second task, which is still running, so a third start with it
        // is refused.
        assertFalse(worker.startDownload(60, url("/file"), new File(dir, "third.bin").getPath()));

        releaseSecond.countDown();
        updateUntilEnded(60);
        // The success for id 60 names the new task's file, not the cancelled one's.
        assertEquals("success 60 " + fresh.getPath(), last());
        assertArrayEquals(body, Files.readAllBytes(fresh.toPath()));
    }
}
