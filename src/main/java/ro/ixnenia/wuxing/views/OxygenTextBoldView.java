/*
 * A TextView drawn in the bold face from the app's assets; the font is applied after the
 * superclass constructor, so it replaces any typeface set by XML attributes or style.
 */
package ro.ixnenia.wuxing.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class OxygenTextBoldView extends TextView {
    private String mFontName = "fonts/Oxygen_Bold.ttf";

    public OxygenTextBoldView(Context context) {
        super(context);
        setDefaultFontFromAsset(context);
    }

    public OxygenTextBoldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultFontFromAsset(context);
    }

    public OxygenTextBoldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultFontFromAsset(context);
    }

    public void setDefaultFontFromAsset(Context ctx) {
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(ctx.getAssets(), mFontName);
            setTypeface(tf);
        }
    }

    public String getDefaultFontName() {
        return mFontName;
    }

    /**
     * Only replaces the stored path; call setDefaultFontFromAsset afterwards to redraw with it.
     */
    public void setDefaultFontName(String mFontName) {
        this.mFontName = mFontName;
    }
}
