/*
 * Replaces ServiceWorkerController.getInstance with an instance whose settings are null and whose
 * client setter does nothing, so calls to it during bridge startup get an object back.
 */
package com.jalrotor.mobile;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider: this stand-in lets Capacitor's bridge start. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation public static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
