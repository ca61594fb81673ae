/*
 * Receives each refreshed Firebase Instance ID token, logs it under the "Firebase" tag, and passes
 * it to the application's auth helper through saveToken.
 */
package com.norrarix.fobobridge.services;

import android.util.Log;

import com.norrarix.fobobridge.FoboApplication;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FoboFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i("Firebase", "New token: " + refreshedToken);

        FoboApplication.instance.getAuthHelper().saveToken(refreshedToken);
    }
}
