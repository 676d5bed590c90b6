/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): the Cast button of a menu. With no devices to list it shows no picker.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }
}
