/*
 * A WebView that hosts the app page and queues JavaScript until a page has finished loading. The
 * first calls to `onPageFinished` after `setUrl` drain the queue. On KitKat and later the queued
 * scripts run through `evaluateJavascript`; on older versions the queue is handed out one script
 * at a time through `GetPendingJS`. Page load events and errors are forwarded to the main service
 * only when this view is its `WebUI`.
 */
package com.QuateVex;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;

public class IDWebView extends WebView {

    @Override
    public void loadUrl(String url) {
        // "javascript:" is 11 characters, so "javascript:f()" is evaluated as "f()".
        if (url.startsWith("javascript:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(url.substring(11), null);
        } else {
            super.loadUrl(url);
        }
    }

    private AndroidShell sh = new AndroidShell();
    private ArrayList<String> JStoExec = new ArrayList<String>();
    private boolean pageLoaded = false;
    private String urlPage;
    public String cookie = null;

    public void setUrl(String url) {
        // Stops the activity's workers, and resets `pageLoaded` so scripts queue until the new
        // page finishes.
        if (Glb.theApp instanceof AppActivity) {
            ((AppActivity)Glb.theApp).wrkMan.Terminate();
        }
        pageLoaded = false;
        urlPage = url;
        loadUrl(url);
    }

    @Override
    public String getUrl() {
        // Returns the URL last passed to `setUrl`, not the address the view has navigated to
        // since.
        return urlPage;
    }

    public void ExecuteJS(String js) {
        // Scripts are always queued first, which keeps them in call order whether or not they run
        // at once.
        JStoExec.add(js);
        if (pageLoaded) ExecutePendingJS();
    }

    private void ExecutePendingJS() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            while(JStoExec.size()>0) {
                evaluateJavascript(JStoExec.remove(0), null);
            }
        } else {
            // Flips the network state reported to the page on each call; the queue is left for
            // `GetPendingJS`.
            super.setNetworkAvailable(switcher);
            switcher = !switcher;
        }
    }

    boolean switcher = false;

    public String GetPendingJS() {
        // Hands out one script per call, first in first out, and "" when none is queued.
        return JStoExec.size()>0? JStoExec.remove(0) : "";
    }

    private void initContext() {

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setUserAgentString(Glb._USER_AGENT);
        addJavascriptInterface(sh, AndroidShell.interfaceName);

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Glb.DLog("[IDWebView::onConsoleMessage] " + cm.messageLevel() + "; " + cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                // Returning true marks the console message as handled here.
                return true;
            }
        });

        setWebViewClient(new BaseWebViewClient()
        {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (Glb.getViewController().mainSvc != null && view == Glb.getViewController().mainSvc.WebUI)
                    Glb.getViewController().mainSvc.didFailLoadWithError((IDWebView)view,errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (Glb.getViewController().mainSvc != null && view == Glb.getViewController().mainSvc.WebUI)
                    Glb.getViewController().mainSvc.webViewDidStartLoad((IDWebView)view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Set before draining, so scripts queued from the forwarded callback run
                // immediately instead of waiting for another load.
                pageLoaded = true;
                if (Glb.getViewController().mainSvc != null && view == Glb.getViewController().mainSvc.WebUI)
                    Glb.getViewController().mainSvc.webViewDidFinishLoad((IDWebView)view, url);
                ExecutePendingJS();
            }
        });

    }

    public IDWebView() {
        super(Glb.theApp);
        initContext();
    }

}
