/*
 * Lets the web layer read and clear the shares that MainActivity stages in NativeShareStore, and
 * store the target scope in the native-share preferences. After MainActivity fires the
 * jalrotor-native-share event, the page calls pending to fetch the queue, then acknowledge with
 * each shareId; until acknowledged, the store keeps the share.
 */
package com.jalrotor.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeShare")
public class NativeSharePlugin extends Plugin {
    @PluginMethod public void setTarget(PluginCall call) {
        String scope = call.getString("scope", "");
        // An empty scope is stored as is; any other must be exactly 64 lowercase hex characters,
        // so an uppercase or 63-character value is rejected.
        if (!scope.isEmpty() && !scope.matches("[a-f0-9]{64}")) {
            call.reject("手帐目标不正确");
            return;
        }
        // commit, not apply: the result must be known before resolving.
        if (!getContext().getSharedPreferences("native-share", android.content.Context.MODE_PRIVATE)
            .edit()
            .putString("targetScope", scope)
            .commit()) {
            call.reject("手帐目标暂未保存，请稍后重试。");
            return;
        }
        call.resolve();
    }
    @PluginMethod public void pending(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("shares", NativeShareStore.pending(getContext()));
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("待保存的分享暂时无法读取，原文件已保留。", exception);
        }
    }
    @PluginMethod public void acknowledge(PluginCall call) {
        try {
            NativeShareStore.acknowledge(getContext(), call.getString("shareId"));
            call.resolve();
        } catch (Exception exception) {
            call.reject("分享确认暂未写入，内容仍保留在手机上。", exception);
        }
    }
}
