/*
 * Follows the app's start. The loader fetches the restaurant and the menu, stores them in the
 * local database and opens the category grid, and a second start soon after reads that database
 * instead of asking the server. It also checks the startup alerts for no network and for no
 * restaurant, and the exit question on the categories screen.
 */
package ro.ixnenia.wuxing.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ro.ixnenia.wuxing.AppTestCase;
import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.utils.CommonUtilities;

public class StartupTest extends AppTestCase {

	@Test
	public void startupShowsTheServersCategoriesAndStoresTheMenu() throws Exception {
		MainActivity main = startApp();

		GridView grid = (GridView) main.findViewById(R.id.gridview_listing);
		// The grid has one tile for each category the server sent, three here.
		assertEquals(3, grid.getAdapter().getCount());
		// populateItems lays out the tiles so that getChildAt can read their names.
		shadowOf(grid).populateItems();
		assertEquals("Supe", ((TextView) grid.getChildAt(0).findViewById(R.id.tvCategoryName)).getText().toString());
		assertEquals("Desert", ((TextView) grid.getChildAt(2).findViewById(R.id.tvCategoryName)).getText().toString());
		// The restaurant and the six products are read back from the database the start filled.
		assertEquals(43, CommonUtilities.getDBHelper().getRestaurantDao().queryForAll().get(0).id);
		assertEquals(6, CommonUtilities.getDBHelper().getProductDao().queryForAll().size());

		// A tap on a category opens its products.
		shadowOf(grid).performItemClick(1);
		android.content.Intent products = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductsActivity.class.getName(), products.getComponent().getClassName());
		// The second tile opens the products screen with its category id, 11, in
		// SELECTED_CATEGORY_ID.
		assertEquals(11, products.getIntExtra("SELECTED_CATEGORY_ID", -1));
	}

	@Test
	public void secondStartWithinFiveMinutesUsesTheDatabase() throws Exception {
		startApp();
		// Counts the first start's restaurant list fetches, so the second start can be compared.
		int fetches = count(serverLog(), "POST restaurant/getlist");
		freshProcess();

		MainActivity main = startApp();

		// No further fetch was logged, so the restaurant and the categories came from the
		// database.
		assertEquals(fetches, count(serverLog(), "POST restaurant/getlist"));
		assertEquals(43, CommonUtilities.getGlobalRestaurant().id);
		assertEquals(3, ((GridView) main.findViewById(R.id.gridview_listing)).getAdapter().getCount());
	}

	@Test
	public void noNetworkOrNoRestaurantShowsAnAlertLoadsNothingAndOkCloses() throws Exception {
		setNetwork(false);

		LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Offline, the loader shows the no-network alert at once.
		assertEquals(app().getString(R.string.err_no_network_startup), shadowOf(alert).getMessage().toString());
		click(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(loader.isFinishing());
		assertNull(CommonUtilities.getGlobalRestaurant());
		// Nothing was fetched, so the last fetch time stays 0.
		assertEquals(0, CommonUtilities.getLastFetchTime());

		// No delivery zone covers the default address, so the server sends no restaurant.
		setNetwork(true);
		saveDefaultAddress("Strada Memorandumului", "1", 46.7693, 23.5900);
		final LoaderActivity far = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		// This alert appears only after the server's answer, hence the wait.
		waitUntil(() -> app().getString(R.string.err_no_restaurant_startup).equals(lastAlertMessage()));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(far.isFinishing());
		assertNull(CommonUtilities.getGlobalRestaurant());
	}

	@Test
	public void backOnTheCategoriesAsksAndYesLeavesTheApp() throws Exception {
		MainActivity main = startApp();

		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.ask_exit), shadowOf(ask).getMessage().toString());
		// The negative button is the one that leaves the app.
		click(ask, DialogInterface.BUTTON_NEGATIVE);

		assertTrue(main.isFinishing());
		// MainActivity finishes with result code 99, and handing that result to preMain makes
		// preMain finish too.
		assertEquals(99, shadowOf(main).getResultCode());
		shadowOf(preMain).receiveResult(new android.content.Intent(app(), MainActivity.class), 99, null);
		assertTrue(preMain.isFinishing());
	}
}
