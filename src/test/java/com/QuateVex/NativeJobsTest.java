package com.QuateVex;

import static com.QuateVex.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

// Deep link, lifecycle, barcode scan, photo, geolocation, permissions
@RunWith(RobolectricTestRunner.class)
public class NativeJobsTest {

    /**
     * Starts the activity and reports the page as finished, so script the app runs afterwards goes
     * to the page instead of being held back for a load.
     */
    static AppActivity loaded() throws Exception {
        AppActivity a = start();
        finishLoad(a);
        return a;
    }

    /**
     * Sends one page command the way the WebView would request it: query BARCODESCAN&FORMATS=1
     * becomes SVC_URL?_CMD=BARCODESCAN&FORMATS=1. It idles the main looper so work the app posted
     * there runs, then returns the next activity started for a result, or null when the command
     * started none.
     */
    static IntentForResult command(AppActivity a, String query) {
        request(a, svcUrl() + "?_CMD=" + query);
        idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void deepLinkShowsTheMainServiceOnlyForItsGUID() throws Exception {
        WebAppServer.start(svcUrl());
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity a = c.get();
        String guid = a.getString(R.string.SVC_GUID);
        // Replacing the content with a blank view lets the next assertion show that the deep link
        // itself puts the main WebUI back in front.
        a.setContentView(new View(a));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("quatevex://STARTSVC?GUID=" + guid)));
        assertSame(webUI(a), ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Three bad links: a GUID that does not match, a host other than STARTSVC, and no GUID at
        // all; each must raise the Invalid URL alert.
        for (String bad : new String[] { "quatevex://STARTSVC?GUID=00000000-0000-0000-0000-000000000000", "quatevex://OTHER?GUID=" + guid, "quatevex://STARTSVC" }) {
            // Reset on every pass so the dialog read below is the one this link produced, not one
            // left from the pass before.
            ShadowAlertDialog.reset();
            c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(bad)));
            assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    @Test
    public void lifecycleReachesThePageAndDestroyReleasesTheService() throws Exception {
        WebAppServer.start(svcUrl());
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity a = c.get();
        finishLoad(a);
        // Back is forwarded to the page's OnBackButton, guarded so a page without that handler is
        // left alone.
        a.onBackPressed();
        assertEquals("if (RD3_DesktopManager.WebEntryPoint.OnBackButton) RD3_DesktopManager.WebEntryPoint.OnBackButton()", lastJS(a));
        // pause then stop sends the page enterBackground; restart sends the matching
        // exitBackground.
        c.pause().stop();
        assertEquals(call("enterBackground", ""), lastJS(a));
        c.restart();
        assertEquals(call("exitBackground", ""), lastJS(a));

        // A notification posted before resume is gone after it, so resuming clears the app's
        // notifications.
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, new Notification());
        c.resume();
        assertEquals(0, shadowOf(nm).size());

        // Starting a worker binds a service, which gives destroy a connection to release.
        new AndroidShell().StartWorker(svcUrl() + "worker.js");
        // Kept before destroy because destroy sets mainSvc to null, after which webUI(a) would
        // throw.
        IDWebView ui = webUI(a);
        c.pause().stop().destroy();
        // Destroy unbinds exactly one service connection, clears mainSvc and destroys the main
        // WebView.
        assertEquals(1, shadowOf(a.getApplication()).getUnboundServiceConnections().size());
        assertNull(a.viewController.mainSvc);
        assertTrue(shadowOf(ui).wasDestroyCalled());
    }

    /**
     * Builds a preview frame sized as 4:2:0 YUV, with w*h luma bytes followed by w*h/2 chroma
     * bytes left at zero. A QR code is drawn dark on white, centred in the luma plane. For
     * 640x480: side is 240, the array is 460800 bytes, and the code covers x 200..439 and y
     * 120..359.
     */
    static byte[] frameWithQRCode(String text, int w, int h) throws Exception {
        // Half the shorter side keeps the code well inside the frame with white all round.
        int side = Math.min(w, h) / 2;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int qx = x - (w - side) / 2, qy = y - (h - side) / 2;
                // Pixels outside the code's square stay light; inside it, set bits of the
                // BitMatrix are dark.
                boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && m.get(qx, qy);
                frame[y * w + x] = (byte) (dark ? 0 : 255);
            }
        return frame;
    }

    static BarCodeScanner openScanner(Intent intent) {
        // The intent is copied because the same started intent is opened three times in one test.
        BarCodeScanner s = Robolectric.buildActivity(BarCodeScanner.class, new Intent(intent)).setup().get();
        // The fake holder is driven by hand: each registered callback gets surfaceCreated, then
        // surfaceChanged with a 640x480 size.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(s.PreviewLayer).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 640, 480);
        }
        return s;
    }

    /**
     * Hands the finished activity's result code and data back to AppActivity as the answer to the
     * request that started it.
     */
    static void returnResult(AppActivity a, IntentForResult started, Activity from) {
        shadowOf(a).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void barcodeScanDecodesACameraFrameForThePage() throws Exception {
        AppActivity a = loaded();
        IntentForResult started = command(a, "BARCODESCAN&FORMATS=1");
        // Request code 3 is the scan request, and FORMATS=1 must arrive as the QR_CODE formats
        // extra.
        assertEquals(3, started.requestCode);
        assertEquals(BarCodeScanner.ACTION_SCAN, started.intent.getAction());
        assertEquals(BarCodeScanner.QR_CODE, started.intent.getIntExtra("formats", 0));

        // Without camera info the scanner ends at once with an error, as the last part of the next
        // test shows.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        BarCodeScanner s = openScanner(started.intent);
        // The frame is built at the camera's preview size so its byte layout matches what the
        // scanner reads.
        Camera.Size size = s.CaptureDevice.getParameters().getPreviewSize();
        shadowOf(s.CaptureDevice).invokePreviewCallback(frameWithQRCode("QuateVex 42", size.width, size.height));
        // A decoded code finishes the scanner straight away; the page then gets the text and a
        // null error.
        assertTrue(s.isFinishing());
        returnResult(a, started, s);
        assertEquals(call("OnBarcodeScanResult", "\"QuateVex 42\", null"), lastJS(a));
    }

    @Test
    public void barcodeScannerShutterTorchCancelAndMissingCamera() throws Exception {
        AppActivity a = loaded();
        // Flash feature on, so the scanner offers the torch button.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        IntentForResult started = command(a, "BARCODESCAN&SHUTTER=true");
        BarCodeScanner s = openScanner(started.intent);
        // The controls sit in the second child of the content's first child: shutter at index 0,
        // torch at index 1.
        ViewGroup overlay = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        overlay = (ViewGroup) overlay.getChildAt(1);
        View shutter = overlay.getChildAt(0), torch = overlay.getChildAt(1);

        Camera.Parameters p = s.CaptureDevice.getParameters();
        // Off and torch are listed as supported flash modes, so the torch toggle has a mode to
        // switch to.
        shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // The drawable state before the click, compared below to show that the button's look
        // changed.
        Drawable offLook = ((ImageView) torch).getDrawable().getCurrent();
        // Each click flips the selection and switches the flash between torch and off.
        torch.performClick();
        assertTrue(torch.isSelected());
        assertNotSame(offLook, ((ImageView) torch).getDrawable().getCurrent());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, s.CaptureDevice.getParameters().getFlashMode());
        torch.performClick();
        assertFalse(torch.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, s.CaptureDevice.getParameters().getFlashMode());

        // With the shutter, frames are decoded only once it is pressed
        Camera.Size size = p.getPreviewSize();
        byte[] frame = frameWithQRCode("shot", size.width, size.height);
        shadowOf(s.CaptureDevice).invokePreviewCallback(frame);
        assertFalse(s.isFinishing());
        shutter.performClick();
        shadowOf(s.CaptureDevice).invokePreviewCallback(frame);
        assertTrue(s.isFinishing());

        // Back on a fresh scanner cancels it: the page gets null text and a null error.
        BarCodeScanner cancelled = openScanner(started.intent);
        cancelled.onBackPressed();
        returnResult(a, started, cancelled);
        assertEquals(call("OnBarcodeScanResult", "null, null"), lastJS(a));

        // With no camera listed, the scanner ends during setup with RESULT_FIRST_USER and a
        // message extra, which the page gets JSON-quoted as the error.
        ShadowCamera.clearCameraInfo();
        BarCodeScanner noCamera = openScanner(started.intent);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(noCamera).getResultCode());
        String message = shadowOf(noCamera).getResultIntent().getStringExtra("message");
        assertNotNull(message);
        returnResult(a, started, noCamera);
        assertEquals(call("OnBarcodeScanResult", "null, " + JSONObject.quote(message)), lastJS(a));
    }

    @Test
    public void photoFromLibraryOrCameraIsCopiedIntoData() throws Exception {
        AppActivity a = loaded();
        IntentForResult pick = command(a, "IMAGEPICKER&SOURCE=LIBRARY");
        // Library picks use request code 1 and ACTION_PICK.
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The resolver hands these three bytes out for the picked URI; the app must copy them into
        // files/Data.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        String js = lastJS(a);
        // The name the app chose is cut from its call, between the last (" and the closing "):
        // imagePickerController("a.jpg") gives a.jpg.
        String name = js.substring(js.lastIndexOf("(\"") + 2, js.length() - 2);
        assertEquals(call("imagePickerController", "\"" + name + "\""), js);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(a.getFilesDir(), "Data/" + name).toPath()));

        IntentForResult camera = command(a, "IMAGEPICKER&SOURCE=CAMERA");
        assertEquals(2, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the EXTRA_OUTPUT URI the app supplied, so the result carries no
        // data intent and the bytes are read from that URI.
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(a.getContentResolver()).registerInputStream(shot, new ByteArrayInputStream(new byte[] { 4 }));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        js = lastJS(a);
        name = js.substring(js.lastIndexOf("(\"") + 2, js.length() - 2);
        assertArrayEquals(new byte[] { 4 }, Files.readAllBytes(new File(a.getFilesDir(), "Data/" + name).toPath()));

        // A cancelled camera result calls imagePickerControllerDidCancel.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(call("imagePickerControllerDidCancel", ""), lastJS(a));
    }

    @Test
    public void geolocationAsksPermissionThenSettingsThenWatches() throws Exception {
        AppActivity a = loaded();
        // Without the permission, the command only requests ACCESS_FINE_LOCATION and starts no
        // activity.
        command(a, "NAVIGATOR_GEOLOCATION_WATCHPOSITION");
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the permitted command opens location settings under request
        // code 4.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        IntentForResult settings = command(a, "NAVIGATOR_GEOLOCATION_WATCHPOSITION");
        assertEquals(4, settings.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // GPS is enabled before the settings result arrives, so the app can start watching when it
        // does.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45.5);
        l.setLongitude(9.25);
        l.setTime(1700000000000L);
        shadowOf(lm).simulateLocation(l);
        String js = lastJS(a);
        // "POSITION(" is 9 characters; the JSON runs from there to the final closing parenthesis.
        JSONObject pos = new JSONObject(js.substring(js.lastIndexOf("POSITION(") + 9, js.length() - 1));
        assertEquals(45.5, pos.getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(9.25, pos.getJSONObject("coords").getDouble("longitude"), 0);
        // The timestamp is the Location's time in milliseconds, unchanged.
        assertEquals(1700000000000L, pos.getLong("timestamp"));
    }

    @Test
    public void permissionsAreGrantedAskedExplainedOrDeniedFinally() throws Exception {
        AppActivity a = loaded();
        String cam = Manifest.permission.CAMERA, mic = Manifest.permission.RECORD_AUDIO, contacts = Manifest.permission.READ_CONTACTS;
        // A granted permission is reported at once, without a request.
        shadowOf(a.getApplication()).grantPermissions(cam);
        command(a, "CHECKPERMISSION&PERMISSION=" + cam);
        assertEquals(call("OnCheckPermissionResult", "\"" + cam + "\", \"GRANTED\""), lastJS(a));

        command(a, "CHECKPERMISSION&PERMISSION=" + mic);
        assertArrayEquals(new String[] { mic }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Simulated answer to the request: denied, which the page gets as DENIED.
        a.onRequestPermissionsResult(0, new String[] { mic }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(call("OnCheckPermissionResult", "\"" + mic + "\", \"DENIED\""), lastJS(a));
        // After that denial, with no rationale flagged, asking again reports DENIED_FINALLY.
        command(a, "CHECKPERMISSION&PERMISSION=" + mic);
        assertEquals(call("OnCheckPermissionResult", "\"" + mic + "\", \"DENIED_FINALLY\""), lastJS(a));

        // With a rationale flagged, the app shows an explanation dialog before it requests.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(contacts, true);
        // EXPLANATION is URL-decoded: To%20find%20friends is shown as To find friends.
        command(a, "CHECKPERMISSION&PERMISSION=" + contacts + "&EXPLANATION=To%20find%20friends");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To find friends", shadowOf(d).getMessage());
        // The positive button goes on to request the permission; idle runs what the click posted.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[] { contacts }, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // Without EXPLANATION, the dialog uses the app's PERM_EXPL_READ_CONTACTS string, and the
        // negative button reports DENIED.
        command(a, "CHECKPERMISSION&PERMISSION=" + contacts);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.PERM_EXPL_READ_CONTACTS), shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(call("OnCheckPermissionResult", "\"" + contacts + "\", \"DENIED\""), lastJS(a));
    }
}
