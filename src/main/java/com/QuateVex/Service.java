package com.QuateVex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.animation.AlphaAnimation;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Service {

    public String GUID;
    public String URL;
    public String Path;
    public IDWebView WebUI;

    LocationManager locationManager;
    LocationListener locationListener;
    private Uri cameraImageUri;

    public Service(String url, String guid) {
        URL = url;
        GUID = guid;
        Path = Glb.theApp.getFilesDir() + "/";
        WebUI = new IDWebView();
        WebUI.setUrl(URL);
    }

    public void show(boolean animated) {
        ((Activity) Glb.theApp).setContentView(WebUI);
        if (animated) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(300);
            WebUI.startAnimation(fadeIn);
        }
    }

    public void ExecuteJS(final String js) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                WebUI.ExecuteJS(js);
            }
        });
    }

    // Hands a result to the page's web entry point NAME
    void callWebEntryPoint(String name, String args) {
        ExecuteJS("if (RD3_DesktopManager.WebEntryPoint." + name + ") RD3_DesktopManager.WebEntryPoint." + name + "(" + args + ")");
    }

    static String quote(String s) {
        return s == null ? "null" : JSONObject.quote(s);
    }

    public boolean isSameDomain(URL u) {
        try {
            URL svc = new URL(URL);
            int svcPort = svc.getPort() == -1 ? svc.getDefaultPort() : svc.getPort();
            int port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
            return svc.getHost().equalsIgnoreCase(u.getHost()) && svcPort == port;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public boolean isSameDomain(String url) {
        try {
            return isSameDomain(new URL(url));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public WebResourceResponse getDataForURL(URL u) {
        byte[] data = Glb.readBytesFromUrl(u.toString());
        if (data == null) return null;
        String p = u.getPath();
        return new WebResourceResponse(Glb.GetMimeType(p.substring(p.lastIndexOf('.') + 1)), "UTF-8", new ByteArrayInputStream(data));
    }

    public WebResourceResponse handleCommand(URL u) {
        try {
            String command = null;
            final HashMap<String, String> params = new HashMap<String, String>();
            for (String pair : u.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (command == null && k.equals("_CMD")) command = v; else params.put(k, v);
            }

            if (Glb.theApp instanceof WorkerService) {
                // The worker's commands run in the main process (IDWebWorker case 3)
                Bundle b = new Bundle();
                b.putString("cmd", command);
                int cc = 1;
                for (Map.Entry<String, String> e : params.entrySet()) {
                    b.putString("k" + cc, e.getKey());
                    b.putString("v" + cc, e.getValue());
                    cc++;
                }
                Message msg = Message.obtain(null, 3);
                msg.setData(b);
                ((WorkerService) Glb.theApp).replyTo.send(msg);
            } else {
                final Method m = Service.class.getMethod(command, HashMap.class);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            m.invoke(Service.this, params);
                        } catch (Exception e) {
                            Glb.DLog("[Service::handleCommand] " + e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Glb.DLog("[Service::handleCommand] Can't run command " + u + ": " + e);
        }
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(" ".getBytes()));
    }

    public String defineFonts() {
        StringBuilder css = new StringBuilder();
        try {
            for (String f : Glb.theApp.getAssets().list("fonts")) {
                int dot = f.lastIndexOf('.');
                css.append("@font-face { font-family: '").append(dot > 0 ? f.substring(0, dot) : f)
                   .append("'; src: url('file:///android_asset/fonts/").append(f).append("'); }\n");
            }
        } catch (Exception e) {
            Glb.DLog("[Service::defineFonts] " + e.getLocalizedMessage());
        }
        return css.toString();
    }

    public String dbSQLiteDBPath(String dbname) {
        return Glb.getDatabasePath(dbname).getAbsolutePath();
    }

    //*****************************************************************
    //***                     Page load hooks                       ***
    //*****************************************************************

    public void webViewDidStartLoad(IDWebView view, String url, Bitmap favicon) {
        Glb.DLog("[Service::webViewDidStartLoad] URL = " + url);
    }

    public void webViewDidFinishLoad(IDWebView view, String url) {
        callWebEntryPoint("webViewDidFinishLoad", quote(Glb.getDevNotifID()));
    }

    public void didFailLoadWithError(IDWebView view, int errorCode, String description, String failingUrl) {
        AlertDialog alert = new AlertDialog.Builder(Glb.theApp).create();
        alert.setTitle(R.string.app_name);
        alert.setMessage(description);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    }
                });
        alert.show();
    }

    //*****************************************************************
    //***                    Commands (_CMD=NAME)                   ***
    //*****************************************************************

    public void SVCCMD(HashMap<String, String> params) {
        callWebEntryPoint("SVCCMD", new JSONObject(params).toString());
    }

    public void NAVIGATOR_GEOLOCATION_WATCHPOSITION(HashMap<String, String> params) {
        if (!Glb.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Glb.requirePermission(Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }

        locationManager = (LocationManager) Glb.theApp.getSystemService(Context.LOCATION_SERVICE);
        if (locationListener == null) locationListener = new LocationListener() {
            public void onLocationChanged(Location l) {
                try {
                    JSONObject coords = new JSONObject().put("latitude", l.getLatitude()).put("longitude", l.getLongitude())
                            .put("accuracy", l.getAccuracy()).put("altitude", l.getAltitude());
                    callWebEntryPoint("NAVIGATOR_GEOLOCATION_WATCHPOSITION", new JSONObject().put("coords", coords).put("timestamp", l.getTime()).toString());
                } catch (Exception e) {
                    Glb.DLog("[Service::NAVIGATOR_GEOLOCATION_WATCHPOSITION] " + e);
                }
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };

        boolean watching = false;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
                watching = true;
            }
        }
        if (!watching) ((Activity) Glb.theApp).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 4);
    }

    public void CHECKPERMISSION(HashMap<String, String> params) {
        String permission = params.get("PERMISSION");
        if (Glb.checkSelfPermission(permission))
            Glb.getViewController().OnCheckPermissionResult(permission, "GRANTED");
        else
            Glb.requirePermission(permission, params.get("EXPLANATION"));
    }

    public void BARCODESCAN(HashMap<String, String> params) {
        Integer formats = Glb.tryParseInt(params.get("FORMATS"));
        Intent intent = new Intent(BarCodeScanner.ACTION_SCAN);
        intent.putExtra("formats", formats != null ? formats : BarCodeScanner.ANY_CODE);
        intent.putExtra("useShutter", "true".equals(params.get("SHUTTER")));
        ((Activity) Glb.theApp).startActivityForResult(intent, 3);
    }

    public void IMAGEPICKER(HashMap<String, String> params) {
        Activity a = (Activity) Glb.theApp;
        if ("CAMERA".equals(params.get("SOURCE"))) {
            cameraImageUri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            a.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri), 2);
        } else {
            a.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 1);
        }
    }

    //*****************************************************************
    //***                 Results handed to the page                ***
    //*****************************************************************

    public void imagePickerController(Uri uri) {
        try {
            File dest = File.createTempFile("IMG_", ".jpg", new File(Path + "Data/"));
            if (!Glb.CopyFile(new FileOutputStream(dest), Glb.theApp.getContentResolver().openInputStream(uri != null ? uri : cameraImageUri)))
                throw new Exception("copy failed");
            callWebEntryPoint("imagePickerController", quote(dest.getName()));
        } catch (Exception e) {
            Glb.DLog("[Service::imagePickerController] Can't get the image: " + e);
            imagePickerControllerDidCancel();
        }
    }

    public void imagePickerControllerDidCancel() {
        callWebEntryPoint("imagePickerControllerDidCancel", "");
    }

    public void OnReceiveNotification(String title, String text, String payload) {
        callWebEntryPoint("OnReceiveNotification", quote(title) + ", " + quote(text) + ", " + quote(payload));
    }
}
