package com.QuateVex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONObject;

// Runs one web worker in its own process (":Worker"), in the page of its own main service
public class WorkerService extends android.app.Service {

    public ViewController viewController;
    Messenger replyTo;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // start: load the worker's script
                    replyTo = msg.replyTo;
                    viewController.mainSvc.ExecuteJS("importScripts(" + JSONObject.quote(msg.getData().getString("scriptURL")) + ")");
                    break;
                case 3: // a message from the main page
                    viewController.mainSvc.ExecuteJS("notifyonmessage(" + msg.getData().getString("json") + ")");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        Glb.init(this);
        viewController = new ViewController();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    public void SendJSMessageToMain(String msg) {
        Bundle b = new Bundle();
        b.putString("js", msg);
        b.putBoolean("notify", true);
        Message m = Message.obtain(null, 2);
        m.setData(b);
        try {
            replyTo.send(m);
        } catch (RemoteException e) {
            Glb.DLog("[WorkerService::SendJSMessageToMain] " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onDestroy() {
        viewController._ViewController();
        super.onDestroy();
    }
}
