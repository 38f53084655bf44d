/*
 * An EditText drawn in the light weight of the asset font; its constructors apply the font after
 * super, and a new font name needs a follow-up setDefaultFontFromAsset call before it shows.
 */
package ro.ixnenia.wuxing.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * This class extends EditText by applying a different font.
 */
public class SearchBar extends EditText {
    private String mFontName = "fonts/Oxygen_Light.ttf";

    public SearchBar(Context context) {
        super(context);
        setDefaultFontFromAsset(context);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultFontFromAsset(context);
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultFontFromAsset(context);
    }

    public void setDefaultFontFromAsset(Context context) {
        // Skipped in edit mode so layout previews do not read app assets and keep the system font.
        if(!isInEditMode()) {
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
