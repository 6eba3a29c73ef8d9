/*
 * Drives MainActivity under Robolectric, as a launcher and as helpers for other tests. start
 * builds the activity, with an optional share intent or saved state. call posts a plugin message
 * the way the page does and returns the reply. waitFor advances the main looper clock. After each
 * step, settle runs pending main-thread work and waits until no update check is running.
 */
package com.jalrotor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The launcher that start.sh runs, its arguments in launch.args (surefire's patterns leave it out); tests reuse its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        String joined = System.getProperty("launch.args", "");
        // Arguments are joined by U+001F so a value can hold spaces; an empty property gives no
        // arguments.
        Deque<String> args = new ArrayDeque<>(joined.isEmpty() ? List.of() : List.of(joined.split("\u001f")));
        Intent intent = null;
        if ("--text".equals(args.peek())) {
            args.poll();
            intent = share("text/plain", args.poll(), null);
        } else if ("--image".equals(args.peek())) {
            args.poll();
            Uri image = Uri.fromFile(new File(args.poll()));
            String type = args.poll();
            // A caption is taken only when the next argument exists and does not start with "--".
            // For example, "--image a.png image/png --wait 5" has no caption.
            intent = share(type, args.isEmpty() || args.peek().startsWith("--") ? null : args.poll(), image);
        }
        MainActivity activity = start(intent, null).get();
        while (!args.isEmpty()) {
            // "--wait N" advances the clock by N seconds. Any other first token is consumed, and
            // the next three are the plugin, the method and the options JSON.
            if (args.poll().equals("--wait")) waitFor(activity, Duration.ofSeconds(Long.parseLong(args.poll())));
            else System.out.println(call(activity, args.poll(), args.poll(), args.poll()));
        }
        System.out.println("loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl()
            + " serving " + activity.getBridge().getServerBasePath());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("staged shares: " + NativeShareStore.pending(activity));
    }

    static Intent share(String type, String text, Uri stream) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type);
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        if (stream != null) intent.putExtra(Intent.EXTRA_STREAM, stream);
        return intent;
    }

    /** Starts MainActivity as Android does: a plain launch when intent is null, a restore when saved is not. */
    static ActivityController<MainActivity> start(Intent intent, Bundle saved) throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        // The shadow WebView gets a package and version before the activity is built, so they
        // exist during setup.
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, intent == null ? new Intent(Intent.ACTION_MAIN) : intent);
        // Passing a bundle runs setup as a restore from saved state.
        if (saved == null) controller.setup(); else controller.setup(saved);
        settle(controller.get());
        return controller;
    }

    /** Makes a plugin call as the page does, through the bridge's JavaScript interface; returns the reply. */
    static String call(MainActivity activity, String plugin, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"1\",\"pluginId\":\""
            + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        CountDownLatch done = new CountDownLatch(1);
        // Queues a marker task on the bridge's executor after the message and waits up to 10 s for
        // it. The result of the wait is not checked.
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        settle(activity);
        // The reply is the last JavaScript the bridge evaluated in the WebView.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    static void waitFor(MainActivity activity, Duration duration) throws Exception {
        // idleFor moves the looper's clock forward, running delayed tasks that fall due within the
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle(activity);
    }

    /** Runs what is due on the main looper and lets update checks finish. */
    private static void settle(MainActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        while (HotUpdater.status(activity).getBoolean("checking")) Thread.sleep(20);
        // Runs main-thread work posted while the checks were finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
