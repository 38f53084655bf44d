/*
 * Static holder for app-wide state: the cart, user, location, screen size and the loaded menu
 * lists live in static fields that any screen or background task reads and writes. appContext must
 * be assigned before the helpers that use it, such as getDBHelper, getScreenSize,
 * isNetworkAvailable and the preference getters and setters. loadPrefs and savePrefs move the user
 * id, screen size, device registration id and intro message between these fields and one private
 * preferences file. The order, fetch and rating values go straight to that file.
 */
package ro.ixnenia.wuxing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import ro.ixnenia.wuxing.models.CarouselDataItem;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.RestaurantModel;
import ro.ixnenia.wuxing.models.SectionItem;
import ro.ixnenia.wuxing.models.UsersModel;

/**
 * State shared by every screen (cart, logged user, location, restaurant and menu) and the helpers
 * around it. Preferences hold what must survive a restart.
 */
public class CommonUtilities {

	/**
	 * The helpers that need a context use this one; getDBHelper and the preference calls go
	 * through its application context.
	 */
	public static Context appContext;

	public static Cart CART;
	// -1 marks that no cart exists yet.
	public static int CART_ID = -1;
	public static UsersModel LOGGED_USER;
	/**
	 * Restored from preferences by loadPrefs, with -1 when nothing was saved.
	 */
	public static int USER_REMOTE_ID = -1;

	// Values of 0 or less mean the location is unknown.
	public static double CURRENT_LATITUDE, CURRENT_LONGITUDE;
	public static Location CURRENT_LOCATION;
	public static RadarManager p_RadarManager;

	public static int SCREEN_WIDTH, SCREEN_HEIGHT;

	public static String DEVICE_REG_ID;
	public static String ADDITIONAL_INFO;
	public static String INTRO_MESSAGE;

	// 1 is Romanian and lei, the only language and currency the server is asked for.
	public static int CURRENT_LANGUAGE_ID = 1;
	public static int CURRENT_CURRENCY_ID = 1;

	public static boolean ADDRESS_CHANGED = false;
	public static boolean refreshHistory = false;
	public static boolean firstTimeRefreshHistory = true;
	public static boolean refreshHistoryFromDB = false;

	/**
	 * Every key shares this one file: the fields saved by savePrefs and the order, rating and
	 * fetch values.
	 */
	private static final String PREFS_NAME = "wuxing_prefs";

	private static DatabaseHelper dbHelper;
	private static Context dbHelperContext;
	private static RestaurantModel globalRestaurant;
	private static List<CarouselDataItem> mainMenuItems = new ArrayList<CarouselDataItem>();
	private static List<SectionItem> mainProductsList = new ArrayList<SectionItem>();
	private static String filterWord;

	/**
	 * One helper for the whole application, shared by the UI thread and the background tasks.
	 */
	public static synchronized DatabaseHelper getDBHelper() {
		Context context = appContext.getApplicationContext();
		// A new helper is made only when none exists or the application context has changed since
		// the last one.
		if (dbHelper == null || dbHelperContext != context) {
			dbHelper = new DatabaseHelper(context);
			dbHelperContext = context;
		}
		return dbHelper;
	}

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void loadPrefs(Context ctx) {
		SharedPreferences prefs = getPrefs(ctx);
		// The defaults match the fields' initial values, so a fresh install starts as if nothing
		// were saved.
		USER_REMOTE_ID = prefs.getInt("USER_REMOTE_ID", -1);
		SCREEN_WIDTH = prefs.getInt("SCREEN_WIDTH", 0);
		SCREEN_HEIGHT = prefs.getInt("SCREEN_HEIGHT", 0);
		DEVICE_REG_ID = prefs.getString("DEVICE_REG_ID", null);
		INTRO_MESSAGE = prefs.getString("INTRO_MESSAGE", null);
	}

	/**
	 * Called from background threads too, so it touches no view.
	 */
	public static void savePrefs(Context ctx) {
		// commit writes synchronously, so the values are on disk when this returns.
		getPrefs(ctx).edit()
				.putInt("USER_REMOTE_ID", USER_REMOTE_ID)
				.putInt("SCREEN_WIDTH", SCREEN_WIDTH)
				.putInt("SCREEN_HEIGHT", SCREEN_HEIGHT)
				.putString("DEVICE_REG_ID", DEVICE_REG_ID)
				.putString("INTRO_MESSAGE", INTRO_MESSAGE)
				.commit();
	}

	/**
	 * The live list: callers append to it.
	 */
	public static List<CarouselDataItem> getMainMenuItems() {
		return mainMenuItems;
	}

	public static void setMainMenuItems(List<CarouselDataItem> items) {
		// Replaces the shared reference; a list obtained earlier from getMainMenuItems is no
		// longer the live one.
		mainMenuItems = items;
	}

	/**
	 * The live list: callers change quantities in place. Never null.
	 */
	public static List<SectionItem> getMainProductsList() {
		return mainProductsList;
	}

	public static void setMainProductsList(List<SectionItem> list) {
		// A null argument becomes an empty list, which keeps the getter's never-null promise.
		mainProductsList = (list != null) ? list : new ArrayList<SectionItem>();
	}

	public static RestaurantModel getGlobalRestaurant() {
		return globalRestaurant;
	}

	public static void setGlobalRestaurant(RestaurantModel restaurant) {
		globalRestaurant = restaurant;
	}

	public static void getScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		SCREEN_WIDTH = metrics.widthPixels;
		SCREEN_HEIGHT = metrics.heightPixels;
	}

	/**
	 * CONNECTING counts as available. Any exception yields false.
	 */
	public static boolean isNetworkAvailable() {
		try {
			NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// No active network gives null info and therefore false.
			return info != null && (info.getState() == NetworkInfo.State.CONNECTED
					|| info.getState() == NetworkInfo.State.CONNECTING);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Push registration progress. It runs on background threads, so it only logs.
	 */
	public static void displayMessage(Context ctx, String message) {
		Log.i("WuXing", message);
	}

	/**
	 * A Romanian mobile number: 07 and eight more digits, or the same after +40 or 0040. Spaces,
	 * dots and dashes between digits are allowed.
	 */
	public static boolean isValidPhoneNumber(String phone) {
		// Separators are stripped first: "0722 123 456" becomes "0722123456", which matches 0, 7
		// and eight digits, and "+40 722-123-456" matches through the +40 branch; a number
		// starting 02 fails.
		return phone != null && phone.replaceAll("[ .-]", "").matches("(\\+40|0040|0)7\\d{8}");
	}

	/**
	 * Category names in the order of getMainMenuItems, so a dialog index picks the same item.
	 */
	public static String[] getCategoriesStrings() {
		String[] names = new String[mainMenuItems.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mainMenuItems.get(i).getDocText();
		}
		return names;
	}

	/**
	 * Decodes a local picture, subsampled by powers of two to about the requested size. A null
	 * path or an unreadable file gives null.
	 */
	public static Bitmap decodeLocalFile(String path, int reqWidth, int reqHeight) {
		if (path == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// The first pass read only the size. Example: a 1000 by 800 picture asked at 250 by 250
		// doubles the sample to 2, since 500 and 400 both reach 250. It stops there because 800 /
		// 4 = 200 is below 250, so it decodes at 500 by 400.
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The folder in which ServerUtilities writes the product_<id>.txt option files.
	 */
	public static String getCacheDirPath(Context ctx) {
		// createDir runs first so the folder exists before its path is returned.
		ServerUtilities.createDir(ctx);
		return ServerUtilities.cacheDir.getPath();
	}

	public static String getImageUrl(String fsid, int width, int height) {
		if (fsid == null || fsid.length() == 0)
			return null;
		// The thumbnail address carries the id, the width and the height in its name.
		return "http://www.food-thumbs.example/thumbs/picture-" + fsid + "-" + width + "-" + height + "-2-85.jpg";
	}

	/**
	 * After an order the listing starts again with no product in the cart.
	 */
	public static void newCartForMainProducts() {
		// Quantities are zeroed in place, so adapters holding these lists and items show the empty
		// cart without being given a new list.
		for (SectionItem section : mainProductsList) {
			for (CartItem item : section.mProducts) {
				item.quantity = 0;
			}
		}
	}

	public static int getNumberOfFinishedOrders() {
		// Zero until setNumberOfFinishedOrders first saves a count.
		return getPrefs(appContext).getInt("FINISHED_ORDERS", 0);
	}

	public static void setNumberOfFinishedOrders(int number) {
		getPrefs(appContext).edit().putInt("FINISHED_ORDERS", number).commit();
	}

	public static void setShowRateApp(int show) {
		getPrefs(appContext).edit().putInt("SHOW_RATE_APP", show).commit();
	}

	public static void setShowRateAppTime(long time) {
		getPrefs(appContext).edit().putLong("SHOW_RATE_APP_TIME", time).commit();
	}

	public static long getLastFetchTime() {
		// Zero when no fetch time was ever saved.
		return getPrefs(appContext).getLong("LAST_FETCH_TIME", 0L);
	}

	public static void setLastFetchTime(long time) {
		getPrefs(appContext).edit().putLong("LAST_FETCH_TIME", time).commit();
	}

	public static String getFilterWord() {
		return filterWord;
	}

	public static void setFilterWord(String word) {
		filterWord = word;
	}
}
