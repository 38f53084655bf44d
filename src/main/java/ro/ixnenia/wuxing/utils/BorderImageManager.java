/*
 * Extends an image loader so that downloaded images and placeholders can be framed with a coloured
 * border, optionally with rounded corners. getBitmap decodes a cached file named from the URL's
 * hash and returns it while it is younger than the cache duration or not older than the server's
 * Last-Modified date. Otherwise it downloads the image, borders it if enabled and writes it back.
 * When borders are on, displayImage shows a scaled, bordered placeholder until the image map holds
 * a Bitmap for the URL. The border settings are read on each call, so they reach only images
 * downloaded after they are set.
 */
package ro.ixnenia.wuxing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class BorderImageManager extends ImageManager {

    private boolean addBorder = false;
    private BorderConfig borderOptions = new BorderConfig();
    private Context context;
    /**
     * Placeholders are scaled to the full screen size from CommonUtilities unless
     * setPlaceHolderScaleDimensions changes it.
     */
    private int placeHolderScaleWidth;
    private int placeHolderScaleHeight;

    public class BorderConfig {
        public int color = Color.WHITE;
        public int size = 10;
        public boolean roundedCorners = false;
        public float radius = 10;
    }

    public BorderImageManager(Context context, long _cacheDuration) {
        super(context, _cacheDuration);
        this.context = context;
        placeHolderScaleWidth = CommonUtilities.SCREEN_WIDTH;
        placeHolderScaleHeight = CommonUtilities.SCREEN_HEIGHT;
    }

    @Override
    public Bitmap getBitmap(String url) {

        Bitmap bitmap = null;

        try {
            if (url != null && !url.equals("")) {
                URL aURL = new URL(url);
                // Opening the connection does not contact the server yet; that happens when a
                // header or the input stream is first read.
                URLConnection conn = aURL.openConnection();

                // The cache file name is the URL's hash code, so two URLs with equal hash codes
                // share one file.
                String filename = String.valueOf(url.hashCode());
                File f = new File(this.getCacheDir(), filename + ".jpg");

                try {
                    bitmap = BitmapFactory.decodeFile(f.getPath());
                } catch (Exception e) {
                }

                long now = System.currentTimeMillis();

                if (bitmap != null) {
                    long modified = f.lastModified();

                    // For example, with a 60000 ms cache duration, a file written 30 seconds ago
                    // is returned without any network request.
                    if (now - modified < this.getCacheDuration()) {
                        return bitmap;
                    }

                    String theDate = conn.getHeaderField("Last-Modified");

                    // Without the header the server copy can't be compared, so it is downloaded
                    // again; an unparsable one throws, and the catch below then returns null.
                    if (theDate != null) {
                        Date lastModDate = this.getDateFormatter().parse(theDate);

                        long lastModDateSeconds = lastModDate.getTime();

                        // Both values are epoch milliseconds, so a file written after the server's
                        // last change is kept.
                        if (lastModDateSeconds <= modified) {
                            return bitmap;
                        }
                    }
                }

                InputStream is = conn.getInputStream();

                bitmap = BitmapFactory.decodeStream(is);
                is.close();

                // The border is drawn before writing, so the cached file already holds it and
                // later cache hits skip addBorder.
                if (addBorder) {
                    bitmap = addBorder(bitmap, borderOptions);
                }

                this.writeFile(bitmap, f);
            }
        } catch (Exception ex) {
            Log.e("ImageManager::getBitmap", "Exception on getting bitmap: " + ex.getMessage());
            // Any failure in download, parsing or writing makes the result null.
            bitmap = null;
        }

        return bitmap;
    }

    @Override
    public void displayImage(String url, ImageView imageView, int placeholder) {

        if (this.addBorder) {
            // The placeholder is decoded, resized and bordered again on every call, even when a
            // cached Bitmap is then shown instead.
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), placeholder);
            b = getResizedBitmap(b, placeHolderScaleWidth, placeHolderScaleHeight);
            b = addBorder(b, this.borderOptions);
            if (this.getImageMap().containsKey(url)) {

                Object _bOrTv = this.getImageMap().get(url);

                // Only a ready Bitmap is shown directly; any other map entry queues the load again
                // and shows the bordered placeholder meanwhile.
                if (_bOrTv instanceof Bitmap) {
                    Bitmap _b = (Bitmap) _bOrTv;
                    imageView.setImageBitmap(_b);
                } else {
                    this.queueImage(url, imageView, placeholder);

                    imageView.setImageBitmap(b);
                }
            } else {
                this.queueImage(url, imageView, placeholder);
                imageView.setImageBitmap(b);
            }
        } else {
            super.displayImage(url, imageView, placeholder);
        }
    }

    public void setImageBorder(boolean value, BorderConfig options) {
        this.addBorder = value;

        if (this.addBorder) {
            // Null options keep the previous config, and turning borders off leaves the config in
            // place for the next time they are enabled.
            if (options != null) {
                this.borderOptions = options;
            }
        }
    }

    public void setPlaceHolderScaleDimensions(int w, int h) {
        placeHolderScaleWidth = w;
        placeHolderScaleHeight = h;
    }

    private Bitmap addBorder(Bitmap b, BorderConfig options) {
        int w = b.getWidth();
        int h = b.getHeight();

        // The canvas grows by size on each side: a 100x80 image with size 10 becomes 120x100, and
        // the image is drawn at (10,10)-(110,90).
        Bitmap rounder = Bitmap.createBitmap(w + options.size * 2, h + options.size * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounder);

        Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xferPaint.setColor(options.color);

        RectF rectF = new RectF(0, 0, w + options.size * 2, h + options.size * 2);
        float radius = (options.roundedCorners ? options.radius : 0);
        // The whole canvas is filled with the border colour; corners are rounded only when
        // roundedCorners is set, and the cut corners stay transparent.
        canvas.drawRoundRect(rectF, radius, radius, xferPaint);

        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Rect rect = new Rect(options.size, options.size, w + options.size, h + options.size);
        canvas.drawBitmap(b, new Rect(0, 0, w, h), rect, null);

        return rounder;
    }

    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        RectF src = new RectF(0, 0, width, height);
        RectF dst = new RectF(0, 0, newWidth, newHeight);
        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio: a 200x100 image fitted to 480x800 scales by 2.4 to
        // 480x240, placed 280 pixels down, with the rest transparent.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        Bitmap resizedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);
        canvas.drawBitmap(bm, matrix, null);
        return resizedBitmap;
    }
}
