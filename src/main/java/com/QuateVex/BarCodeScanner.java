/*
 * Runs a full-screen barcode scan and returns one result to the calling activity. onCreate reads
 * the "formats" bitmask and "useShutter" extras and builds the view. Camera setup then follows the
 * preview surface: surfaceCreated opens camera 0 and binds the surface. surfaceChanged, or
 * onResume when the surface already exists, sets orientation and preview size and restarts the
 * preview. Each preview frame delivered to onPreviewFrame is rotated to match the display, cropped
 * to a centred square and given to ZXing. The first decoded text, or any setup error, is passed
 * back through setResult before the activity finishes.
 */
package com.QuateVex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

public class BarCodeScanner extends Activity implements Camera.PreviewCallback,
                                                        SurfaceHolder.Callback,
                                                        Camera.ShutterCallback {
//****************************************************************************
//***                        D E F I N I T I O N S                         ***
//****************************************************************************

    // Supported formats
    public static final int QR_CODE        = 1;
    /**
     * Each format constant is a separate bit, so callers combine them with OR in the "formats"
     * extra, and onPreviewFrame and the reticle code test them one by one with AND.
     */
    public static final int DATA_MATRIX    = 2;
    public static final int UPC_E          = 4;
    public static final int UPC_A          = 8;
    public static final int EAN_8          = 16;
    public static final int EAN_13         = 32;
    public static final int CODE_128       = 64;
    public static final int CODE_39        = 128;
    public static final int ITF            = 256;

    // Any format
    public static final int ANY_CODE       = 65535;

    public static final String ACTION_SCAN = "com.QuateVex.SCAN";


//****************************************************************************
//***                       P R O P E R T I E S                            ***
//****************************************************************************

    public Camera CaptureDevice;
    /**
     * Created in onCreate and placed by BarCodeViewController; its SurfaceHolder callbacks drive
     * when the camera is opened and configured.
     */
    public SurfaceView PreviewLayer;
    /**
     * Set true by startPreview and false by stopPreview.
     */
    public boolean Capturing = false;
    /**
     * When true, startPreview installs no continuous frame callback, so frames are only decoded
     * after the shutter button requests a one-shot callback.
     */
    public boolean UseShutter = false;
    /**
     * Bitmask of the constants above. It is read again by BarCodeViewController to choose which
     * reticle to draw.
     */
    public int Formats = ANY_CODE;
    private BarCodeViewController ViewController;
    /**
     * Set in surfaceCreated. onResume uses it to choose between configuring the camera now and
     * waiting for the surface callbacks.
     */
    private boolean SurfaceCreated = false;
    /**
     * Display rotation in degrees (0, 90, 180 or 270) computed by setCameraDisplayOrientation. It
     * decides whether preview width and height are swapped and whether frames are rotated before
     * decoding.
     */
    private int CameraOrientation = 0;


//****************************************************************************
//***                       PUBLIC METHODS                                 ***
//****************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Initialize config
        Formats = getIntent().getIntExtra("formats", ANY_CODE);
        UseShutter = getIntent().getBooleanExtra("useShutter", false);

        // Initialize interface
        PreviewLayer = new SurfaceView(Glb.theApp);
        // Must come after Formats, UseShutter and PreviewLayer are set, because the controller's
        // constructor adds PreviewLayer and reads both fields to build its buttons and reticle.
        ViewController = new BarCodeViewController(this);
        setContentView(ViewController);

    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // On the first resume the surface does not exist yet, so the callback is registered and
        // setup happens in surfaceCreated/surfaceChanged. After a pause the camera was released,
        // so it is reopened here and sized to the current surface frame.
        if(SurfaceCreated) {
            initCamera();
            configCamera(PreviewLayer.getHolder().getSurfaceFrame().width(),
                    PreviewLayer.getHolder().getSurfaceFrame().height());
        } else
            PreviewLayer.getHolder().addCallback(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // stopPreview clears the frame callback before the device is released.
        stopPreview();
        releaseCamera();
    }


    //*****************************************************************
    //***                    SurfaceHolder.Callback                 ***
    //*****************************************************************

    public void surfaceCreated(SurfaceHolder holder) {
        SurfaceCreated = true;
        initCamera();
    }


    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceCreated runs before this, so initCamera has had its chance to open the device.
        // configCamera does nothing if that failed.
        configCamera(width, height);
    }


    public void surfaceDestroyed(SurfaceHolder holder) {}


    //*****************************************************************
    //***                        Initialization                     ***
    //*****************************************************************

    private void initCamera()
    {
        try {

            // Open camera device
            if(CaptureDevice == null) {
                // Camera id 0 is also the id passed to setCameraDisplayOrientation. Any failure in
                // this block ends the scan through scanFailed.
                CaptureDevice = Camera.open(0);
                if(CaptureDevice == null) throw new Exception("Unable to obtain video capture device");
            }

            // Set focus mode
            Camera.Parameters p = CaptureDevice.getParameters();
            // Continuous-picture focus is used only when the device lists it; otherwise the
            // camera's current focus mode is kept.
            if(p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                CaptureDevice.setParameters(p);
            }

            // Bind preview layer
            CaptureDevice.setPreviewDisplay(PreviewLayer.getHolder());

        }
        catch(Exception e) {scanFailed(e.getLocalizedMessage());}
    }


    private void releaseCamera()
    {
        // The null check makes a second call, or a call after a failed open, a no-op.
        if(CaptureDevice == null) return;
        CaptureDevice.release();
        CaptureDevice = null;
    }


    private void startPreview()
    {
        CaptureDevice.startPreview();
        Capturing = true;
        // In shutter mode no callback is set here; frames reach onPreviewFrame only through the
        // one-shot callback set by the shutter button.
        if(!UseShutter) CaptureDevice.setPreviewCallback(this);
    }


    private void stopPreview()
    {
        if(CaptureDevice == null) return;
        CaptureDevice.setPreviewCallback(null);
        Capturing = false;
        CaptureDevice.stopPreview();
    }


    private void configCamera(int width, int height)
    {
        // Preview must be stopped before the preview size is changed, and is restarted once the
        // new parameters are applied.
        if(CaptureDevice == null) return;
        try {

            // Stop preview
            stopPreview();
            // Set orientation
            setCameraDisplayOrientation(0, CaptureDevice);
            // Initialize optimal preview size
            Camera.Parameters p = CaptureDevice.getParameters();
            Point newSz = getCameraResolution(p, new Point(width, height));
            int w = newSz.x;
            int h = newSz.y;
            // Preview sizes are set in the sensor's landscape order, but getCameraResolution
            // returns a size in the screen's order. For a 1080x1920 portrait surface at 90
            // degrees, the entry "1920x1080" comes back as (1080,1920) and is set as 1920x1080.
            if(CameraOrientation % 180 == 0) p.setPreviewSize(w, h);
            else p.setPreviewSize(h, w);
            CaptureDevice.setParameters(p);
            // Restart preview
            startPreview();

        }
        catch(Exception e) {scanFailed(e.getLocalizedMessage());}
    }


    private void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera) {

        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        // Rotation comes from the display of the activity held in Glb.theApp, not from this
        // activity.
        int deviceRotation = ((AppActivity)Glb.theApp).getWindowManager().getDefaultDisplay().getRotation();
        int screenOrientation = 0;
        // Any other rotation value leaves screenOrientation at 0.
        switch(deviceRotation) {
            case Surface.ROTATION_0: screenOrientation = 0; break;
            case Surface.ROTATION_90: screenOrientation = 90; break;
            case Surface.ROTATION_180: screenOrientation = 180; break;
            case Surface.ROTATION_270: screenOrientation = 270; break;
        }

        // Front camera: add the rotations and then mirror. Sensor 270 at screen 90 gives
        // (270+90)%360=0, then (360-0)%360=0. Back camera: sensor 90 at screen 0 gives
        // (90-0+360)%360=90.
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            CameraOrientation = (info.orientation + screenOrientation) % 360;
            CameraOrientation = (360 - CameraOrientation) % 360;
        } else CameraOrientation = (info.orientation - screenOrientation + 360) % 360;
        camera.setDisplayOrientation(CameraOrientation);

    }


    /**
     * Each path ends through scanDone, so preview stops before finish. The caller reads "text"
     * with RESULT_OK, "message" with RESULT_FIRST_USER, or gets RESULT_CANCELED.
     */
    private void scanDone() {stopPreview(); finish();}
    private void scanSucceeded(String text) {setResult(RESULT_OK, new Intent().putExtra("text", text)); scanDone();}
    private void scanFailed(String message) {setResult(RESULT_FIRST_USER, new Intent().putExtra("message", message)); scanDone();}
    public void scanCancelled() {setResult(RESULT_CANCELED); scanDone();}


    //*****************************************************************
    //***                  PreviewCallback events                   ***
    //*****************************************************************

    public void onShutter() {}


    /**
     * Called for each frame while the continuous callback is set, or once after a shutter press.
     * The format list and hints are rebuilt from Formats on every call.
     */
    public void onPreviewFrame(byte[] data, Camera camera)
    {

        // The Reader instance below does the hard work of
        // decoding the barcode, using the byte buffer as input.
        try {

            // Fill hints and formats vector
            Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();

            // Add formats
            if((Formats & QR_CODE) > 0) decodeFormats.add(BarcodeFormat.QR_CODE);
            if((Formats & DATA_MATRIX) > 0) decodeFormats.add(BarcodeFormat.DATA_MATRIX);
            if((Formats & UPC_E) > 0) decodeFormats.add(BarcodeFormat.UPC_E);
            if((Formats & UPC_A) > 0) decodeFormats.add(BarcodeFormat.UPC_A);
            if((Formats & EAN_8) > 0) decodeFormats.add(BarcodeFormat.EAN_8);
            if((Formats & EAN_13) > 0) decodeFormats.add(BarcodeFormat.EAN_13);
            if((Formats & CODE_128) > 0) decodeFormats.add(BarcodeFormat.CODE_128);
            if((Formats & CODE_39) > 0) decodeFormats.add(BarcodeFormat.CODE_39);
            if((Formats & ITF) > 0) decodeFormats.add(BarcodeFormat.ITF);

            // Analyze preview buffer
            Hashtable<DecodeHintType,Object> hints = new Hashtable<DecodeHintType,Object>(1);
            // POSSIBLE_FORMATS limits MultiFormatReader to the formats chosen by the caller's
            // bitmask.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

            // Fix image orientation
            Camera.Parameters p = camera.getParameters();
            int w = p.getPreviewSize().width;
            int h = p.getPreviewSize().height;
            // Rotates the luminance plane 90 degrees clockwise: pixel (x,y) moves to row x, column
            // h-1-y of an h-wide image. With w=4, h=3, pixel (0,0) lands at index 0*3+3-0-1=2.
            // Only the first w*h bytes are copied, the rest stay zero, then w and h are swapped.
            if(CameraOrientation % 180 > 0) {
                byte[] newData = new byte[data.length];
                for(int y=0; y<h; y++)
                    for(int x=0; x<w; x++) newData[x*h+h-y-1] = data[y*w+x];
                data = newData;
                int t=w; w=h; h=t;
            }

            // Decode barcode
            LuminanceSource source = getLuminanceSourceFromSample(data, w, h);
            Binarizer binarizer = new HybridBinarizer(source);
            BinaryBitmap bitmap = new BinaryBitmap(binarizer);
            MultiFormatReader multiReader = new MultiFormatReader();
            // When no code is found, decode throws a ReaderException. It is ignored below, so the
            // scan simply continues with the next frame.
            Result result = multiReader.decode(bitmap, hints);

            // Keep code content
            String resultText = result.getText();
            // The first successful decode sets the result and finishes the activity.
            scanSucceeded(resultText);

        }
        catch (ReaderException ignored) {}
        catch (IllegalArgumentException iae) {}
        catch (Exception e) {scanFailed("Unknown exception decoding barcode");}

    }


    //*****************************************************************
    //***                     Helper functions                      ***
    //*****************************************************************

    private LuminanceSource getLuminanceSourceFromSample(byte[] imageBytes, int w, int h) {
        // Crop a square portion at center of the camera preview
        int fixedSize = Math.min(w, h) * 9 / 10;

        // Get image block from center of the frame
        int dX = (w - fixedSize) / 2;
        int dY = (h - fixedSize) / 2;
        // Crops a centred square whose side is 90% of the shorter side. For 640x480: side 432,
        // dX=(640-432)/2=104, dY=(480-432)/2=24.
        return new PlanarYUVLuminanceSource(imageBytes, w, h, dX, dY, fixedSize, fixedSize, false);

    }


    private static Point getCameraResolution(Camera.Parameters parameters, Point screenResolution) {

        // Reads the raw comma-separated list of supported sizes, falling back to the single
        // current preview size if no list is present.
        String previewSizeValueString = parameters.get("preview-size-values");
        if(previewSizeValueString == null) previewSizeValueString = parameters.get("preview-size-value");

        Point cameraResolution = null;
        if(previewSizeValueString != null)  cameraResolution = findBestPreviewSizeValue(previewSizeValueString, screenResolution);

        // Rounds each dimension down to a multiple of 8 by clearing the low three bits: 1080x1917
        // becomes 1080x1912.
        if(cameraResolution == null) {
            // Ensure that the camera resolution is a multiple of 8, as the screen may not be.
            cameraResolution = new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);
        }

        return cameraResolution;
    }


    /**
     * Chooses the entry with the smallest sum of width and height differences and stops at an
     * exact match. Entries without 'x' or with non-numeric parts are skipped.
     */
    private static Point findBestPreviewSizeValue(CharSequence previewSizeValueString, Point screenResolution) {
        int bestX = 0;
        int bestY = 0;
        int diff = Integer.MAX_VALUE;
        for (String previewSize: Pattern.compile(",").split(previewSizeValueString)) {

            previewSize = previewSize.trim();
            int dimPosition = previewSize.indexOf('x');
            if (dimPosition < 0) continue;

            try
            {

                int newX;
                int newY;
                // For a portrait screen each "AxB" entry is read as width B, height A, so it is
                // compared in the screen's orientation.
                if (screenResolution.x > screenResolution.y) {
                    newX = Integer.parseInt(previewSize.substring(0, dimPosition));
                    newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
                } else {
                    newY = Integer.parseInt(previewSize.substring(0, dimPosition));
                    newX = Integer.parseInt(previewSize.substring(dimPosition + 1));
                }

                // For screen 1280x720, "1280x768" scores 0+48=48 and "1024x768" scores 256+48=304,
                // so 1280x768 wins.
                int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
                if (newDiff == 0) {
                    bestX = newX;
                    bestY = newY;
                    break;
                } else if (newDiff < diff) {
                    bestX = newX;
                    bestY = newY;
                    diff = newDiff;
                }

            }
            catch(NumberFormatException ignored) {}
        }

        // A null result makes getCameraResolution fall back to the screen size rounded to
        // multiples of 8.
        if(bestX > 0 && bestY > 0) return new Point(bestX, bestY);

        return null;
    }



}
