package com.QuateVex;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;

class BaseWebViewClient extends WebViewClient {

    //****************************************************************************
    //**                              P U B L I C                               **
    //****************************************************************************

    //*****************************************************************************
    //*****************************************************************************
    //***                                                                       ***
    //***                         WebView Public Methods                        ***
    //***                                                                       ***
    //*****************************************************************************
    //*****************************************************************************

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        try {

            // Analyze request uri
            URI u = new URI(url);

            if (Glb.debug) {
                String surl = url;
                if (surl.length() > 1000) surl = surl.substring(0, 1000) + "...";
                Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] Requested URL = " + surl);
            }

            // Get the current service
            Service svc = Glb.getViewController().mainSvc;
            if (svc == null) return null;

            // Check if we have the request path
            if (u.getPath() == null) return null;

            // If local file ignore it
            if (u.getScheme().compareToIgnoreCase("file") == 0) return null;

            // Check for OAuth request, if so redirect the request invoking
            // its handler command
            String qry = u.getQuery();
            if (qry != null && qry.startsWith("WCI=OAUTH")) {
                Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] OAUTH REQUEST DETECTED -> Redirect command");
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("CMD", "OAUTH");
                params.put("URL", url.substring(0, url.indexOf("?")));
                params.put("PARAMS", qry.substring(10));
                svc.SVCCMD(params);
                return new WebResourceResponse("", "UTF-8", new ByteArrayInputStream(" ".getBytes("UTF8")));
            }

            // Check if the domain has changed compared to the current service
            if(!svc.isSameDomain(u.toURL())) return null;

            // Check for service command
            if(qry != null) {
                if(qry.length() > 4 && qry.substring(0, 5).compareTo("_CMD=") == 0) return svc.handleCommand(u.toURL());
                else if(qry.length() < 18 || qry.substring(0, 18).compareToIgnoreCase("WCI=RD3&WCE=GZ&FN=") != 0) return null;
            }

            // In case of AndroidNT insert the Data Layer and the JS Web Worker
            if (Glb.theApp instanceof AppActivity) {

                // Check if we need to inject data layer and web worker at custom3.js
                if (url.endsWith("custom3.js")) {
                    ConcatInputStream is = new ConcatInputStream();
                    WebResourceResponse cResp = svc.getDataForURL(u.toURL());
                    if (cResp == null) return null;
                    is.addInputStream(Glb.theApp.getAssets().open("WebDatabase.js"));
                    is.addInputStream(Glb.theApp.getAssets().open("WebWorker.js"));
                    is.addInputStream(cResp.getData());
                    is.lastInputStreamAdded();
                    cResp.setData(is);
                    return cResp;
                }
                // Check if we need to inject the CSS fonts resource
                else if (url.endsWith("custom.css")) {
                    ConcatInputStream is = new ConcatInputStream();
                    WebResourceResponse cResp = svc.getDataForURL(u.toURL());
                    is.addInputStream(new ByteArrayInputStream(svc.defineFonts().getBytes()));
                    is.addInputStream(cResp.getData());
                    is.lastInputStreamAdded();
                    cResp.setData(is);
                    return cResp;
                }
            }
            // In case of WorkerService return the worker javascript
            else if(Glb.theApp instanceof WorkerService) {
                // Check if this is the index page, in case initialize the worker
                if(view.getUrl().equals(url)) return Glb.getWebResourceResponseFromAsset("Worker.html");
                    // Check for requested data layer
                else if(url.endsWith("WebDatabase.js")) return  Glb.getWebResourceResponseFromAsset("WebDatabase.js");
                // Give the JS worker otherwise
                else if(url.endsWith("WebWorker.js")) return  Glb.getWebResourceResponseFromAsset("WebWorker.js");
            }

            // Check if we get some answer
            WebResourceResponse cResp = svc.getDataForURL(u.toURL());
            if(cResp == null) {
                Glb.DLog("[BaseWebViewClient::shouldInterceptRequest]   Empty RESPONSE -> Answering with dummy data");
                cResp = new WebResourceResponse("", "UTF-8", new ByteArrayInputStream(" ".getBytes("UTF8")));
            }

            // Done
            return cResp;

        } catch (Exception ignored) {}

        // Done
        return null;

    }


    /** Override the WebViewClient.shouldOverrideUrlLoading(String).*/
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // If the URL is related to the current service let the engine handle it
        if (Glb.getViewController().mainSvc == null || Glb.getViewController().mainSvc.isSameDomain(url)) return false;

        // Start a new activity to view the requested page
        Glb.DLog("[BaseWebViewClient::shouldOverrideUrlLoading] Start activity for uri = " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (Glb.theApp instanceof WorkerService) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Glb.theApp.startActivity(intent);

        // This event was handled by the current application.
        return true;

    }

}
