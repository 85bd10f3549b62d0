// Web workers over the shell's native worker services (AndroidShell)
(function () {
  if (window.IDWorkerPage) {
    // Inside the worker's own page
    window.postMessage = function (data) {
      AndroidShell.SendMessageToMain(JSON.stringify(data));
    };
    window.importScripts = function () {
      for (var i = 0; i < arguments.length; i++) {
        var req = new XMLHttpRequest();
        req.open("GET", arguments[i], false);
        req.send();
        (0, eval)(req.responseText);
      }
    };
    window.notifyonmessage = function (data) {
      if (window.onmessage) window.onmessage({ data: data });
    };
  } else {
    // In the main page
    var workers = {};
    window.Worker = function (url) {
      this.onmessage = null;
      this.workerID = AndroidShell.StartWorker(url);
      if (this.workerID) workers[this.workerID] = this;
    };
    Worker.prototype.postMessage = function (data) {
      AndroidShell.SendMessageToWorker(this.workerID, JSON.stringify(data));
    };
    Worker.prototype.terminate = function () {
      AndroidShell.StopWorker(this.workerID);
      delete workers[this.workerID];
    };
    window.notifyonmessage = function (data, workerID) {
      var w = workers[workerID];
      if (w && w.onmessage) w.onmessage({ data: data });
    };
  }
})();
