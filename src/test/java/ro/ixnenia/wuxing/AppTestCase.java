/*
 * Base class for the Robolectric UI tests, which run the app's real screens against a local HTTP
 * server. Each test starts in freshProcess, which resets the static state held in CommonUtilities
 * and waits until the server accepts connections. The helpers then drive screens the way a user
 * would: they build activities, follow the intents those activities start, tap views and dialog
 * buttons, and run the main looper until a condition holds. What the server received, and the SMS
 * codes it sent, are read back from its log file. Most helpers return views or screens that later
 * helpers take as input, for example startApp, then openCategory, then openProduct.
 */
package ro.ixnenia.wuxing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ro.ixnenia.wuxing.models.CarouselDataItem;
import ro.ixnenia.wuxing.ui.LoaderActivity;
import ro.ixnenia.wuxing.ui.MainActivity;
import ro.ixnenia.wuxing.ui.PreMainActivity;
import ro.ixnenia.wuxing.ui.ProductsActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;

/**
 * Runs the app under Robolectric against the replacement server that the build starts
 * (stubs/java/stubs/server), with a fresh process state for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * The static fields of CommonUtilities can outlive a single test, so each one is set back to
	 * its starting value before anything touches the app. The server is checked last, so the reset
	 * happens even when the server is down and the test then fails.
	 */
	@Before
	public void freshProcess() throws Exception {
		CommonUtilities.appContext = null;
		CommonUtilities.CART = null;
		CommonUtilities.CART_ID = -1;
		CommonUtilities.LOGGED_USER = null;
		CommonUtilities.USER_REMOTE_ID = -1;
		CommonUtilities.CURRENT_LATITUDE = CommonUtilities.CURRENT_LONGITUDE = 0;
		CommonUtilities.CURRENT_LOCATION = null;
		CommonUtilities.DEVICE_REG_ID = null;
		CommonUtilities.ADDRESS_CHANGED = false;
		CommonUtilities.refreshHistory = false;
		CommonUtilities.firstTimeRefreshHistory = true;
		CommonUtilities.setMainMenuItems(new ArrayList<CarouselDataItem>());
		CommonUtilities.setMainProductsList(null);
		CommonUtilities.setGlobalRestaurant(null);
		CommonUtilities.setFilterWord(null);
		waitForServer();
	}

	/**
	 * Polls the server's port until a TCP connection succeeds: 300 tries 100 ms apart, which is
	 * about 30 s, before the test fails.
	 */
	private static void waitForServer() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			// The socket is only opened to prove the port accepts connections; try-with-resources
			// closes it at once.
			try (Socket socket = new Socket("127.0.0.1", 80)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("The replacement server is not running");
	}

	/** Runs the main looper (and its clock) until the condition holds, for at most 30 s. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Each of the 600 rounds advances the looper clock by 50 ms and also sleeps 50 ms of real
		// time. That gives 30 s on the looper clock, so posted delays and work on background
		// threads (such as server calls) both get time to finish.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("Timed out");
	}

	/** Starts the activity that the given one started last, as the system would. */
	protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
		// getNextStartedActivity removes the intent from the shadow's queue, so a second call on
		// the same activity returns the intent started after that one, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("Expected " + expected.getSimpleName() + " to start, got " + intent,
				intent != null && expected.getName().equals(intent.getComponent().getClassName()));
		// setup() runs the activity through create, start and resume and makes it visible, passing
		// along the original intent and its extras.
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** The screen under the category screen that startApp reached. */
	protected static PreMainActivity preMain;

	/** The launcher screen run to its end, then the category screen it leads to. */
	protected static MainActivity startApp() throws Exception {
		// The loader finishes itself once its start-up work is done, and that is the signal to
		// move on to the screen it started.
		final LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		waitUntil(() -> loader.isFinishing());
		// The later screen is kept in a static field so tests can reach it, and each startApp call
		// overwrites it.
		preMain = follow(loader, PreMainActivity.class).get();
		return follow(preMain, MainActivity.class).get();
	}

	/** The last "SMS" the replacement server sent to the phone, as its user reads it. */
	protected static String smsCode(String phone) throws IOException {
		// The greedy .* makes the match take the last space-separated four-digit group on a log
		// line for that phone. The loop keeps the match from the latest such line, and the result
		// is null when no SMS was logged for the phone.
		Matcher m = Pattern.compile("SMS to " + phone + ": .* (\\d{4})").matcher(serverLog());
		String code = null;
		while (m.find())
			code = m.group(1);
		return code;
	}

	/** How often part occurs in text. */
	protected static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so matches at the edges are counted as well.
		// For example, "aXa" split on "a" gives ["", "X", ""], which is 3 pieces and therefore 2
		// occurrences.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	protected static String serverLog() throws IOException {
		// The log path comes from the stubs.log system property. The whole file is read again on
		// every call, so the result includes everything logged since the server started.
		return new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.log"))), StandardCharsets.UTF_8);
	}

	/** Taps a dialog button and lets its handler run. */
	protected static void click(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs whatever the button's click handler posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages of the alerts shown so far, oldest first (a progress dialog has none). */
	protected static java.util.List<String> alertMessages() {
		java.util.List<String> messages = new ArrayList<String>();
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog, so it has to be excluded explicitly. Dialogs
			// without a message, for example those with only a custom view, are skipped.
			if (dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog)) {
				CharSequence text = shadowOf((android.app.AlertDialog) dialog).getMessage();
				if (text != null)
					messages.add(text.toString());
			}
		}
		return messages;
	}

	protected static String lastAlertMessage() {
		java.util.List<String> messages = alertMessages();
		// Returns null when no alert with a message has been shown.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	/** Switches the network through the host's connectivity service. */
	protected static void setNetwork(boolean on) {
		// Setting a null active network makes the app see no network at all. Otherwise a connected
		// Wi-Fi network is reported.
		shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
				? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED)
				: null);
	}

	/** Switches the network and tells the app, as the system's broadcast does. */
	protected static void network(boolean on) {
		setNetwork(on);
		// Without this broadcast the app's receivers would not learn of the change until the next
		// time they query connectivity. The idle that follows lets those receivers run.
		app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the product page on top of the listing to show its product. */
	protected static ro.ixnenia.wuxing.ui.ProductFragment waitForProductPage(ProductsActivity products) throws Exception {
		final ro.ixnenia.wuxing.ui.ProductFragment page = (ro.ixnenia.wuxing.ui.ProductFragment) top(products);
		// The product total is filled in only once the product is shown, so non-empty text marks
		// the page as loaded.
		waitUntil(() -> text(page.getView(), R.id.tvProductTotalInteger).length() > 0);
		return page;
	}

	protected static ro.ixnenia.wuxing.ui.ProductFragment openProduct(ProductsActivity products, String name) throws Exception {
		listingRows(products).get(name).findViewById(R.id.rlRow).performClick();
		return waitForProductPage(products);
	}

	/** The cart screen, from the listing's bottom bar. */
	protected static View openCart(ProductsActivity products) {
		products.findViewById(R.id.txtPlaceOrder).performClick();
		// The cart replaces the listing in the content frame, so after the click the top
		// fragment's view is the cart screen.
		return top(products).getView();
	}

	/** Opens the category at the given cell of the category grid. */
	protected static ProductsActivity openCategory(MainActivity main, int position) {
		shadowOf((android.widget.GridView) main.findViewById(R.id.gridview_listing)).performItemClick(position);
		ProductsActivity products = follow(main, ProductsActivity.class).get();
		// The idle lets the new screen's posted work, such as fragment transactions, run before
		// the screen is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return products;
	}

	protected static android.support.v4.app.Fragment top(ProductsActivity products) {
		// Pending fragment transactions run only on the looper, so this idle makes sure the lookup
		// sees the fragment most recently put on top.
		shadowOf(Looper.getMainLooper()).idle();
		return products.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The rows the product listing shows, by the product or category name they show. */
	protected static Map<String, View> listingRows(ProductsActivity products) {
		ListView list = (ListView) top(products).getView().findViewById(R.id.pinned_header_list_view);
		// populateItems makes the ListView create its row views, which it would otherwise build
		// only when it is laid out.
		shadowOf(list).populateItems();
		Map<String, View> rows = new LinkedHashMap<String, View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Category header rows carry listTextView and product rows carry txtProductName, so
			// whichever one the row has supplies its key.
			TextView name = (TextView) row.findViewById(row.findViewById(R.id.listTextView) != null ? R.id.listTextView : R.id.txtProductName);
			// The LinkedHashMap keeps screen order, so keySet().toString() lists the names top to
			// bottom. A repeated name replaces the earlier row's view but keeps that entry's
			// position.
			rows.put(name.getText().toString(), row);
		}
		return rows;
	}

	/** The text of a view of the action bar's own view (cart total, cart button, title). */
	protected static TextView actionBarView(android.support.v7.app.ActionBarActivity activity, int id) {
		return (TextView) activity.getSupportActionBar().getCustomView().findViewById(id);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** A new user registered on the server and confirmed with the SMS code, as the app does it. */
	protected static ro.ixnenia.wuxing.models.UsersModel loginNewUser() throws IOException {
		// freshProcess clears appContext, so it is set before any app code that may read it runs.
		CommonUtilities.appContext = app();
		ro.ixnenia.wuxing.models.UsersModel user = new ro.ixnenia.wuxing.models.UsersModel();
		user.phone_no = newPhone();
		user.name = "Ion";
		user.surname = "Popescu";
		user.email = "ion@example.ro";
		ro.ixnenia.wuxing.utils.ServerUtilities.registerUser(app(), user);
		// The code is read from the server log after registration, which is where the server
		// records the SMS it sent.
		user.activation_code = smsCode(user.phone_no);
		ro.ixnenia.wuxing.utils.ServerUtilities.validateCode(app(), user);
		return user;
	}

	protected static String newPhone() {
		// Math.random() * 100000000 truncated to int lies in 0..99,999,999, and padding it to
		// eight digits gives a ten-digit number such as 0700001234. Each call therefore most
		// likely gives a phone that no earlier registration used.
		return String.format("07%08d", (int) (Math.random() * 100000000));
	}

	/** A delivery address saved as the default one, as the address screens save it. */
	protected static ro.ixnenia.wuxing.models.AddressModel saveDefaultAddress(String street, String number, double lat, double lng) {
		CommonUtilities.appContext = app();
		ro.ixnenia.wuxing.models.AddressModel address = new ro.ixnenia.wuxing.models.AddressModel();
		address.street_name = street;
		address.street_no = number;
		address.town = "Bucuresti";
		address.latitude = lat;
		address.longitude = lng;
		address.is_default = 1;
		address.is_favorite = 1;
		// The previous default address is reset before the new one is saved.
		CommonUtilities.getDBHelper().resetDefaultAddress();
		CommonUtilities.getDBHelper().updateAddress(address);
		return address;
	}

	protected static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
