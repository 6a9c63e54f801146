package com.drasaRex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.util.Arrays;

import com.getcapacitor.MessageHandler;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import es.gallevan.beacon.BeaconScannerService;

/** Does in the tests what Android and the WebView do for the app on a device. */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public MainActivity activity;
    public BeaconScannerService service;

    /** Robolectric has no WebView provider, so it has no service worker controller either. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Starts the app as a user would, and creates the service that the plugin asked for. */
    public Host start() {
        // AltBeacon keeps its manager and monitoring state in statics, which outlive a test.
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BeaconService beaconService = Robolectric.buildService(BeaconService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, BeaconService.class), beaconService.onBind(new Intent()));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(BeaconScannerService.class, started).create().startCommand(0, 1).get();
        }
        return this;
    }

    /** Calls the plugin as the web layer does and returns the reply that reaches the WebView. */
    public String call(String method, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + method + "\",\"pluginId\":\"BeaconRangerPlugin\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        return reply();
    }

    /** Answers the last permission prompt as the user would and returns what it asked for. */
    public String[] answer(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent data = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
        reply();
        return request.requestedPermissions;
    }

    public String reply() {
        // Plugin methods run on the bridge's own "CapacitorPlugins" thread.
        HandlerThread plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
        shadowOf(plugins.getLooper()).idle();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }
}
