/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): the app's Cast settings, named in its manifest.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
