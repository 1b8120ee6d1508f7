// Stand-in for Google Play services' GooglePlayServicesNotAvailableException; not the vendor's code.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(String message) {
        // Takes a message here; the library takes an int errorCode.
        super(message);
    }
}
