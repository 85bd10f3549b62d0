// Stand-in for the main service's web application: its entry points show what the shell hands them
function showCall(name, args) {
  var line = name + "(" + JSON.stringify(Array.prototype.slice.call(args)) + ")";
  console.log(line);
  var log = document.getElementById("log");
  if (log) log.textContent += line + "\n";
}

var RD3_Glb = { EVENT_ACTIVE: 1 };
function IDEvent() { showCall("IDEvent", arguments); }

var RD3_DesktopManager = { WebEntryPoint: {} };
["webViewDidFinishLoad", "OnBackButton", "enterBackground", "exitBackground", "SVCCMD", "OnReceiveNotification",
 "OnBarcodeScanResult", "OnCheckPermissionResult", "NAVIGATOR_GEOLOCATION_WATCHPOSITION",
 "imagePickerController", "imagePickerControllerDidCancel"].forEach(function (name) {
  RD3_DesktopManager.WebEntryPoint[name] = function () { showCall(name, arguments); };
});
