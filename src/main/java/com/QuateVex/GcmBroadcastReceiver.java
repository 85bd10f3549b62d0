/*
 * Receives push messages and forwards those with the expected click action to AppActivity on its
 * UI thread. It passes along guid, title, message and payload from the data map. New registration
 * tokens are hex-encoded character by character and stored through Glb.
 */
package com.QuateVex;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GcmBroadcastReceiver extends FirebaseMessagingService {

    // Identifies the recipient of the notification receiver
    public static final String RECEAVE_NOTIFICATION = "com.progamma.notification.RECEIVE";

    // Intent extra data
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "message";
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_GUID = "guid";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        final String svcGUID, title, text, payload;

        // Extract gcm message
        RemoteMessage.Notification n = remoteMessage.getNotification();
        // Messages without a notification, or with a different click action, are dropped.
        if(n != null && RECEAVE_NOTIFICATION.equals(n.getClickAction())) {
            Glb.DLog("[GcmBroadcastReceiver::onReceive] Received a remote notification");
            // Keys absent from the data map give null values, which are passed on as they are.
            Map<String, String> intentExtras = remoteMessage.getData();
            svcGUID = intentExtras.get(EXTRA_GUID);
            title = intentExtras.get(EXTRA_TITLE);
            text = intentExtras.get(EXTRA_TEXT);
            payload = intentExtras.get(EXTRA_PAYLOAD);

            // Redirect notification to the AppActivity
            ((AppActivity) Glb.theApp).runOnUiThread(new Runnable() {
                public void run() {
                    ((AppActivity) Glb.theApp).handleNotification(svcGUID, title, text, payload);
                }
            });
        }


    }

    @Override
    public void onNewToken(String registrationId) {

        char buff[] = registrationId.toCharArray();

        // Convert the array of characters to the hex string
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < buff.length; i++) {
            // Each char becomes its hex code with no padding: "ab" gives "6162". Chars below 16
            // produce a single digit.
            hex.append(Integer.toHexString(buff[i]));
        }

        // Update registration ID
        Glb.storeDevNotifID(hex.toString());

    }

}
