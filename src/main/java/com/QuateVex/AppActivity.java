/*
 * Main activity that sets up the app's global state, worker manager and view controller, prepares
 * the data and database folders, and routes outside events to the view controller and its main
 * service. Notification intents and VIEW links arrive through checkForNotification, both at
 * creation and in onNewIntent. Activity results are dispatched by request code, and permission
 * results by permission name. Lifecycle callbacks keep isInBackground in step with the
 * controller's background state, and onDestroy shuts the workers and the controller down.
 */
package com.QuateVex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

public class AppActivity extends Activity {
	/**
	 * Set in onStop and cleared in onRestart.
	 */
	public boolean isInBackground = false; 
	/**
	 * Worker manager that the JavaScript bridge reaches through the global app object.
	 */
	public WorkerManager wrkMan;
	public ViewController viewController;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Glb.init runs before anything else here reads the global state.
        Glb.init(this);
        
        wrkMan = new WorkerManager();
        viewController = new ViewController();
        
        try {
        	// A failure to create either folder is only logged, so startup goes on.
        	Glb.createFolder(getFilesDir()+"/Data");
        } catch (Exception e) {
        	Glb.DLog("[Main::init] Can't create DATA dir: "+e);
        }
        
        try {
        	// Complete a pending partial DB migration, keeping the previous folder as ".old"
        	String dbF = Glb.getDatabasePath(" ").getAbsolutePath().trim();
        	File pmF = new File(dbF.substring(0,dbF.length()-1)+".partial-migration");
        	if (pmF.exists()) {
        		File f = new File(dbF);
        		// The current folder must be moved aside first; only then can the pending folder
        		// take its name.
        		f.renameTo(new File(dbF.substring(0,dbF.length()-1)+".old"));
        		pmF.renameTo(new File(dbF));
        	} else
        		Glb.createFolder(dbF);
        } catch (Exception e) {
        	Glb.DLog("[Main::init] Can't create DATABASES dir: "+e);
        }
        
        checkForNotification(getIntent());
    }
	public boolean handleOpenURL(URI url) {
		if (url==null) return false;
		
		Glb.DLog("[Main::handleOpenURL] URL = "+url);
		
		if (url.getHost().compareToIgnoreCase("STARTSVC") == 0) {
			String qry = url.getQuery();
			// The query must be longer than ten characters and begin with GUID= in any case. The
			// rest must match the main service's GUID, ignoring case, for that service to be
			// shown.
			if (qry != null && qry.length() > 5+5) {
				if (qry.substring(0,5).compareToIgnoreCase("GUID=") == 0) {
					String guidS = qry.substring(5);
					if ((Glb.getViewController().mainSvc != null) && (Glb.getViewController().mainSvc.GUID.compareToIgnoreCase(guidS) == 0)) {
						Glb.getViewController().mainSvc.show(false);
						return true;
					}
				}
			}
		}
		
		//Invalid URL
		AlertDialog view = new AlertDialog.Builder(Glb.theApp).create();
	    view.setTitle(R.string.app_name);
	    view.setMessage("Invalid URL");
	    view.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
	    		new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	    			}
	    		});
	    view.show();
		
		return false;
	}
	 
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request codes 1 and 2 share one path. On success the image Uri is passed on, or null
		// when no data came back; any other result is reported as a cancel.
		switch (requestCode) {
		case 1: //pick photo from LIBRARY
		case 2: //pick photo from CAMERA
			if(resultCode == Activity.RESULT_OK) {
				Uri selectedImageUri = null;
				if (data != null) selectedImageUri = data.getData();
				Glb.getViewController().mainSvc.imagePickerController(selectedImageUri);
			} else {
				//Cancelled
				Glb.getViewController().mainSvc.imagePickerControllerDidCancel();
			}
			break;
		case 3: //scan barcode
			final String contents;
			final String message;
			// A missing result intent still reaches the view controller, with both values null.
			if (data != null) {
				contents = data.getStringExtra("text");
				message = data.getStringExtra("message");
			} else {
				contents = null;
				message = null;
			}
			Glb.getViewController().OnBarcodeScanResult(contents, message);
			break;
		case 4: //activate geolocation
			// Returning from geolocation activation restarts the position watch with no options,
			// and only when a main service exists.
			if (Glb.getViewController().mainSvc != null) Glb.getViewController().mainSvc.NAVIGATOR_GEOLOCATION_WATCHPOSITION(new HashMap<String,String>());
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back does not close the activity by itself; the page's
		// OnBackButton handler runs only if it is defined.
		Glb.getViewController().mainSvc.WebUI.ExecuteJS("if (RD3_DesktopManager.WebEntryPoint.OnBackButton) RD3_DesktopManager.WebEntryPoint.OnBackButton()");
	}
	@Override
	public void onStop() {
		isInBackground = true;
		Glb.getViewController().enterBackground();
		super.onStop();
	}
	@Override
	public void onRestart() {
		isInBackground = false;
		Glb.getViewController().exitBackground();
		super.onRestart();
	}
	@Override
	public void onDestroy() {
		// Workers and the view controller are torn down before the activity itself.
		wrkMan.Terminate();
		viewController._ViewController();
		super.onDestroy();
	}
	/**
	 * Each return to the foreground clears all of this app's notifications.
	 */
	@Override
	public void onResume() {
		((NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		super.onResume();
	}
	@Override
	protected void onNewIntent (Intent intent) {
		checkForNotification(intent);
    }
	private void checkForNotification(Intent intent) {
		// A notification intent carries the target service GUID, title, message and payload as
		// extras. Otherwise a VIEW intent with data is handled as a URL, and any other intent is
		// ignored.
		if("com.progamma.notification.RECEIVE".equals(intent.getAction())) {
			Glb.DLog("[Main::checkForNotification] Started with a local/remote notification");
			Bundle extras = intent.getExtras();
			
            String svcGUID = extras.getString("guid");
            String title = extras.getString("title");
            String text  = extras.getString("message");
            String pld   = extras.getString("payload");
            
            handleNotification(svcGUID, title, text, pld);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
			handleOpenURL(URI.create(intent.getDataString()));
	}
	
    public void handleNotification(String svcGUID, String title, String text, String pld) {
    	Glb.DLog(String.format("[Main::handleNotification] Received notification\n  ServiceGUID = %s\n  TITLE = %s\n  TEXT = %s\n  PAYLOAD = %s", svcGUID, title, text, pld));
    	// A notification reaches the main service only when that service exists and its GUID
    	// equals svcGUID exactly; in every other case it is logged and dropped.
    	if (svcGUID != null) {
    		if (viewController.mainSvc == null) {
    			Glb.DLog("[Main::handleNotification] Main service is not ready yet. Notification lost");
    		} else if (!viewController.mainSvc.GUID.equals(svcGUID)) {
    			Glb.DLog(String.format("[Main::handleNotification] Received notification for service with GUID %s but main service has GUID %s. Notification lost", svcGUID, viewController.mainSvc.GUID));
    		} else {
    			viewController.mainSvc.OnReceiveNotification(title, text, pld);
    		}
    	} else {
    		Glb.DLog("[Main::handleNotification] ServiceGUID is missing. Notification lost");
    	}
    }
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// permissions and grantResults are read in parallel, and each permission is reported as
		// GRANTED or DENIED.
		for (int i=0;i<permissions.length;i++) {
			Glb.getViewController().OnCheckPermissionResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED");
		}
	}
}
