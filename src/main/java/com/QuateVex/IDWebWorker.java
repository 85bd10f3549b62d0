/*
 * Binds to an Android Service of the given class and exchanges `Message`s with it through
 * `Messenger`s. Outgoing messages are queued until `onServiceConnected` obtains the service's
 * messenger. That callback then sends message 1, carrying `scriptURL` and the reply messenger, and
 * flushes the queue. Replies arrive on the main looper: 2 runs JavaScript in the main web view,
 * and 3 calls a public `Service` method by name.
 */
package com.QuateVex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class IDWebWorker {

    /**
     * Passed to `notifyonmessage` so the page can tell which worker a message came from.
     */
    int workerID;
    private Class ServiceClass;
    private String scriptURL = null;
    private AppActivity main = null;
    private ArrayList<Message> pendingMessages = new ArrayList<Message>();


    public  IDWebWorker(AppActivity ctx, int wID, Class svcClass, String scriptURL) throws Exception {
        this.main = ctx;
        this.workerID = wID;
        this.ServiceClass = svcClass;
        this.scriptURL = scriptURL;
        // Binding starts here; messages sent before the connection completes wait in
        // `pendingMessages`.
        StartService();
    }

    public void SendMessageToService(String json) {
        Bundle b = new Bundle();
        b.putString("json", json);
        // Outgoing type 3 carries the JSON text under "json".
        Message msg = Message.obtain(null, 3);
        msg.setData(b);
        // The lock is held across both add and flush, so concurrent senders keep their order. Java
        // locks are reentrant, so the flush can take the same lock again.
        synchronized (pendingMessages) {
            pendingMessages.add(msg);
            SendPendingMessageToService();
        }
    }

    class IncomingHandler extends Handler {
        IncomingHandler() { super(Looper.getMainLooper()); }

        @Override
        public void handleMessage(Message msg) {

            if (Glb.getViewController().mainSvc == null) return;

            String command, v;

            Bundle b = msg.getData();
            switch (msg.what) {

                case 2: // Execute JS in the main web view
                    v = b.getString("js");
                    // Each ' becomes \' inside the `notifyonmessage` call, so "it's" becomes
                    // "it\'s".
                    if (b.getBoolean("notify")) v = "notifyonmessage(" + v.replaceAll("'","\\\\'") + ", "+ workerID + ")";
                    Glb.getViewController().mainSvc.WebUI.ExecuteJS(v);
                    break;

                case 3: // Invoke a Service method by name
                    // cmd: method name
                    // k<n>/v<n>: parameter pairs

                    command = b.getString("cmd");
                    HashMap<String, String> h = new HashMap<String, String>();
                    // Reads pairs k1/v1, k2/v2, … until a key is missing. For example, k1="a",
                    // v1="x" and no k2 gives {a=x}.
                    int cc = 1;
                    String k1, v1;
                    while (true) {
                        k1 = b.getString("k"+cc);
                        v1 = b.getString("v"+cc);
                        if (k1==null) break;
                        h.put(k1, v1);
                        cc++;
                    }

                    try {
                        // The target must be a public method of `Service` taking a single
                        // `HashMap`.
                        Method m = Service.class.getMethod(command, HashMap.class);
                        m.invoke(Glb.getViewController().mainSvc, h);
                    } catch (Exception e) {
                        // A method's own exception comes back wrapped, so its cause is logged when
                        // present.
                        Glb.DLog("[IDWebWorker.IncomingHandler] Can't run " + command + ": " + (e.getCause() != null ? e.getCause() : e));
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    class IServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // With no main service the connection is ignored, `sMessenger` stays null, and
            // messages keep queuing.
            if (Glb.getViewController().mainSvc == null) return;
            sMessenger = new Messenger(binder);
            try {
                Message msg = Message.obtain(null, 1);
                // The service answers through this messenger into `IncomingHandler`.
                msg.replyTo = myMessenger;
                Bundle b = new Bundle();
                b.putString("scriptURL", scriptURL);
                msg.setData(b);
                sMessenger.send(msg);
                SendPendingMessageToService();
            } catch (RemoteException e) {

            }

        }
        public void onServiceDisconnected(ComponentName className) {
        }
    }

    Messenger sMessenger;
    private final Messenger myMessenger = new Messenger(new IncomingHandler());
    private ServiceConnection mConnection = new IServiceConnection();

    public void SendPendingMessageToService() {
        if (sMessenger == null) return;
        try {
            synchronized (pendingMessages) {
                while (!pendingMessages.isEmpty()) {
                    // The head is removed only after a successful send, so a `RemoteException`
                    // leaves it at the front for a later retry.
                    sMessenger.send(pendingMessages.get(0));
                    pendingMessages.remove(0);
                }
                pendingMessages.clear();
            }
        } catch (RemoteException e) {
             Glb.DLog("[IDWebWorker.SendPendingMessageToService] " + e.getLocalizedMessage());
        }
    }

    public  boolean StartService() {
        // `BIND_AUTO_CREATE` creates the service if needed. The result is false when binding could
        // not be started.
        return main.bindService(new Intent(main, ServiceClass), mConnection, Context.BIND_AUTO_CREATE);
    }

    public Class StopService(boolean fromInside) {
        // Returns the service class so the caller can start a replacement worker of the same kind.
        main.unbindService(mConnection);
        return ServiceClass;
    }

}
