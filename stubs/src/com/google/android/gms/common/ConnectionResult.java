/* Stand-in for Google Play services' ConnectionResult (play-services-base): the outcome of a
 * connection attempt, here only ever SUCCESS. */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
