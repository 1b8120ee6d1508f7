// Stand-in for Google Play services' GoogleCloudMessaging: register() makes a
// random registration token, once per instance; not the vendor's code.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private String token;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public synchronized String register(String senderId) throws IOException {
        Log.d("GoogleCloudMessaging", "register(" + senderId + ")");
        // The senderId is ignored and no server is asked, unlike the library's register.
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
