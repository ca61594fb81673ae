// Stands in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID): holds the push token that
// Google's service would issue; the host sets it (null until then, as before the first registration).
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never starts fetching a token, unlike Firebase.
     */
    public String getToken() {
        return token;
    }

    /**
     * Host side: the push service issued a new token.
     */
    public void setToken(String token) {
        this.token = token;
    }
}
