/*
 * Checks the screens built from the server's restaurant data, and the no-network overlay. On the
 * restaurant info page it checks the text fields, the phone and email rows, the picture and the
 * intents those rows start. It also checks how the overlay appears and hides as the network state
 * changes, both on the categories screen and on the location screen.
 */
package ro.ixnenia.wuxing.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ro.ixnenia.wuxing.AppTestCase;
import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.RestaurantModel;
import ro.ixnenia.wuxing.utils.CommonUtilities;

public class InfoTest extends AppTestCase {

	/**
	 * Opens the info page as a user does, from entry 8 of the side drawer, and follows the started
	 * activity so the test holds the screen that hosts it.
	 */
	private static ProductsActivity openRestaurantInfo() throws Exception {
		MainActivity main = startApp();
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(8);
		ProductsActivity about = follow(main, ProductsActivity.class).get();
		assertTrue(top(about) instanceof RestaurantInfo);
		return about;
	}

	@Test
	public void restaurantInfoShowsTheServersRestaurant() throws Exception {
		ProductsActivity about = openRestaurantInfo();
		// The tests read the fragment on top, which openRestaurantInfo has checked is the info
		// page.
		View info = top(about).getView();
		RestaurantModel restaurant = CommonUtilities.getGlobalRestaurant();

		assertEquals("Strada Academiei 3, Bucuresti", text(info, R.id.txtAddressAndDistance));
		assertEquals("Locatiile WuXing", text(info, R.id.labelRestaurantLocations));
		assertEquals("5.00 lei", text(info, R.id.txtDeliveryPrice));
		assertEquals("10", text(info, R.id.txtProgramOpenHours));
		assertEquals("-22", text(info, R.id.txtProgramCloseHours));
		assertEquals("~ 45 min", text(info, R.id.txtDeliveryTime));
		// The open or closed label follows the restaurant's is_closed flag, so the expected text
		// is picked from the same model the screen used.
		assertEquals(app().getString(restaurant.is_closed ? R.string.txt_closed : R.string.txt_opened), text(info, R.id.txtOpenClosed));
		assertEquals("30.0 lei", text(info, R.id.txtMinimumOrder));
		assertEquals("Chinezeasca, Asiatica", text(info, R.id.txtSpecific));
		assertEquals("Bucatarie chinezeasca traditionala, gatita pe loc.", text(info, R.id.txtDescription));
		// Each container gets one row per phone number or email, two each here.
		assertEquals(2, ((LinearLayout) info.findViewById(R.id.innerContentPhones)).getChildCount());
		assertEquals(2, ((LinearLayout) info.findViewById(R.id.innerContentEmails)).getChildCount());
		final ImageView picture = (ImageView) info.findViewById(R.id.restaurantImage);
		// As on the product page, the picture counts as loaded only once its bitmap is as wide as
		// the screen.
		waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == CommonUtilities.SCREEN_WIDTH);
	}

	@Test
	public void aPhoneOpensTheDialerAndAnEmailAMailClient() throws Exception {
		ProductsActivity about = openRestaurantInfo();
		View info = top(about).getView();

		((LinearLayout) info.findViewById(R.id.innerContentEmails)).getChildAt(1).findViewById(R.id.txtEmail).performClick();
		// The email row starts a view intent with a mailto URI and also lists the address in
		// EXTRA_EMAIL.
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals(Uri.parse("mailto:contact@wuxing.example"), mail.getData());
		assertArrayEquals(new String[] {"contact@wuxing.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// With activity checking on, starting an activity that nothing handles fails, so this row
		// must fall back to the toast below. Checking is turned off again so that later starts are
		// simply recorded.
		shadowOf(app()).checkActivities(true);
		((LinearLayout) info.findViewById(R.id.innerContentEmails)).getChildAt(0).findViewById(R.id.txtEmail).performClick();
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
		shadowOf(app()).checkActivities(false);

		((LinearLayout) info.findViewById(R.id.innerContentPhones)).getChildAt(1).findViewById(R.id.txtPhone).performClick();
		Intent dial = shadowOf(about).getNextStartedActivity();
		// The phone row starts a dial intent with a tel URI, and the info screen finishes after
		// it.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:0722123456"), dial.getData());
		assertTrue(about.isFinishing());
	}

	@Test
	public void theNoNetworkOverlayShowsWhileOfflineAndATapChecksAgain() throws Exception {
		MainActivity main = startApp();
		// The categories screen has no overlay until the network is reported lost.
		assertNull(main.findViewById(R.id.rlNoNetworkOverlay));

		// network(false) makes the overlay appear at once, while setNetwork below only changes the
		// state that the next tap reads.
		network(false);
		View overlay = main.findViewById(R.id.rlNoNetworkOverlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());

		overlay.performClick();
		// A tap checks the network again and, still offline, keeps the overlay.
		assertEquals(View.VISIBLE, overlay.getVisibility());

		setNetwork(true);
		overlay.performClick();
		// Back online, the same tap hides the overlay.
		assertEquals(View.GONE, overlay.getVisibility());

		// Once created, the overlay follows later network changes both ways.
		network(false);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		network(true);
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void theLocationScreenUsesTheOverlayOfItsOwnLayout() throws Exception {
		// The shared context is set first, since this screen is built directly.
		CommonUtilities.appContext = app();
		AGActivity picker = Robolectric.buildActivity(AGActivity.class).setup().get();
		View overlay = picker.findViewById(R.id.rlNoNetworkOverlay);
		// Here the overlay is part of the layout from the start, hidden while online.
		assertEquals(View.GONE, overlay.getVisibility());

		network(false);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// Going offline shows this same view rather than adding a second overlay.
		assertSame(overlay, picker.findViewById(R.id.rlNoNetworkOverlay));
		network(true);
		assertEquals(View.GONE, overlay.getVisibility());
	}
}
