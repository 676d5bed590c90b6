/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): status codes and their names.
 */
package com.google.android.gms.cast;

public final class CastStatusCodes {

    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 7;
    public static final int CANCELED = 2002;

    public static String getStatusCodeString(int code) {
        switch (code) {
            case SUCCESS:
                return "SUCCESS";
            case NETWORK_ERROR:
                return "NETWORK_ERROR";
            case CANCELED:
                return "CANCELED";
            default:
                return "UNKNOWN(" + code + ")";
        }
    }
}
