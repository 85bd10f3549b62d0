package com.QuateVex;

public class ViewController {

    public Service mainSvc;

    public ViewController() {
        mainSvc = new Service(Glb.theApp.getString(R.string.SVC_URL), Glb.theApp.getString(R.string.SVC_GUID));
        if (Glb.theApp instanceof AppActivity) mainSvc.show(true);
    }

    public void OnBarcodeScanResult(String contents, String message) {
        mainSvc.callWebEntryPoint("OnBarcodeScanResult", Service.quote(contents) + ", " + Service.quote(message));
    }

    public void OnCheckPermissionResult(String permission, String result) {
        mainSvc.callWebEntryPoint("OnCheckPermissionResult", Service.quote(permission) + ", " + Service.quote(result));
    }

    public void enterBackground() {
        mainSvc.callWebEntryPoint("enterBackground", "");
    }

    public void exitBackground() {
        mainSvc.callWebEntryPoint("exitBackground", "");
    }

    public void _ViewController() {
        if (mainSvc.locationListener != null) mainSvc.locationManager.removeUpdates(mainSvc.locationListener);
        mainSvc.WebUI.destroy();
        mainSvc = null;
    }
}
