/*
 * Exposes three integer identifiers as static final fields, each set once when the class
 * initializes.
 */
package app.resources;

/**
 * Holds raw resource identifiers.
 */

public final class ResourceIds {

    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;

    static {
        // Assigning here rather than at declaration means these are not compile-time constants, so
        // callers read them at runtime.
        firstId = 2131427330;
        secondId = 2131427358;
        thirdId = 2131427370;
    }

}
