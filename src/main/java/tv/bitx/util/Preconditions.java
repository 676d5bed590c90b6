package tv.bitx.util;

/**
 * Argument checks shared by the app's classes.
 */
public final class Preconditions {

    private Preconditions() {
        // Prevent instantiation.
    }

    /**
     * Returns {@code reference} when it is not null, else throws NullPointerException.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
