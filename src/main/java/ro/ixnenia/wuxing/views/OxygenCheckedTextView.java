/*
 * A CheckedTextView whose text uses a font read from the app's assets, applied at the end of every
 * constructor once the inherited setup is done.
 */
package ro.ixnenia.wuxing.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class OxygenCheckedTextView extends CheckedTextView {
    private String mFontName = "fonts/Oxygen_Regular.ttf";

    public OxygenCheckedTextView(Context context) {
        super(context);
        setDefaultFontFromAsset(context);
    }

    public OxygenCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultFontFromAsset(context);
    }

    public OxygenCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultFontFromAsset(context);
    }

    public void setDefaultFontFromAsset(Context ctx) {
        // Layout preview tools run in edit mode, where asset loading is skipped and the default
        // system typeface stays.
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(ctx.getAssets(), mFontName);
            setTypeface(tf);
        }
    }

    public String getDefaultFontName() {
        return mFontName;
    }

    /**
     * Stores the path only; the displayed font does not change here.
     */
    public void setDefaultFontName(String mFontName) {
        this.mFontName = mFontName;
    }
}
