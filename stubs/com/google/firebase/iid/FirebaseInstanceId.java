// Stand-in for Firebase's FirebaseInstanceId: there is no FCM server, so no push token is ever issued.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Null, as before a token has been issued.
     */
    public String getToken() {
        return null;
    }
}
