/*
 * Stand-in for Firebase Crashlytics' FirebaseCrashlytics (the served firebase-crashlytics 18.4.3 and
 * 19.3.0 start only in a Firebase project, with its settings, and report to Google's servers), written for this project with only the members the app uses. There is no crash report
 * service to send to: it keeps the settings it is given and logs them.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;
    private boolean collectionEnabled = true;
    private String userId = "";

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.d("FirebaseCrashlytics", "collection enabled: " + enabled);
    }

    public void setUserId(String identifier) {
        userId = identifier == null ? "" : identifier;
        Log.d("FirebaseCrashlytics", "user id: " + userId);
    }
}
