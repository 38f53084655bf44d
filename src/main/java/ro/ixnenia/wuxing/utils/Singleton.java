/*
 * Lazily created process-wide holder of the window's pixel size.
 */
package ro.ixnenia.wuxing.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Holds the window size that the carousel items are sized from.
 */
public class Singleton {

    private static Singleton instance;

    public int screenWidth;
    public int screenHeight;

    public static synchronized Singleton getInstance() {
        // Creation is synchronized so two threads get the same instance.
        if (instance == null)
            instance = new Singleton();
        return instance;
    }

    /**
     * Must run before screenWidth and screenHeight are read; they are 0 until then.
     */
    public void InitGUIFrame(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
