/*
 * Stand-in for Firebase Messaging's FirebaseMessaging (the served firebase-messaging 22.0.0 needs a Firebase project's settings, and Google's servers to issue
 * tokens and deliver messages), written for this project with only the members the app uses. With no Firebase server to
 * issue a registration token, this app instance makes its own random token once per process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(token);
    }
}
