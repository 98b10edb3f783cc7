/*
 * Receives Firebase data messages and passes them to the running application's popups. The numeric
 * "type" entry picks the popup: 0 shows one for the observation given in "obsId", 1 shows the
 * rejection popup, and any other value does nothing.
 */
package com.obnefen.naturbasen.network;

import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obnefen.naturbasen.base.NaturApplication;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = MessagingService.class.getName();

    public MessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message without a "type" entry, such as a notification-only one, is not the app's.
        if (remoteMessage.getData().get("type") == null) return;
        // type and obsId are final so the anonymous Runnable below can capture them.
        final int type = Integer.valueOf(remoteMessage.getData().get("type"));
        final String obsId = remoteMessage.getData().get("obsId");
        // Firebase calls onMessageReceived off the main thread, so the popup calls are posted to
        // the main looper.
        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(type == 0) {
                    NaturApplication.getInstance().displayNotificationPopupIfRunning(obsId);
                } else if(type == 1) {
                    NaturApplication.getInstance().displayRejectedNotificationPopupIfRunning();
                }
            }
        });
    }
}
