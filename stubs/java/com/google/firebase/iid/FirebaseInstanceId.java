package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (no registry serves a version with FirebaseInstanceIdService,
 * and Google Play services cannot run here). It hands out one push token for this install of the
 * app, made the first time it is asked for.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null here. Firebase may return null at first.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
