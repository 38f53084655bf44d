/*
 * Lazy image loader: displayImage shows a memory hit at once, otherwise it sets a placeholder and
 * queues the url on one background thread. That thread calls getBitmap, which prefers a fresh
 * cache file and otherwise downloads and rewrites it. It then records the bitmap in imageMap and
 * posts the result to the main thread. There the picture reaches the view only if the view's tag
 * still equals the url.
 */
package ro.ixnenia.wuxing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures in the background, keeping them in memory and in files that stay fresh for the
 * cache duration.
 */
public class ImageManager {

	/** When a picture can't be had, the view is cleared instead of keeping the placeholder. */
	public boolean bSetImgToNullOnFailure = false;

	// A map value that is not a Bitmap marks a picture still loading.
	private static final Object LOADING = new Object();

	/**
	 * Shared by the loader thread and the main thread, hence the synchronized map; holds Bitmap
	 * values or the LOADING marker.
	 */
	private final Map<String, Object> imageMap = Collections.synchronizedMap(new HashMap<String, Object>());
	/**
	 * One thread, so queued pictures load one at a time in submission order.
	 */
	private final ExecutorService loader = Executors.newSingleThreadExecutor();
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final DateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	private final File cacheDir;
	/**
	 * In milliseconds, since it is compared with a currentTimeMillis difference.
	 */
	private final long cacheDuration;

	public ImageManager(Context context, long cacheDuration) {
		this.cacheDuration = cacheDuration;
		this.cacheDir = context.getCacheDir();
	}

	/**
	 * The cached file while it is fresh, otherwise a download that refreshes the file. Null when
	 * the picture can't be had.
	 */
	public Bitmap getBitmap(String url) {
		try {
			File file = new File(getCacheDir(), url.hashCode() + ".jpg");
			// A missing file has lastModified 0, so its age is the full current time and the
			// download path runs; a file that no longer decodes also falls through to the
			// download.
			if (System.currentTimeMillis() - file.lastModified() < getCacheDuration()) {
				Bitmap cached = BitmapFactory.decodeFile(file.getPath());
				if (cached != null)
					return cached;
			}
			InputStream in = new URL(url).openConnection().getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// Only a decoded picture is written, so a failed download leaves the old file in
			// place.
			if (bitmap != null)
				writeFile(bitmap, file);
			return bitmap;
		} catch (Exception e) {
			Log.e("ImageManager", "Cannot load " + url + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Shows the picture at once when it is in memory, otherwise the placeholder until it loads.
	 * The view's tag must be the url: a view reused for another url is left alone.
	 */
	public void displayImage(String url, ImageView imageView, int placeholder) {
		Object cached = imageMap.get(url);
		// Any other value, the LOADING marker or nothing, shows the placeholder and queues a load.
		if (cached instanceof Bitmap) {
			imageView.setImageBitmap((Bitmap) cached);
		} else {
			imageView.setImageResource(placeholder);
			queueImage(url, imageView, placeholder);
		}
	}

	protected void queueImage(final String url, final ImageView imageView, int placeholder) {
		imageMap.put(url, LOADING);
		loader.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				// A failure removes the entry, so the next displayImage for this url tries again.
				if (bitmap != null)
					imageMap.put(url, bitmap);
				else
					imageMap.remove(url);
				uiHandler.post(new Runnable() {
					public void run() {
						if (!url.equals(imageView.getTag()))
							return;
						if (bitmap != null)
							imageView.setImageBitmap(bitmap);
						else if (bSetImgToNullOnFailure)
							imageView.setImageBitmap(null);
					}
				});
			}
		});
	}

	protected Map<String, Object> getImageMap() {
		return imageMap;
	}

	protected void writeFile(Bitmap bitmap, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
			out.close();
		} catch (Exception e) {
			Log.e("ImageManager", "Cannot write " + file + ": " + e.getMessage());
		}
	}

	protected DateFormat getDateFormatter() {
		return dateFormatter;
	}

	protected long getCacheDuration() {
		return cacheDuration;
	}

	protected File getCacheDir() {
		return cacheDir;
	}
}
