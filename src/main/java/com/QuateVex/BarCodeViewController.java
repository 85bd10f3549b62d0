/*
 * Lays the owning scanner's camera preview under a transparent overlay. The overlay holds a
 * shutter button when the scan uses one, a torch button when the device reports a flash, and a
 * centred reticle whose shapes depend on the requested formats. Both buttons act directly on the
 * owner's open camera. It is built inside the owner's onCreate, so it sees Formats and UseShutter
 * as they are set there.
 */
package com.QuateVex;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class BarCodeViewController extends RelativeLayout {

//****************************************************************************
//***                         D E F I N I T I O N S                        ***
//****************************************************************************

    private static final float RETICLE_SIZE   = 500.0f;
    /**
     * Reticle values are in bitmap pixels, not scaled by density. An alpha of 0.4 gives
     * (int)(255*0.4)=102.
     */
    private static final float RETICLE_ALPHA  = 0.4f;
    private static final float RETICLE_OFFSET = 60.0f;
    private static final float RETICLE_WIDTH  = 10.0f;


//****************************************************************************
//***                         P R O P E R T I E S                          ***
//****************************************************************************

    private BarCodeScanner Owner;


//****************************************************************************
//***                        I N I T I A L I Z A T I O N                   ***
//****************************************************************************

    BarCodeViewController(BarCodeScanner owner) {
        // Uses the application-level context from Glb.theApp, while child views below use the
        // owner activity.
        super(Glb.theApp, null, 0);
        Owner = owner;
        loadView();
    }


    /**
     * Later children draw on top in a RelativeLayout, so the preview must be added before the
     * overlay.
     */
    private void loadView() {

        // Add surface view
        addView(Owner.PreviewLayer);

        // Add overlay view
        addView(buildOverlayView());

    }


//****************************************************************************
//***                           E V E N T S   L O O P                      ***
//****************************************************************************


    private void shutterButtonPressed()
    {
        // Passes the owner as shutter callback with no picture callbacks, then asks for one
        // preview frame. That single frame goes to onPreviewFrame; if it holds no readable code,
        // another press is needed.
        Owner.CaptureDevice.takePicture(Owner, null, null);
        Owner.CaptureDevice.setOneShotPreviewCallback(Owner);
    }


    /**
     * Does nothing if torch mode is not listed; otherwise switches between torch and off.
     */
    private void flashButtonPressed()
    {

        // Get current camera parameters
        Camera.Parameters par = Owner.CaptureDevice.getParameters();

        // Check if we have flash light
        if(!par.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) return;

        // Toggle flash mode
        if(par.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
            par.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        else par.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

        // Set modified parameters
        Owner.CaptureDevice.setParameters(par);

    }


//****************************************************************************
//***                            H E L P E R S                             ***
//****************************************************************************

    private RelativeLayout buildOverlayView() {

        // Add a relative layout as a container of the buttons
        RelativeLayout viewerContainer=new RelativeLayout(Owner);
        // The overlay fills the parent so buttons can pin to its bottom corners and the reticle to
        // its centre.
        LinearLayout.LayoutParams vwParms=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        viewerContainer.setLayoutParams(vwParms);

        // Compute overlay button size (fixed dimension, 40 points, plus padding)
        int btnsz = (int)(40*Owner.getResources().getDisplayMetrics().density)+20;

        // Add shutter button, if needed
        if(Owner.UseShutter) {

            // Add button container
            ImageView camBtn=new ImageView(Owner);
            // The 10-pixel padding on each side matches the +20 in btnsz. At density 2 the button
            // is 100 px square, with an 80 px image area.
            camBtn.setPadding(10,10,10,10);
            RelativeLayout.LayoutParams btnParms=new RelativeLayout.LayoutParams(btnsz, btnsz);
            btnParms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The shutter button goes bottom-right; the torch button uses bottom-left.
            btnParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            camBtn.setLayoutParams(btnParms);
            camBtn.setImageResource(R.drawable.camera);
            camBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {shutterButtonPressed();}
            });

            viewerContainer.addView(camBtn);

        }

        // Add torch button, if needed
        if(Owner.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

            // Add button container
            final ImageView flashBtn = new ImageView(Owner);
            flashBtn.setImageResource(R.drawable.torch);
            flashBtn.setPadding(10, 10, 10, 10);
            RelativeLayout.LayoutParams btnParms=new RelativeLayout.LayoutParams(btnsz, btnsz);
            btnParms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            btnParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            flashBtn.setLayoutParams(btnParms);
            flashBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected state flips on every tap, before the camera mode is toggled.
                    flashBtn.setSelected(!flashBtn.isSelected());
                    flashButtonPressed();
                }
            });

            viewerContainer.addView(flashBtn);

        }


        // Add reticle layer
        ImageView reticle = buildReticleImage();
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The reticle keeps its 500x500 bitmap size and sits centred over the preview.
        reticle.setLayoutParams(rp);
        viewerContainer.addView(reticle);

        // Done
        return viewerContainer;

    }


    private ImageView buildReticleImage() {

        // Create image view
        ImageView result = new ImageView(Owner);

        // Create bitmap and canvas
        Bitmap bmp = Bitmap.createBitmap((int)RETICLE_SIZE, (int)RETICLE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // The bitmap is attached first and drawn after; the drawing still shows because the view
        // shows the same bitmap object.
        result.setImageBitmap(bmp);

        // Create paint
        Paint p = new Paint();

        // Check formats
        boolean has1DReticle = false;
        boolean has2DReticle = false;

        // Either 2D format selects the green square; any 1D format selects the red line. With
        // ANY_CODE both are drawn.
        if((Owner.Formats & BarCodeScanner.QR_CODE) > 0 ||
                (Owner.Formats & BarCodeScanner.DATA_MATRIX) > 0) has2DReticle = true;

        if((Owner.Formats & BarCodeScanner.UPC_E) > 0 ||
                (Owner.Formats & BarCodeScanner.UPC_A) > 0 ||
                (Owner.Formats & BarCodeScanner.EAN_8) > 0 ||
                (Owner.Formats & BarCodeScanner.EAN_13) > 0 ||
                (Owner.Formats & BarCodeScanner.CODE_128) > 0 ||
                (Owner.Formats & BarCodeScanner.CODE_39) > 0 ||
                (Owner.Formats & BarCodeScanner.ITF) > 0) has1DReticle = true;

        // Draw 1D reticle
        if(has1DReticle) {
            p.setColor(Color.argb((int) (0xFF * RETICLE_ALPHA), 0xFF, 0x00, 0x00));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(RETICLE_WIDTH);
            float yCenter = RETICLE_SIZE/2;
            // The line runs from x=65 to x=435 at y=250, independent of RETICLE_OFFSET.
            float lineOffset = 65.0f;
            c.drawLine(lineOffset, yCenter, RETICLE_SIZE-lineOffset, yCenter, p);
        }

        // Draw 2D reticle
        if(has2DReticle) {
            p.setColor(Color.argb((int)(0xFF*RETICLE_ALPHA), 0x00, 0xFF, 0x00));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(RETICLE_WIDTH);
            // The square spans 60 to 440 on both axes, 380 px per side.
            c.drawRect(RETICLE_OFFSET, RETICLE_OFFSET, RETICLE_SIZE-RETICLE_OFFSET, RETICLE_SIZE-RETICLE_OFFSET, p);
        }

        // Done
        return result;

    }

}
