/*
 * Stand-in for the billing library (a store's billing service, not rebuilt here): hears changes of
 * the pro purchase.
 */
package com.unibilling.lib;

public interface EventListener {
    void onProStatusChanged();

    void onProAvailabilityChanged();
}
