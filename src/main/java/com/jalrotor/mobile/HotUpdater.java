/*
 * Keeps downloaded web bundles ("banks") and picks which one the app starts from. A check reads
 * the latest version from the update server on one background thread, unpacks that bank's zip and
 * records it as "downloaded". activate then makes it "active" and keeps the prior one as
 * "previous". While the new bank is marked loading, ready clears the mark or rollback restores the
 * previous bank. All state lives in one private preferences file, and the synchronized methods
 * share one class-wide lock.
 */
package com.jalrotor.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.CapConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hot updates of the web bundle: banks (web folders) in files/banks/VERSION, state in SharedPreferences.
 * The server at plugins.MobileUpdate.url answers "latest" with {"version": ...} and "bank.zip" with that bank.
 */
final class HotUpdater {
    /**
     * A plain check is skipped if the last finished check was under 60,000 ms ago.
     */
    private static final long CHECK_INTERVAL_MS = 60_000;
    /**
     * A single thread runs checks one after another, so two queued forced checks never unpack into
     * the same bank folder at once.
     */
    private static final ExecutorService CHECKS = Executors.newSingleThreadExecutor();
    /**
     * Counts checks that are queued or running; status reports "checking" while it is above zero.
     */
    private static final AtomicInteger running = new AtomicInteger();

    /**
     * Keys used: active, previous, downloaded, marker.loading, lastCheck and lastError.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("hot-update", Context.MODE_PRIVATE);
    }

    /**
     * The version string is used as the folder name as it stands.
     */
    private static File bank(Context context, String version) {
        return new File(context.getFilesDir(), "banks/" + version);
    }

    /** The active bank's folder, or null for the bundled assets. */
    static File prepareStartup(Context context) {
        String active = prefs(context).getString("active", "");
        File bank = bank(context, active);
        // An empty active value, or a bank folder without index.html, means startup falls back to
        // the bundled assets.
        return active.isEmpty() || !new File(bank, "index.html").exists() ? null : bank;
    }

    static void checkInBackground(Context context) {
        checkInBackground(context, false);
    }

    /** A forced check always runs; a plain one is skipped while one runs or shortly after the last. */
    static void checkInBackground(Context context, boolean force) {
        // Uses the application context so the queued task holds no activity.
        Context app = context.getApplicationContext();
        // Example: a check that ended 30,000 ms ago gives 30,000 < 60,000, so the call is skipped;
        // an unset lastCheck reads as 0 and passes.
        if (!force && (running.get() > 0
            || System.currentTimeMillis() - prefs(app).getLong("lastCheck", 0) < CHECK_INTERVAL_MS)) return;
        // Incremented before the task is queued, so a plain call made straight after sees a check
        // in progress.
        running.incrementAndGet();
        CHECKS.execute(() -> {
            String error = "";
            // Any failure, such as a missing url, a connection error or bad JSON, becomes the
            // lastError text instead of escaping, so the lines below still run.
            try { download(app); } catch (Exception exception) { error = String.valueOf(exception); }
            // A successful check stores an empty lastError. commit writes at once, so status reads
            // the new values once the counter drops.
            prefs(app).edit().putLong("lastCheck", System.currentTimeMillis()).putString("lastError", error).commit();
            running.decrementAndGet();
        });
    }

    private static void download(Context context) throws Exception {
        // "latest" and "bank.zip" are resolved against this base URL by the usual relative-URL
        // rules, so a base without a trailing slash loses its last path segment.
        URL server = new URL(CapConfig.loadDefault(context).getPluginConfiguration("MobileUpdate").getString("url"));
        String version;
        try (Scanner latest = new Scanner(open(new URL(server, "latest")), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole response body as one token.
            version = new JSONObject(latest.useDelimiter("\\A").next()).getString("version");
        }
        SharedPreferences prefs = prefs(context);
        // Versions are compared as plain strings, and a version already active or already
        // downloaded is not fetched again.
        if (version.equals(prefs.getString("active", "")) || version.equals(prefs.getString("downloaded", ""))) return;
        File bank = bank(context, version);
        try (ZipInputStream zip = new ZipInputStream(open(new URL(server, "bank.zip")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File target = new File(bank, entry.getName());
                // Directory entries are skipped; each file's parent folders are created instead.
                if (entry.isDirectory()) continue;
                target.getParentFile().mkdirs();
                // A ZipInputStream read stops at the end of the current entry, so copy writes only
                // this file.
                try (OutputStream out = new FileOutputStream(target)) { copy(zip, out); }
            }
        }
        // On this failure the unpacked files stay on disk but "downloaded" is not set, so the next
        // check fetches the bank again.
        if (!new File(bank, "index.html").exists()) throw new IOException("更新包缺少 index.html");
        // Takes the same lock as activate, ready and rollback, so "downloaded" cannot change while
        // activate reads and clears it.
        synchronized (HotUpdater.class) { prefs.edit().putString("downloaded", version).commit(); }
    }

    private static InputStream open(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // A stalled server fails after 15 s to connect or 30 s without data, and the error lands
        // in lastError.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read returns -1 at the end of the stream or entry.
        byte[] buffer = new byte[64 * 1024]; int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
    }

    static JSONObject status(Context context) throws JSONException {
        SharedPreferences prefs = prefs(context);
        String active = prefs.getString("active", "");
        // "bundled" is true exactly when no bank is active.
        return new JSONObject()
            .put("active", active)
            .put("bundled", active.isEmpty())
            .put("downloaded", prefs.getString("downloaded", ""))
            .put("checking", running.get() > 0)
            .put("lastCheck", prefs.getLong("lastCheck", 0))
            .put("lastError", prefs.getString("lastError", ""));
    }

    /** Makes the downloaded bank active, keeps the one before it for a rollback and marks it loading. */
    static synchronized File activate(Context context) {
        SharedPreferences prefs = prefs(context);
        String version = prefs.getString("downloaded", "");
        // Its message reaches the caller of activate, which the tests read back from the page's
        // apply call.
        if (version.isEmpty()) throw new IllegalStateException("没有已下载的更新");
        // All four keys change in one commit. Example: active "2" and downloaded "3" become
        // previous "2", active "3", no downloaded and marker.loading "3".
        prefs.edit().putString("previous", prefs.getString("active", "")).putString("active", version)
            .remove("downloaded").putString("marker.loading", version).commit();
        return bank(context, version);
    }

    static synchronized void ready(Context context, String version) {
        // A ready call for any version other than the one being loaded leaves the loading mark in
        // place.
        if (version.equals(marker(context, "loading"))) prefs(context).edit().remove("marker.loading").commit();
    }

    static String marker(Context context, String name) {
        // Reads "marker." + name, or "" if it is unset.
        return prefs(context).getString("marker." + name, "");
    }

    /** Makes the bank before the active one active again: its folder, or null for the bundled assets. */
    static synchronized File rollback(Context context) {
        SharedPreferences prefs = prefs(context);
        String previous = prefs.getString("previous", "");
        // Clearing "previous" means a second rollback in a row goes to "", the bundled assets.
        // Example: previous "2" gives active "2" and banks/2; repeated, it gives active "" and
        // null.
        prefs.edit().putString("active", previous).remove("previous").remove("marker.loading").commit();
        return previous.isEmpty() ? null : bank(context, previous);
    }
}
