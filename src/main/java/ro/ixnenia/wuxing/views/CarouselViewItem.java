/*
 * Frame that reports its largest size from Singleton's screen width.
 */
package ro.ixnenia.wuxing.views;

import android.content.Context;
import android.widget.FrameLayout;

import ro.ixnenia.wuxing.utils.Singleton;

/**
 * A CarouselView child. Its size is fixed from the window size: half its width, square.
 */
public class CarouselViewItem extends FrameLayout {

    public CarouselViewItem(Context context) {
        super(context);
    }

    public int getMaxW() {
        // A 1080 pixel wide screen gives 540; it is 0 before Singleton.InitGUIFrame runs.
        return Singleton.getInstance().screenWidth / 2;
    }

    public int getMaxH() {
        return getMaxW();
    }
}
