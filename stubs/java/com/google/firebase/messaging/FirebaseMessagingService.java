// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging): a Service that
// takes a push as an intent with action com.google.firebase.MESSAGING_EVENT (the data as string extras, as
// Play services delivers it) and calls onMessageReceived on a background thread, like the real one.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            new Thread(() -> {
                onMessageReceived(new RemoteMessage(extras));
                stopSelf(startId);
            }, "Firebase-Messaging-Intent-Handle").start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
