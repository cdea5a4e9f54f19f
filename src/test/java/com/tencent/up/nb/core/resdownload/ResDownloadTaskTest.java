/*
 * Tests ResDownloadTask end to end against a local HTTP server that is started before each test
 * and stopped after it. The server counts requests and answers every path with the same small zip
 * holding data/hello.txt. Each test runs the task through run(), then checks files under the
 * setting's cache path, the version_<relativePath> preference, the request count and log lines.
 * GlobalUtil is a shared singleton, so the bundled-package test restores the package type and
 * debug flag it changes.
 */
package com.tencent.up.nb.core.resdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.up.nb.core.utils.GlobalUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ResDownloadTaskTest {
    private HttpServer server;
    /**
     * JUnit makes a new instance per test, so this counter starts at zero in each test, which the
     * request-count assertions rely on.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private byte[] zip;
    private ResSetting setting;

    /**
     * Closing the ZipOutputStream in try-with-resources writes the zip's central directory before
     * the bytes are taken.
     */
    static byte[] zipOf(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        // Signum 1 reads the digest as non-negative, and %032x zero-pads to 32 lowercase hex
        // digits, so a digest with leading zero bytes keeps its full length.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Before
    public void serveZip() throws Exception {
        zip = zipOf("data/hello.txt", "hello");
        // Port 0 lets the system choose a free port, which url() reads back later.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so the /res.zip request from url() is served here.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Passing the exact length makes the server send a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(zip);
            }
        });
        server.start();
        setting = new ResSetting(RuntimeEnvironment.getApplication(), "h5");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/res.zip";
    }

    /**
     * The arguments go to the task in this order: url, expected md5, relative path, useCache flag
     * and version. get() blocks until the background result exists. Idling the main looper then
     * runs anything the task posted there, which under Robolectric would otherwise stay queued
     * when the assertions run.
     */
    private int run(String url, String md5, String relativePath, String useCache, String version) throws Exception {
        ResDownloadTask task = new ResDownloadTask(setting);
        task.execute(url, md5, relativePath, useCache, version);
        int result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void downloadChecksUnzipsAndRecordsTheVersion() throws Exception {
        assertEquals(0, run(url(), md5(zip), "game/v1", "0", "3"));
        File unzipped = new File(setting.getCachePath() + "game/v1/data/hello.txt");
        assertEquals("hello", new String(Files.readAllBytes(unzipped.toPath()), StandardCharsets.UTF_8));
        assertEquals("3", setting.getSharedPreferences().getString("version_game/v1", null));
        assertTrue(ShadowLog.getLogsForTag("ResManager").stream().anyMatch(item -> item.msg.contains("ready")));
    }

    @Test
    public void wrongMd5DeletesTheZip() throws Exception {
        // The MD5 of a one-byte array does not match the zip, so the test expects -2. It also
        // expects no file at <relativePath>/<version>.zip and no recorded version.
        assertEquals(-2, run(url(), md5(new byte[] {1}), "game/v1", "0", "3"));
        assertFalse(new File(setting.getCachePath() + "game/v1/3.zip").exists());
        assertEquals(null, setting.getSharedPreferences().getString("version_game/v1", null));
    }

    @Test
    public void unreachableServerFails() throws Exception {
        String url = url();
        // Stopping the server before the run makes the connection fail, and the test expects -1.
        server.stop(0);
        assertEquals(-1, run(url, md5(zip), "game/v1", "0", "3"));
    }

    @Test
    public void cachedZipOfAVersionNotNewerIsReusedWithoutRequest() throws Exception {
        // The first run downloads with useCache "0". The second run uses "1" with the same version
        // "3" and must restore the deleted file from the cached zip. The request count therefore
        // stays at 1.
        assertEquals(0, run(url(), md5(zip), "game/v1", "0", "3"));
        File unzipped = new File(setting.getCachePath() + "game/v1/data/hello.txt");
        assertTrue(unzipped.delete());
        assertEquals(0, run(url(), md5(zip), "game/v1", "1", "3"));
        assertEquals(1, requests.get());
        assertTrue(unzipped.exists());
    }

    @Test
    public void bundledZipOnStorageIsCopiedAndDebugSkipsTheMd5() throws Exception {
        File bundled = Files.createTempDirectory("bundled").toFile();
        new File(bundled, "game").mkdirs();
        // The zip is stored at <bundled dir>/game/v2.zip, the relative path plus ".zip". With
        // package type 2 and this directory set, the task is expected to take it from here.
        Files.write(new File(bundled, "game/v2.zip").toPath(), zip);
        GlobalUtil.getInstance().setDefaultPackageType(2);
        GlobalUtil.getInstance().setDefaultPackageSDDir(bundled.getPath());
        // With debug on, the mismatched checksum below is expected to pass.
        GlobalUtil.getInstance().setDebug(true);
        try {
            assertEquals(0, run(url(), md5(new byte[] {1}), "game/v2", "1", "5"));
        } finally {
            GlobalUtil.getInstance().setDefaultPackageType(1);
            GlobalUtil.getInstance().setDebug(false);
        }
        assertEquals(0, requests.get());
        assertTrue(new File(setting.getCachePath() + "game/v2/data/hello.txt").exists());
    }

    @Test
    public void olderVersionsOfTheResourceAreDeleted() throws Exception {
        // Three runs store res/a, res/b and res/c in turn. Afterwards only the oldest, res/a,
        // should be gone, and b and c keep their files.
        for (String version : new String[] {"a", "b", "c"}) {
            assertEquals(0, run(url(), md5(zip), "res/" + version, "0", "1"));
        }
        assertFalse(new File(setting.getCachePath() + "res/a").exists());
        assertTrue(new File(setting.getCachePath() + "res/b/data/hello.txt").exists());
        assertTrue(new File(setting.getCachePath() + "res/c/data/hello.txt").exists());
    }
}
