// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (outside code that can't be had here).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
