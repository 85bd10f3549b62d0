package com.QuateVex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Test helper: starts the app as Robolectric's host does and plays the WebView's part for the main page
class TestApp {
    static String svcUrl() {
        return RuntimeEnvironment.getApplication().getString(R.string.SVC_URL);
    }

    static AppActivity start() throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), AppActivity.class));
    }

    static AppActivity start(Intent intent) throws Exception {
        WebAppServer.start(svcUrl());
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    static IDWebView webUI(AppActivity a) {
        return a.viewController.mainSvc.WebUI;
    }

    static WebViewClient client(AppActivity a) {
        return shadowOf(webUI(a)).getWebViewClient();
    }

    /**
     * Returns what the app serves for url, or null when it leaves the load to the WebView.
     */
    static WebResourceResponse request(AppActivity a, String url) {
        return client(a).shouldInterceptRequest(webUI(a), url);
    }

    static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = r.getData()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    static void finishLoad(AppActivity a) {
        // Reports the main page finished, then runs what the load hook posted.
        client(a).onPageFinished(webUI(a), svcUrl());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The last JavaScript that the app ran in the main page
    static String lastJS(AppActivity a) {
        idle();
        return shadowOf(webUI(a)).getLastEvaluatedJavascript();
    }

    /**
     * Builds the guarded call the app makes into the page: call("SVCCMD", "{}") gives if
     * (RD3_DesktopManager.WebEntryPoint.SVCCMD) RD3_DesktopManager.WebEntryPoint.SVCCMD({}).
     */
    static String call(String name, String args) {
        return "if (RD3_DesktopManager.WebEntryPoint." + name + ") RD3_DesktopManager.WebEntryPoint." + name + "(" + args + ")";
    }
}
