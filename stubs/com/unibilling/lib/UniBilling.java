/*
 * Stand-in for the billing library (a store's billing service, not rebuilt here). It always
 * answers unpaid: pro can be offered, but purchasePro never grants it.
 */
package com.unibilling.lib;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UniBilling {

    private static final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private static boolean pro;

    private UniBilling() {
    }

    public static boolean isPro() {
        return pro;
    }

    /** The pro purchase can be offered. */
    public static boolean isProAvailable() {
        return true;
    }

    /** Starts a purchase, which the store never completes here: pro stays unpaid. */
    public static void purchasePro(Activity activity) {
        Log.i("UniBilling", "Purchase of pro not completed.");
        for (EventListener listener : listeners) {
            listener.onProStatusChanged();
        }
    }

    public static void onStartActivity(Activity activity) {
    }

    public static void onStopActivity(Activity activity) {
    }

    public static void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public static void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }
}
