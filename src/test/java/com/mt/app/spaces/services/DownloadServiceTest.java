/*
 * Drives DownloadService by calling onStartCommand directly with url, action and receiver extras.
 * It checks three outputs: the reports sent to a ResultReceiver, the text of the notification
 * tagged "download" with the url's hash as id, and the file left in the public Downloads folder.
 * Reports are stored as strings in arrival order, so a test can compare the whole sequence. Tests
 * poll with Support.until for the final report; two fetch from the SiteRule server, one from a
 * local HttpServer that streams its body.
 */
package com.mt.app.spaces.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** DownloadService saves a link to the download folder, reporting through a notification and a receiver. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule public SiteRule site = new SiteRule();
    static final String FILE = "http://spaces.example/f/4004/spisok.txt";
    /**
     * JUnit makes a new instance per test, so each test gets a fresh service and an empty results
     * list.
     */
    final DownloadService service = Robolectric.setupService(DownloadService.class);
    /** What the receiver got: the code, then the "data" and "progress" extras. */
    final List<String> results = new ArrayList<>();
    /**
     * With a null Handler, ResultReceiver calls onReceiveResult on the sending thread, so reports
     * are recorded as the service sends them.
     */
    final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
            // Example: code 1 with data spisok.txt and progress 100 gives "1 spisok.txt 100";
            // without a progress extra only code and data remain.
            results.add(code + " " + data.getString("data") + (data.containsKey("progress") ? " " + data.getInt("progress") : ""));
        }
    };

    void command(int action, String url) {
        service.onStartCommand(new Intent(SpacesApp.getInstance(), DownloadService.class)
                .putExtra("url", url).putExtra("action", action).putExtra("receiver", receiver), 0, 1);
    }

    static String notice(String url) {
        NotificationManager manager = (NotificationManager) SpacesApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under that tag and id, including after the notice
        // was cancelled.
        Notification notification = shadowOf(manager).getNotification("download", url.hashCode());
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void aLinkIsSavedToTheDownloadFolderWithProgress() throws Exception {
        command(DownloadService.ACTION_DOWNLOAD, FILE);
        // The notice is already posted when onStartCommand returns, before any report arrives.
        assertEquals("Загрузка", notice(FILE));
        Support.until(() -> results.contains("0 spisok.txt"));
        // Exactly one progress report, at 100, then code 0, after which the notice text changes.
        assertEquals(List.of("1 spisok.txt 100", "0 spisok.txt"), results);
        assertEquals("Загрузка завершена", notice(FILE));
        assertEquals("Файл spisok.txt\n", new String(Files.readAllBytes(downloaded("spisok.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFailureLeavesNoFileAndARunningLinkIsADuplicateOrInterrupted() throws Exception {
        String missing = "http://spaces.example/f/9999/net.txt";
        command(DownloadService.ACTION_DOWNLOAD, missing);
        // A link the server lacks ends with code 2, an error notice and no file left behind.
        Support.until(() -> results.contains("2 net.txt"));
        assertEquals("Ошибка", notice(missing));
        assertFalse(downloaded("net.txt").exists());

        results.clear();
        command(DownloadService.ACTION_DOWNLOAD, FILE);
        command(DownloadService.ACTION_DOWNLOAD, FILE);
        command(DownloadService.ACTION_INTERUPT, FILE);
        command(DownloadService.ACTION_INTERUPT, FILE);
        // Two downloads and two interrupts of one link, sent back to back, yield just two reports,
        // codes 4 then 3, and no notice remains.
        assertEquals(List.of("4 spisok.txt", "3 spisok.txt"), results);
        assertNull(notice(FILE));
    }

    @Test
    public void aResponseWithoutALengthReportsNoNegativeProgress() throws Exception {
        // a site that streams its answer (chunked, no Content-Length), beside the stand-in server
        HttpServer streaming = HttpServer.create(new InetSocketAddress(InetAddress.getByName("spaces.example"), 0), 0);
        streaming.createContext("/", ex -> {
            // A response length of 0 makes HttpServer send the body chunked, without
            // Content-Length.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) { os.write("Без длины\n".getBytes(StandardCharsets.UTF_8)); }
        });
        streaming.start();
        try {
            command(DownloadService.ACTION_DOWNLOAD, "http://spaces.example:" + streaming.getAddress().getPort() + "/f/dlina.txt");
            Support.until(() -> results.contains("0 dlina.txt"));
            // The final report must come last, and every report before it must show progress 0.
            assertEquals("0 dlina.txt", results.remove(results.size() - 1));
            for (String progress : results) assertEquals("1 dlina.txt 0", progress);
            assertEquals("Без длины\n", new String(Files.readAllBytes(downloaded("dlina.txt").toPath()), StandardCharsets.UTF_8));
        } finally {
            // stop(0) closes the server at once, even when an assertion failed.
            streaming.stop(0);
        }
    }
}
