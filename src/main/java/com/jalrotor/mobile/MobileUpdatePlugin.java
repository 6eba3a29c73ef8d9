/*
 * Exposes the hot-update helper to the web layer as the MobileUpdate plugin. Each method forwards
 * to HotUpdater and turns its result or exception into a resolved or rejected call. apply also
 * points the bridge at the activated bank and arms MainActivity's 45-second startup watch, which
 * rolls back unless the loading marker changes in time.
 */
package com.jalrotor.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "MobileUpdate")
public class MobileUpdatePlugin extends Plugin {
    @PluginMethod public void status(PluginCall call) {
        try { call.resolve(JSObject.fromJSONObject(HotUpdater.status(getContext()))); }
        catch (Exception exception) { call.reject("无法读取更新状态", exception); }
    }

    @PluginMethod public void check(PluginCall call) {
        // Passes true to the two-argument overload, then answers with the status as it reads when
        // the call returns.
        HotUpdater.checkInBackground(getContext(), true);
        status(call);
    }

    @PluginMethod public void ready(PluginCall call) {
        try {
            HotUpdater.ready(getContext(), call.getString("version", ""));
            call.resolve();
        } catch (Exception exception) {
            call.reject("无法确认界面已启动", exception);
        }
    }

    @PluginMethod public void apply(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                File bank = HotUpdater.activate(getContext());
                // Resolves before switching, so the caller gets its answer before the page it runs
                // in is replaced.
                call.resolve();
                // Switch the bridge to the new bank on the UI thread.
                bridge.setServerBasePath(bank.getAbsolutePath());
                ((MainActivity) getActivity()).watchUpdateStartup();
            } catch (Exception exception) {
                call.reject(exception.getMessage(), exception);
            }
        });
    }
}
