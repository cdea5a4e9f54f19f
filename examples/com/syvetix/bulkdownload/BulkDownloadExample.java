package com.syvetix.bulkdownload;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Set;

/**
 * Downloads two files from a loopback HTTP server with a SimpleDownloadWorker, calling update()
 * until both have ended, and prints each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class BulkDownloadExample {
    @Test
    public void run() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[exchange.getRequestURI().getPath().endsWith("big.bin") ? 100000 : 3000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Set<Integer> ended = ConcurrentHashMap.newKeySet();
        SimpleDownloadWorker worker = new SimpleDownloadWorker(new AbstractDownloadWorker.Listener() {
            public void onStarted(int taskId, String url) {
                System.out.println("task " + taskId + " started: " + url);
            }

            public void onProgress(int taskId, long downloadedBytes, long totalBytes, boolean isWaiting) {
                System.out.println("task " + taskId + " progress: " + downloadedBytes + "/" + totalBytes + (isWaiting ? " (waiting)" : ""));
            }

            public void onFailure(int taskId, int reason, String reasonDescription, boolean recoverable) {
                System.out.println("task " + taskId + " failed: " + reason + " " + reasonDescription);
                ended.add(taskId);
            }

            public void onSuccess(int taskId, String storagePath) {
                System.out.println("task " + taskId + " succeeded: " + storagePath + " (" + new File(storagePath).length() + " bytes)");
                ended.add(taskId);
            }
        });
        try {
            File dir = Files.createTempDirectory("bulkdownload").toFile();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            worker.startDownload(1, base + "small.bin", new File(dir, "small.bin").getPath());
            worker.startDownload(2, base + "big.bin", new File(dir, "big.bin").getPath());
            for (int i = 0; i < 500 && ended.size() < 2; i++) {
                worker.update();
                Thread.sleep(20);
            }
        } finally {
            worker.destroy();
            server.stop(0);
        }
    }
}
