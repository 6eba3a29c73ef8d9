/*
 * Tests how shared text and images are staged through NativeShareStore, the NativeShare plugin
 * calls (setTarget, pending, acknowledge) and the keep-alive service. Share intents are delivered
 * to MainActivity through Launch.start or onNewIntent. The tests then inspect the stored shares,
 * toasts and the page's last evaluated JavaScript.
 */
package com.jalrotor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * 64 lowercase hexadecimal characters.
     */
    private static final String SCOPE = "0123456789abcdef".repeat(4);

    private static Intent text(String text) {
        return Launch.share("text/plain", text, null);
    }

    private static Intent image(long size, String caption) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png");
        // setLength fills the new file with zero bytes. Size 3 gives three zero bytes, which
        // encode to the base64 "AAAA" checked below.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) { out.setLength(size); }
        return Launch.share("image/png", caption, Uri.fromFile(file));
    }

    private static String share(MainActivity activity, String method, String options) throws Exception {
        return Launch.call(activity, "NativeShare", method, options);
    }

    @Test public void textShareIsStagedOnceAcrossARestoreAndThePageIsTold() throws Exception {
        ActivityController<MainActivity> first = Launch.start(text("今天"), null);
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        // The restore receives the same intent as the first launch, yet only one share may be
        // stored.
        Launch.start(text("今天"), saved);
        JSONArray shares = NativeShareStore.pending(first.get());
        assertEquals(1, shares.length());
        assertEquals("今天", shares.getJSONObject(0).getString("text"));
        // The page is notified after a delay, so 300 ms of looper time is run first.
        Launch.waitFor(first.get(), Duration.ofMillis(300));
        assertTrue(shadowOf(first.get().getBridge().getWebView()).getLastEvaluatedJavascript().contains("jalrotor-native-share"));
    }

    @Test public void imageShareIsStagedAsADataUrlWithItsCaption() throws Exception {
        JSONObject share = NativeShareStore.pending(Launch.start(image(3, "晚霞"), null).get()).getJSONObject(0);
        assertEquals("image image/png data:image/png;base64,AAAA 晚霞", String.join(" ",
            share.getString("kind"), share.getString("mimeType"), share.getString("base64"), share.getString("text")));
    }

    @Test public void oversizedAndUnreadableImagesToastAndStageNothing() throws Exception {
        // One byte over 8 MiB, the smallest size expected to be refused.
        MainActivity activity = Launch.start(image(8L * 1024 * 1024 + 1, null), null).get();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("超过 8MB"));
        // The file does not exist, so reading it fails and a different toast is expected.
        Launch.start(Launch.share("image/png", null, Uri.fromFile(new File("/missing.png"))), null);
        assertEquals("图片没有读取成功，请重新分享。", ShadowToast.getTextOfLatestToast());
        // Neither refused image leaves a stored share.
        assertEquals(0, NativeShareStore.pending(activity).length());
    }

    @Test public void setTargetSavesAHexScopeClearsOnEmptyAndRejectsOthers() throws Exception {
        MainActivity activity = Launch.start(null, null).get();
        assertTrue(share(activity, "setTarget", "{\"scope\":\"" + SCOPE + "\"}").contains("\"success\":true"));
        // This share gets the valid scope, because the uppercase scope below is rejected and the
        // empty one is set only afterwards.
        activity.onNewIntent(text("一"));
        assertTrue(share(activity, "setTarget", "{\"scope\":\"" + SCOPE.toUpperCase() + "\"}").contains("手帐目标不正确"));
        share(activity, "setTarget", "{\"scope\":\"\"}");
        activity.onNewIntent(text("二"));
        JSONArray shares = NativeShareStore.pending(activity);
        assertEquals(SCOPE, shares.getJSONObject(0).getString("targetScope"));
        // The share after the empty scope carries "" as its target.
        assertEquals("", shares.getJSONObject(1).getString("targetScope"));
    }

    @Test public void pendingListsSharesAndAcknowledgeRemovesOne() throws Exception {
        MainActivity activity = Launch.start(text("一"), null).get();
        String shareId = NativeShareStore.pending(activity).getJSONObject(0).getString("shareId");
        assertTrue(share(activity, "pending", "{}").contains(shareId));
        // A malformed id is rejected with an error reply and removes nothing.
        assertTrue(share(activity, "acknowledge", "{\"shareId\":\"bad id\"}").contains("分享确认暂未写入"));
        share(activity, "acknowledge", "{\"shareId\":\"" + shareId + "\"}");
        assertTrue(share(activity, "pending", "{}").contains("\"shares\":[]"));
    }

    @Test public void keepAliveRunsInTheForegroundWhileTheActivityIsStopped() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Launch.start(null, null);
        // Drains the stop record left by startup, so the next stopped service read after resume is
        // the fresh one.
        app.getNextStoppedService();
        controller.pause().stop();
        // Builds the service from the intent the stop started and runs onStartCommand, which
        // should post a foreground notification.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, app.getNextStartedService()).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        controller.restart().resume();
        // Resuming the activity is expected to stop the keep-alive service again.
        assertEquals(KeepAliveService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }
}
