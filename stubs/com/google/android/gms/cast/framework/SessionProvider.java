/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): makes sessions of another kind.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
