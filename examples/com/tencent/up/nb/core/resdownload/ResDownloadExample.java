package com.tencent.up.nb.core.resdownload;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves a resource zip on loopback, runs one ResDownloadTask for it as its caller does, and prints
 * the state that ResManager hears and the files unpacked.
 */
@RunWith(RobolectricTestRunner.class)
public class ResDownloadExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<h1>event</h1>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("img/logo.txt"));
            zip.write("logo".getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = bytes.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ResSetting setting = new ResSetting(RuntimeEnvironment.getApplication(), "h5");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/event.zip";
            ResDownloadTask task = new ResDownloadTask(setting);
            task.execute(url, "", "event/20261216", "0", "1");
            System.out.println("Task result: " + task.get());
            shadowOf(Looper.getMainLooper()).idle();
            Path folder = Paths.get(setting.getCachePath(), "event/20261216");
            try (Stream<Path> files = Files.walk(folder)) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("  " + folder.relativize(file)));
            }
        } finally {
            server.stop(0);
        }
    }
}
