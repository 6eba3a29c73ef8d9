package com.jalrotor.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Receives text and image shares through ACTION_SEND, stages them in NativeShareStore and pokes
 * the WebView to collect them; also drives hot-update startup and rollback.
 */
public class MainActivity extends BridgeActivity {
    private static final long MAX_IMAGE_BYTES = 8L * 1024L * 1024L;
    private static final String HANDLED_EXTRA = "jalrotor.share.handled";
    private static final String SHARE_ID_EXTRA = "jalrotor.share.id";
    @Override public void onCreate(Bundle savedInstanceState) {
        // On a restored activity, carry the saved share markers onto the live intent before
        // super.onCreate hands it to onNewIntent, so an already staged share is not staged again.
        if (savedInstanceState != null && getIntent() != null && Intent.ACTION_SEND.equals(getIntent().getAction())) {
            getIntent().putExtra(HANDLED_EXTRA, savedInstanceState.getBoolean(HANDLED_EXTRA, false));
            getIntent().putExtra(SHARE_ID_EXTRA, savedInstanceState.getString(SHARE_ID_EXTRA));
        }
        registerPlugin(MobileUpdatePlugin.class); registerPlugin(NativeSharePlugin.class); super.onCreate(savedInstanceState);
        // Plugins must be registered before super.onCreate builds the bridge; the bank path is
        // applied after it. Any update failure falls back to the bundled assets.
        try { File bank = HotUpdater.prepareStartup(this); if (bank != null && getBridge() != null) getBridge().setServerBasePath(bank.getAbsolutePath()); watchUpdateStartup(); } catch (Exception ignored) {}
        // Delay the first update check 8 seconds so it does not compete with startup.
        new Handler(Looper.getMainLooper()).postDelayed(() -> HotUpdater.checkInBackground(this), 8000);
        handleShareIntent(getIntent());
    }

    // Persist the share-id/handled markers so they survive recreation.
    @Override public void onSaveInstanceState(Bundle outState) {
        if (getIntent() != null) {
            outState.putBoolean(HANDLED_EXTRA, getIntent().getBooleanExtra(HANDLED_EXTRA, false));
            outState.putString(SHARE_ID_EXTRA, getIntent().getStringExtra(SHARE_ID_EXTRA));
        }
        super.onSaveInstanceState(outState);
    }

    // Keep a foreground service running while the app is in the background.
    @Override public void onStop() {
        super.onStop();
        try { startForegroundService(new Intent(this, KeepAliveService.class)); } catch (Exception ignored) {}
    }

    @Override public void onResume() {
        super.onResume();
        try { stopService(new Intent(this, KeepAliveService.class)); } catch (Exception ignored) {}
        // Each return to the foreground also checks for updates.
        HotUpdater.checkInBackground(this);
    }

    // If the new bank has not cleared the same loading marker within 45
    // seconds, restore the previous bank—or the app's own assets when
    // there is none.
    void watchUpdateStartup() {
        String marker = HotUpdater.marker(this, "loading");
        if (marker.isEmpty() || getBridge() == null) return;
        getBridge().getWebView().postDelayed(() -> {
            // Skip the rollback when the activity is gone or the marker changed, meaning the new
            // bank reported ready or another update replaced it.
            if (isFinishing() || isDestroyed() || !marker.equals(HotUpdater.marker(this, "loading"))) return;
            try {
                File previous = HotUpdater.rollback(this);
                if (previous == null) getBridge().setServerAssetPath("public");
                else getBridge().setServerBasePath(previous.getAbsolutePath());
            } catch (Exception ignored) {}
        }, 45_000);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replace the stored intent so onSaveInstanceState persists this share's markers.
        setIntent(intent);
        handleShareIntent(intent);
    }

    /**
     * Builds one share JSON object: image (as a data URL, with optional caption) when a stream has
     * an image/ type, otherwise plain text; anything else is ignored.
     */
    private void handleShareIntent(Intent sourceIntent) {
        if (sourceIntent == null || !Intent.ACTION_SEND.equals(sourceIntent.getAction())) return;
        // Never stage an intent twice. The flag is written below once the
        // share is staged, and it is round-tripped through the
        // saved-instance bundle in onCreate.
        if (sourceIntent.getBooleanExtra(HANDLED_EXTRA, false)) return;
        try {
            JSONObject share = new JSONObject();
            // Assign the id before staging so a retry of this intent
            // describes the same share.
            String shareId = sourceIntent.getStringExtra(SHARE_ID_EXTRA);
            if (shareId == null || shareId.isEmpty()) shareId = UUID.randomUUID().toString();
            sourceIntent.putExtra(SHARE_ID_EXTRA, shareId);
            share.put("shareId", shareId);
            String mime = sourceIntent.getType() == null ? "" : sourceIntent.getType();
            String text = sourceIntent.getStringExtra(Intent.EXTRA_TEXT);
            Uri uri = sourceIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null && mime.startsWith("image/")) {
                byte[] bytes = readAll(uri);
                // A failed or empty read is reported with its own message through the
                // IllegalStateException branch of the toast.
                if (bytes == null || bytes.length == 0) throw new IllegalStateException("图片没有读取成功，请重新分享。");
                if (bytes.length > MAX_IMAGE_BYTES) {
                    share.put("kind", "error");
                    share.put("message", "这张图太大了(超过 8MB),手帐里存不下 —— 试试截图或压缩后再分享。");
                } else {
                    share.put("kind", "image");
                    share.put("mimeType", mime);
                    share.put("base64", "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
                    if (text != null && !text.isEmpty()) share.put("text", text);
                }
            } else if (text != null && !text.isEmpty()) {
                share.put("kind", "text");
                share.put("text", text);
            } else return;
            // An oversized image ends up here, so its message reaches the user as a toast and
            // nothing is staged.
            if ("error".equals(share.optString("kind"))) throw new IllegalStateException(share.optString("message"));
            // The native side keeps the share until the WebView acknowledges it.
            NativeShareStore.add(this, share);
            // Mark this intent handled so later launches do not stage it
            // again. The pending-share queue also dedupes by shareId.
            sourceIntent.putExtra(HANDLED_EXTRA, true);
            // Dispatch several times in case the WebView is still starting.
            WebView view = getBridge() == null ? null : getBridge().getWebView();
            if (view == null) return;
            // Each delay fires the same event; the WebView side reads pending shares from the
            // store, so repeats only re-check the queue.
            for (int delay : new int[]{300, 2000, 6000}) {
                view.postDelayed(() -> view.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('jalrotor-native-share'));", null), delay);
            }
        } catch (Exception exception) {
            Toast.makeText(
                this,
                exception instanceof IllegalStateException
                    ? exception.getMessage()
                    : "分享尚未保存，请保留原内容并重新分享。",
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Returns null when the stream cannot be opened or read.
     */
    private byte[] readAll(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[64*1024]; int read;
            while ((read = in.read(buffer)) > 0) {
                output.write(buffer, 0, read);
                // Stop once the buffer passes the cap: the caller only needs to see that the
                // length exceeds MAX_IMAGE_BYTES, so an 8 MB + 1 byte prefix is enough to reject
                // the image without reading the whole stream.
                if (output.size() > MAX_IMAGE_BYTES + 1) return output.toByteArray();
            }
            return output.toByteArray();
        } catch (Exception ignored) { return null; }
    }
}
