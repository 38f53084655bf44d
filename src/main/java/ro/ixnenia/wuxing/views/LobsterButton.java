/*
 * A Button that loads its typeface from a font file in the app's assets at construction, skipping
 * this in the layout editor. setDefaultFontName only stores a new path, which is used the next
 * time setDefaultFontFromAsset runs.
 */
package ro.ixnenia.wuxing.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class LobsterButton extends Button {

    /**
     * The path is relative to the assets folder root.
     */
    private String mFontName = "fonts/AvenirLTStd-Medium.otf";

    public LobsterButton(Context context) {
        super(context);
        this.setDefaultFontFromAsset(context);
    }

    public LobsterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setDefaultFontFromAsset(context);
    }

    public LobsterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setDefaultFontFromAsset(context);
    }

    public void setDefaultFontFromAsset(Context context) {

        if (!isInEditMode()) {
            // A new Typeface is created for each call, with no sharing between buttons.
            Typeface customFont = Typeface.createFromAsset(context.getAssets(), this.mFontName);
            this.setTypeface(customFont);
        }
    }

    public String getDefaultFontName() {
        return this.mFontName;
    }

    public void setDefaultFontName(String fontName) {
        this.mFontName = fontName;
    }



}
