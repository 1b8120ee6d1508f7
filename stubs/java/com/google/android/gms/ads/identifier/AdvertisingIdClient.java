// Stand-in for Google Play services' AdvertisingIdClient on a device without
// Play services: every lookup throws GooglePlayServicesNotAvailableException;
// not the vendor's code.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        Log.d("AdvertisingIdClient", "getAdvertisingIdInfo(" + context + ")");
        // No main-thread check here; the library throws IllegalStateException when this runs on
        // the main thread.
        throw new GooglePlayServicesNotAvailableException("Google Play services is not available");
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
