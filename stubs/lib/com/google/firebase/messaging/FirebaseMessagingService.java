// Stands in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging): Google's push
// service can't be reached here, so the host creates the app's service and hands it a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called with each push message delivered to this app.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
