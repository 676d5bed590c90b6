package org.videolan.vlc.util;

/**
 * A task that is handed an object when it runs: the one given to its constructor.
 */
public abstract class VLCRunnable implements Runnable {

    private final Object argument;

    public VLCRunnable() {
        this(null);
    }

    public VLCRunnable(Object argument) {
        this.argument = argument;
    }

    public abstract void run(Object argument);

    @Override
    public void run() {
        run(argument);
    }
}
