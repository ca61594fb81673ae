// Stands in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID): Google's push service
// can't be reached here, so the host sets a new token on FirebaseInstanceId and calls the app's service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when FirebaseInstanceId holds a new token.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
