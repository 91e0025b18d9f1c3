package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Firebase library's FirebaseInstanceId, which no registry here serves: the push
 * token is one that this install creates and keeps in its own preferences.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        String token = preferences().getString("token", null);
        // Never null in this stub; the library's getToken() may return null.
        return token != null ? token : newToken();
    }

    /** Replaces the token, as the push service does when it refreshes it. */
    String newToken() {
        String token = UUID.randomUUID().toString();
        preferences().edit().putString("token", token).commit();
        return token;
    }

    private static SharedPreferences preferences() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
