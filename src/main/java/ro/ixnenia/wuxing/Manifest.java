/*
 * Holds the app's custom permission names as string constants for code that needs them by name.
 */
package ro.ixnenia.wuxing;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ro.ixnenia.wuxing.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="ro.ixnenia.wuxing.MAPS_RECEIVE";
    }
}
