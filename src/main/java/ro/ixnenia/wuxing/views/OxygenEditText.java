/*
 * An EditText that replaces its typeface with one loaded from the app's assets; every constructor
 * calls setDefaultFontFromAsset after super, so the default path is already in place on first use.
 */
package ro.ixnenia.wuxing.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class OxygenEditText extends EditText {
    private String mFontName = "fonts/Oxygen_Regular.ttf";

    public OxygenEditText(Context context) {
        super(context);
        setDefaultFontFromAsset(context);
    }

    public OxygenEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultFontFromAsset(context);
    }

    public OxygenEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultFontFromAsset(context);
    }

    public void setDefaultFontFromAsset(Context context) {
        if(!isInEditMode()) {
            // Each call builds a new Typeface from the file named by mFontName at the time of the
            // call, so a name set earlier through setDefaultFontName takes effect here.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), mFontName);
            setTypeface(tf);
        }
    }

    public String getDefaultFontName() {
        return mFontName;
    }

    public void setDefaultFontName(String defaultFontName) {
        this.mFontName = defaultFontName;
    }
}
