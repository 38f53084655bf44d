/*
 * A Gallery that tilts each child by its distance from the gallery's center, giving a coverflow
 * look. The constructors enable static transformations, so the Gallery asks
 * getChildStaticTransformation for a matrix per child. That method computes a clamped angle from
 * mMaxRotationAngle, and transformImageBitmap turns it into a rotation about the item's center
 * plus a vertical shift from mYTransform. setScreenDims scales those two values once by the
 * screen's aspect ratio, and onSizeChanged sets the center used for every distance. Every child
 * must be a CarouselViewItem, since it is cast without a check.
 */
package ro.ixnenia.wuxing.views;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * The Gallery widget displays selections list of images.
 */
public class CarouselView extends Gallery {

    private Camera             mCamera    = new Camera();
    private int                mMaxRotationAngle = 32;
    /**
     * The x coordinate of the content area's center. It stays 0 until the first onSizeChanged.
     */
    private int                mCoveflowCenter;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private int mYTransform = -40;
    /**
     * Set by the first setScreenDims so that later calls do not scale the angle and shift again.
     */
    private boolean mScaledToScreen = false;

    public CarouselView(Context context) {
        super( context );
        setStaticTransformationsEnabled( true );
        setScreenDims();
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super( context, attrs );
        setStaticTransformationsEnabled( true );
        setScreenDims();
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        setStaticTransformationsEnabled( true );
        setScreenDims();
    }

    /**
     * Scales mMaxRotationAngle and mYTransform by the screen aspect ratio relative to 5:3. On
     * 1920×1080 the ratio is 1.778, so 32 becomes 34 and -40 becomes -43. Only the first call
     * scales; onSizeChanged calls it again for the screen size alone, so a value from
     * setMaxRotationAngle is kept as given.
     */
    private void setScreenDims() {
        WindowManager wm = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics( metrics );

        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        if ( Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17 ) {
            try {
                mScreenWidth = (Integer) Display.class.getMethod( "getRawWidth" ).invoke( display );
                mScreenHeight = (Integer) Display.class.getMethod( "getRawHeight" ).invoke( display );
            }
            catch (Exception ignored) {
            }
        }

        // includes window decorations (statusbar bar/menu bar)
        if ( Build.VERSION.SDK_INT >= 17 ) {
            try {
                Point realSize = new Point();
                Display.class.getMethod( "getRealSize", Point.class ).invoke( display, realSize );
                mScreenWidth = realSize.x;
                mScreenHeight = realSize.y;
            }
            catch (Exception ignored) {
            }
        }

        double defaultRatio = 5.0 / 3;
        double currentRatio = 1;

        // Long side over short side, so the ratio is at least 1 and the same in portrait and
        // landscape.
        if ( mScreenHeight > mScreenWidth ) {
            currentRatio = ((double) mScreenHeight) / mScreenWidth;
        } else {
            currentRatio = ((double) mScreenWidth) / mScreenHeight;
        }

        if ( !mScaledToScreen ) {
            mMaxRotationAngle = (int) Math.round( ( mMaxRotationAngle * currentRatio ) / defaultRatio );
            mYTransform = (int) Math.round( ( mYTransform * currentRatio ) / defaultRatio );
            mScaledToScreen = true;
        }

        Log.d( "CarouselView", mScreenWidth + " x " + mScreenHeight + ", dr: " + defaultRatio + ", cr: " + currentRatio + ", mra: " + mMaxRotationAngle
                + ", yt: " + mYTransform );
    }

    public int getMaxRotationAngle() {
        return mMaxRotationAngle;
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        mMaxRotationAngle = maxRotationAngle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: width 1000 with padding 20 left and 40 right gives (940 / 2) + 20 = 490.
        this.mCoveflowCenter = ( ( this.getWidth() - this.getPaddingLeft() - this.getPaddingRight() ) / 2 ) + this.getPaddingLeft();
        super.onSizeChanged( w, h, oldw, oldh );
        setScreenDims();
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {

        CarouselViewItem item = (CarouselViewItem) child;
        // The center is taken from the item's maximum width, not its measured width.
        int childCenter = child.getLeft() + item.getMaxW() / 2;
        int childWidth = item.getMaxW();
        int rotationAngle = 0;

        t.clear();
        t.setTransformationType( Transformation.TYPE_MATRIX );

        if ( childCenter == this.mCoveflowCenter ) {
            transformImageBitmap( (CarouselViewItem) child, t, 0 );
        } else {
            // Example: center 490, item width 200 and child center 290 give -(200 / 200 × 32) =
            // -32. A child at 90 gives -64, which is clamped to -32. The angle grows linearly and
            // reaches the limit one item width from the center.
            rotationAngle = (int) -( ( (float) ( this.mCoveflowCenter - childCenter ) / childWidth ) * mMaxRotationAngle );
            if ( Math.abs( rotationAngle ) > mMaxRotationAngle ) {
                rotationAngle = ( rotationAngle < 0 ) ? -mMaxRotationAngle : mMaxRotationAngle;
            }
            transformImageBitmap( (CarouselViewItem) child, t, rotationAngle );
        }

        // Returning true tells the Gallery to apply t to this child.
        return true;
    }

    /**
     * Rotates the item around its center and shifts it vertically by an amount
     * proportional to the rotation angle.
     * 
     * @param child Imageview reflected in the Coverflow
     * @param t transformation Matrix values
     * @param rotationAngle the Coverflow rotation angle
     */
    private void transformImageBitmap(CarouselViewItem child, Transformation t, int rotationAngle) {
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();;
        final int imageHeight = child.getMaxH();
        final int imageWidth = child.getMaxW();

        // Integer arithmetic truncates before the float store. Example: -40 × -32 / 20 = 64 for a
        // left child. A right child gives -64, which the test below negates, so both sides shift
        // down by the same amount.
        float dya = mYTransform * rotationAngle / 20;
        int childCenter = child.getLeft() + child.getMaxW() / 2;

        if ( this.mCoveflowCenter < childCenter ) {
            dya = -dya;
        }


        mCamera.getMatrix( imageMatrix);
        // The pre calls run before the rotation and the post calls after it. The item is moved so
        // its center is at the origin, rotated, moved back, then shifted by dya.
        imageMatrix.preRotate( rotationAngle );
        imageMatrix.preTranslate(-(imageWidth /2), - (imageHeight / 2));
        imageMatrix.postTranslate( imageWidth / 2, imageHeight / 2);
        imageMatrix.postTranslate( 0, dya);

        mCamera.restore();
    }
}
