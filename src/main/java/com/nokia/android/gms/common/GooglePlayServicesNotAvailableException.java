/*
 * Unchecked exception for unavailable services; the constructor discards its error code.
 */
package com.nokia.android.gms.common;

public class GooglePlayServicesNotAvailableException extends RuntimeException {
    private static final long serialVersionUID = 1;

    public GooglePlayServicesNotAvailableException(int errorCode) {
    }
}
