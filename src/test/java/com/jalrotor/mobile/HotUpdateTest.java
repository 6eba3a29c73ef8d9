/*
 * Tests hot updates end to end. A local update server on port 8787 serves a one-file bank, and the
 * page's MobileUpdate calls (check, apply, ready, status) are made through the bridge. The tests
 * then read which folder the bridge serves.
 */
package com.jalrotor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    private HttpServer server;

    private void serve(String version) throws Exception {
        // The previous server is stopped first because each one binds the same port.
        if (server != null) server.stop(0);
        Path bank = Files.createTempDirectory("bank");
        // The bank's only file is index.html, and its content is the version text.
        Files.write(bank.resolve("index.html"), version.getBytes(StandardCharsets.UTF_8));
        server = UpdateServer.start(bank, version, 8787);
    }

    @After public void stop() {
        if (server != null) server.stop(0);
    }

    private static String update(MainActivity activity, String method, String options) throws Exception {
        return Launch.call(activity, "MobileUpdate", method, options);
    }

    private static String served(MainActivity activity) {
        return activity.getBridge().getServerBasePath();
    }

    /** Serves the version, then checks and applies it as the page does. */
    private MainActivity apply(MainActivity activity, String version) throws Exception {
        serve(version);
        update(activity, "check", "{}");
        update(activity, "apply", "{}");
        return activity;
    }

    @Test public void checkDownloadsTheServedBankAndRecordsAFailure() throws Exception {
        MainActivity activity = Launch.start(null, null).get();
        update(activity, "check", "{}");
        String status = update(activity, "status", "{}");
        // No server runs yet, so the check records a ConnectException and downloads nothing.
        assertTrue(status, status.contains("\"downloaded\":\"\"") && status.contains("ConnectException"));
        serve("2");
        update(activity, "check", "{}");
        status = update(activity, "status", "{}");
        // This second check comes within the 60 s interval yet is expected to download and clear
        // lastError.
        assertTrue(status, status.contains("\"downloaded\":\"2\"") && status.contains("\"lastError\":\"\""));
    }

    @Test public void applyServesTheDownloadedBankAndIsRejectedWithoutOne() throws Exception {
        MainActivity activity = Launch.start(null, null).get();
        assertTrue(update(activity, "apply", "{}").contains("没有已下载的更新"));
        apply(activity, "2");
        assertTrue(served(activity).endsWith("/banks/2"));
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test public void theWatchdogKeepsAReadyBankAndRollsBackOneNeverReady() throws Exception {
        MainActivity activity = apply(Launch.start(null, null).get(), "2");
        Launch.waitFor(activity, Duration.ofSeconds(45));
        // Version 2 was never declared ready, so it rolls back to the previous value "", and the
        // bundled "public" folder is served again.
        assertEquals("public", served(activity));
        // Applying "2" again re-downloads it, since activate removed "downloaded" and rollback
        // left active "". This time ready clears the loading mark.
        update(apply(activity, "2"), "ready", "{\"version\":\"2\"}");
        Launch.waitFor(activity, Duration.ofSeconds(45));
        assertTrue(served(activity).endsWith("/banks/2"));
        // A fresh launch starts from the stored active bank.
        activity = Launch.start(null, null).get();
        assertTrue(served(activity).endsWith("/banks/2"));
        // Version 3 is never declared ready, so it rolls back to its previous bank, 2.
        Launch.waitFor(apply(activity, "3"), Duration.ofSeconds(45));
        assertTrue(served(activity).endsWith("/banks/2"));
    }
}
