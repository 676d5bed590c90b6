package org.videolan.vlc.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A handler that holds its owner weakly, so a pending message does not keep it alive.
 */
public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        this.owner = new WeakReference<>(owner);
    }

    /** The owner, or null once it is gone. */
    public T getOwner() {
        return owner.get();
    }
}
