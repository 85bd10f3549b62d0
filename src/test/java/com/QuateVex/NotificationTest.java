/*
 * Checks how notification data reaches the page. It arrives as a RECEIVE intent when the activity
 * starts or gets a new intent, and as an FCM message handed to GcmBroadcastReceiver; with a
 * matching SVC_GUID, each becomes an OnReceiveNotification call. A push token given to the
 * receiver is kept in Glb and passed to the page when it loads.
 */
package com.QuateVex;

import static com.QuateVex.TestApp.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Notifications and the push token
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    static final String RECEIVE = "com.progamma.notification.RECEIVE";
    static final String RECEIVED = call("OnReceiveNotification", "\"Hi\", \"Text\", \"{p:1}\"");

    static Bundle extras(String guid) {
        Bundle b = new Bundle();
        // A null guid leaves the key out, for the case of a message naming no service.
        if (guid != null) b.putString("guid", guid);
        b.putString("title", "Hi");
        b.putString("message", "Text");
        b.putString("payload", "{p:1}");
        return b;
    }

    static void fcm(String guid) {
        Bundle b = extras(guid);
        // The gcm.n keys mark the bundle as a notification message whose click action is RECEIVE.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.click_action", RECEIVE);
        Robolectric.setupService(GcmBroadcastReceiver.class).onMessageReceived(new RemoteMessage(b));
        idle();
    }

    @Test
    public void notificationsReachThePageByIntentAndByFCM() throws Exception {
        String guid = RuntimeEnvironment.getApplication().getString(R.string.SVC_GUID);
        WebAppServer.start(svcUrl());
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class, new Intent(RECEIVE).putExtras(extras(guid))).setup();
        AppActivity a = c.get();
        // Before the page loads, the call waits in the pending script that the shell hands out.
        assertEquals(RECEIVED, new AndroidShell().PendingJS());

        finishLoad(a);
        c.newIntent(new Intent(RECEIVE).putExtras(extras(guid)));
        assertEquals(RECEIVED, lastJS(a));

        // A different script goes first, so the assertion after fcm proves the message made a new
        // call.
        a.viewController.mainSvc.ExecuteJS("other()");
        fcm(guid);
        assertEquals(RECEIVED, lastJS(a));
    }

    @Test
    public void notificationsForAnotherOrNoServiceAreLost() throws Exception {
        AppActivity a = start();
        finishLoad(a);
        a.viewController.mainSvc.ExecuteJS("other()");
        fcm("00000000-0000-0000-0000-000000000000");
        fcm(null);
        // Neither the foreign GUID nor the missing one produced a call.
        assertEquals("other()", lastJS(a));

        // ui is kept before _ViewController() runs; afterwards a notification for the right GUID
        // must not reach that WebView.
        IDWebView ui = webUI(a);
        a.viewController._ViewController();
        a.handleNotification(a.getString(R.string.SVC_GUID), "Hi", "Text", "{p:1}");
        idle();
        assertEquals("other()", org.robolectric.Shadows.shadowOf(ui).getLastEvaluatedJavascript());
    }

    @Test
    public void pushTokenIsStoredAsHexAndHandedToThePageOnLoad() throws Exception {
        AppActivity a = start();
        Robolectric.setupService(GcmBroadcastReceiver.class).onNewToken("Tk:1");
        // Each character of Tk:1 becomes two hex digits, so four characters give eight digits.
        assertEquals("546b3a31", Glb.getDevNotifID());
        finishLoad(a);
        assertEquals(call("webViewDidFinishLoad", "\"546b3a31\""), lastJS(a));
    }
}
