/*
 * A Button that draws its text in a typeface loaded from the app's assets; each constructor lets
 * the superclass finish, then applies the font named by mFontName, whose initializer has already
 * run by then.
 */
package ro.ixnenia.wuxing.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class OxygenButton extends Button {
    /**
     * Asset-relative path; changing it through setDefaultFontName takes effect only once
     * setDefaultFontFromAsset is called again.
     */
    private String mFontName = "fonts/Oxygen_Regular.ttf";

    public OxygenButton(Context context) {
        super(context);
        setDefaultFontFromAsset(context);
    }

    public OxygenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultFontFromAsset(context);
    }

    public OxygenButton(Context context, AttributeSet attrs, int defStyle) {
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

    public void setDefaultFontName(String mFontName) {
        this.mFontName = mFontName;
    }
}
