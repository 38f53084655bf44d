/*
 * Follows orders from the cart to the server and back. It covers placing an order and the checks
 * that can stop it, and the history and favourites lists built from finished orders. It also
 * covers reorders, which rebuild a cart from one of those orders. The helpers count the server's
 * logged calls, so a test can tell that a request has reached the server. The test then either
 * lets the main thread deliver the answer or leaves the screen first, and checks that a late
 * answer starts nothing and leaves CommonUtilities.CART empty. The reorder screens share that
 * static cart with the cart screen, and ADDRESS_CHANGED makes the cart screen reprice when it
 * resumes.
 */
package ro.ixnenia.wuxing.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ro.ixnenia.wuxing.AppTestCase;
import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.utils.CommonUtilities;

public class OrderTest extends AppTestCase {

	/** The listing of a category with one product added through its product page. */
	private static ProductsActivity productInCart(int category, String name) throws Exception {
		final ProductsActivity products = openCategory(startApp(), category);
		// The add uses the page as it opens, with only its default options.
		openProduct(products, name).getView().findViewById(R.id.btnAddToCart).performClick();
		// Adding returns to the listing, and both conditions together show that the server's cart
		// has arrived.
		waitUntil(() -> CommonUtilities.CART != null && top(products) instanceof ProductsListingFragment);
		return products;
	}

	private static int calls(String action) throws java.io.IOException {
		// Counts the log lines naming this call. The trailing space keeps an action from also
		// matching a longer name that starts the same way.
		return count(serverLog(), "POST " + action + " ");
	}

	/** Waits, without running the app's main thread, until the server has taken one more such call. */
	private static void untilServerTakes(String action, int before) throws Exception {
		// Polls every 100 ms for at most 300 rounds, about 30 seconds. Thread.sleep is used so the
		// app's queued answer is not delivered in the meantime.
		for (int i = 0; i < 300 && calls(action) == before; i++)
			Thread.sleep(100);
		// Fails if the server logs no further such call within the limit.
		assertTrue(calls(action) > before);
	}

	/** Runs the main thread for a second, so that an answer already on its way arrives. */
	private static void settle() throws Exception {
		// The deadline is fixed before the wait, so every check compares against the same end.
		final long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void placingTheOrderShowsTheServersMessageAndOkGoesBackToTheCategories() throws Exception {
		loginNewUser();
		// A default address gives the cart a delivery address and zone; without one, placing the
		// order stops at the address alert.
		saveDefaultAddress("Strada Academiei", "3", 44.4357, 26.1007);
		ProductsActivity products = productInCart(1, "Pui Kung Pao");
		View cart = openCart(products);
		assertTrue(text(cart, R.id.txtAdresaDefault).contains("Strada Academiei"));
		assertEquals(app().getString(R.string.txt_change), text(cart, R.id.btnProfileAction));
		// The integer part of the fee keeps its dot, so "5." is the 5.00 fee.
		assertEquals("5.", text(cart, R.id.txtDeliveryInteger));
		// The cart id is read beforehand, because CART is cleared once the order is placed.
		int cartId = CommonUtilities.CART.cart_id;

		((EditText) cart.findViewById(R.id.editTxtOrderInstructions)).setText("Interfon 12");
		cart.findViewById(R.id.btnAddToCart).performClick();
		// The next screen starts only after the server answers, so the test waits for the started
		// activity.
		waitUntil(() -> shadowOf(products).peekNextStartedActivity() != null);
		OrderPlaced placed = follow(products, OrderPlaced.class).get();

		// 32.00 of Pui Kung Pao plus the 5.00 fee gives the 37.00 in the server's message, which
		// names the order by WX and the cart id.
		assertEquals("Comanda WX" + cartId + " a fost trimisa. Total: 37.00 lei. Timp estimat de livrare: 45 min.", text(placed.getWindow().getDecorView(), R.id.txtMessage));
		assertTrue(serverLog().contains("Order WX" + cartId));
		// A placed order clears the cart and adds one to the count of finished orders.
		assertNull(CommonUtilities.CART);
		assertEquals(1, CommonUtilities.getNumberOfFinishedOrders());
		placed.findViewById(R.id.btnOk).performClick();
		Intent home = shadowOf(placed).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// OK goes back to the categories with CLEAR_TOP, which drops the screens above them.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void placeOrderChecksNetworkCartUserAddressAndTheServer() throws Exception {
		// An empty cart.
		Intent emptyCart = new Intent(app(), ProductsActivity.class).putExtra("SELECTED_MENU_IDX", 10);
		CommonUtilities.appContext = app();
		// Built directly, this screen has no cart, so the order button stops at the no-products
		// toast.
		ProductsActivity empty = Robolectric.buildActivity(ProductsActivity.class, emptyCart).setup().get();
		top(empty).getView().findViewById(R.id.btnAddToCart).performClick();
		assertEquals(app().getString(R.string.txt_no_products), ShadowToast.getTextOfLatestToast());

		// No user: registration opens.
		ProductsActivity products = productInCart(0, "Supa acra-picanta");
		View cart = openCart(products);
		cart.findViewById(R.id.btnAddToCart).performClick();
		// Without a user, the cart starts registration with PRE_ORDER set.
		Intent register = shadowOf(products).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		assertTrue(register.getBooleanExtra("PRE_ORDER", false));

		// No address.
		CommonUtilities.CART.user = loginNewUser();
		// The cart is reopened after each change so that it reads the new user and address.
		products.onBackPressed();
		cart = openCart(products);
		cart.findViewById(R.id.btnAddToCart).performClick();
		assertEquals(app().getString(R.string.txt_address_required), lastAlertMessage());

		// The server refuses an order under the zone's minimum.
		saveDefaultAddress("Strada Lipscani", "12", 44.4316, 26.1000);
		products.onBackPressed();
		cart = openCart(products);
		cart.findViewById(R.id.btnAddToCart).performClick();
		// The refusal comes from the server and names the zone and its minimum: one soup at 14.50
		// is under 30.00.
		waitUntil(() -> "Comanda minima in zona Centru este 30.00 lei".equals(lastAlertMessage()));

		// No network.
		setNetwork(false);
		cart.findViewById(R.id.btnAddToCart).performClick();
		// setNetwork is enough here, because the check happens when the button is tapped.
		assertEquals(app().getString(R.string.no_network_message), ShadowToast.getTextOfLatestToast());

		// The cart left while the order is sent: its answer shows nothing and breaks nothing.
		setNetwork(true);
		products.onBackPressed();
		cart = openCart(products);
		// The counts taken before the tap let the test tell the new call and any new alert apart
		// from earlier ones.
		int orders = calls("cart/addorder"), shown = alertMessages().size();
		cart.findViewById(R.id.btnAddToCart).performClick();
		untilServerTakes("cart/addorder", orders);
		// The cart fragment is popped after the server has the call, but before the main thread
		// runs its answer.
		products.getSupportFragmentManager().popBackStackImmediate();
		settle();
		// The late answer shows no alert, and the listing stays on top.
		assertEquals(shown, alertMessages().size());
		assertTrue(top(products) instanceof ProductsListingFragment);
	}


	/** History of a user with one order of Pui Kung Pao. */
	private static HistoryActivity historyWithAnOrder() throws Exception {
		// Places one order as in the first test, so history has exactly one finished order to
		// list.
		loginNewUser();
		saveDefaultAddress("Strada Academiei", "3", 44.4357, 26.1007);
		ProductsActivity products = productInCart(1, "Pui Kung Pao");
		openCart(products).findViewById(R.id.btnAddToCart).performClick();
		waitUntil(() -> shadowOf(products).peekNextStartedActivity() != null);
		follow(products, OrderPlaced.class).get().findViewById(R.id.btnOk).performClick();
		// Takes the categories intent started by OK, so it does not linger among the started
		// activities.
		shadowOf(products).getNextStartedActivity();
		final HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// The wait ends once history lists the single order.
		waitUntil(() -> ((ListView) history.findViewById(android.R.id.list)).getAdapter().getCount() == 1);
		return history;
	}

	private static View firstRow(android.app.Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Robolectric lays out the adapter's rows so that getChildAt returns the first one.
		shadowOf(list).populateItems();
		return list.getChildAt(0);
	}

	/** Taps the first order of a list screen to order it again, and leaves the screen meanwhile. */
	private static void leaveWhileReordering(ActivityController<? extends android.app.Activity> screen) throws Exception {
		final ListView list = (ListView) screen.get().findViewById(android.R.id.list);
		// The list must show an order before its first row can be tapped. Intents already started
		// are then drained, so the check after leaving sees only a start caused by the late
		// answer.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		while (shadowOf(screen.get()).getNextStartedActivity() != null);
		int rebuilds = calls("cart/createfromorder");
		// Tapping the row asks the server to rebuild a cart from the order.
		firstRow(screen.get()).findViewById(R.id.containerFH).performClick();
		untilServerTakes("cart/createfromorder", rebuilds);
		// The screen is paused, stopped and destroyed after the request has reached the server but
		// before its answer is delivered.
		screen.pause().stop().destroy();
		settle();
		// The late answer starts no cart screen and sets no cart.
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
		assertNull(CommonUtilities.CART);
	}

	@Test
	public void historyListsTheOrdersAndReordersOne() throws Exception {
		HistoryActivity history = historyWithAnOrder();

		View row = firstRow(history);
		// The total leads with 37.00: 32.00 of food and 5.00 delivery. The row text doubles as the
		// failure message.
		assertTrue(text(row, R.id.txtTotalNrProduse), text(row, R.id.txtTotalNrProduse).startsWith("37.00 "));
		assertTrue(text(row, R.id.txtIdComanda).startsWith("WX"));
		assertTrue(text(row, R.id.txtDataComanda).startsWith(app().getString(R.string.label_order)));
		((Cart) row.findViewById(R.id.containerFH).getTag()).datefinished = new java.util.GregorianCalendar(2026, 11, 15, 20, 9).getTime();
		// The row's tag is the Cart it shows. Its finish time is changed, and the row is drawn
		// again from the adapter to check the date format.
		ListView list = (ListView) history.findViewById(android.R.id.list);
		// GregorianCalendar counts months from 0, so month 11 shows as 12. Day and month appear as
		// two digits with dots, and the minutes are padded to two digits.
		assertEquals(app().getString(R.string.label_order) + " 15.12.2026 / 20:09", text(list.getAdapter().getView(0, null, list), R.id.txtDataComanda));

		row.findViewById(R.id.containerFH).performClick();
		// The reorder starts the cart screen once the server has rebuilt a cart from the order.
		waitUntil(() -> shadowOf(history).peekNextStartedActivity() != null);
		CartActivity cart = follow(history, CartActivity.class).get();
		// The rebuilt cart holds the order's single line.
		assertEquals(1, CommonUtilities.CART.items.size());
		assertEquals("Pui Kung Pao", CommonUtilities.CART.items.get(0).product.name);

		cart.findViewById(R.id.btnAddToCart).performClick();
		waitUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);
		// Ordering from the rebuilt cart places a new order, just like the first.
		assertTrue(text(follow(cart, OrderPlaced.class).get().getWindow().getDecorView(), R.id.txtMessage).startsWith("Comanda WX"));
	}

	@Test
	public void anAddressChangedOnTheReorderCartIsShownPricedByItsZoneAndSent() throws Exception {
		HistoryActivity history = historyWithAnOrder();
		firstRow(history).findViewById(R.id.containerFH).performClick();
		waitUntil(() -> shadowOf(history).peekNextStartedActivity() != null);
		ActivityController<CartActivity> controller = follow(history, CartActivity.class);
		final CartActivity cart = controller.get();
		View screen = cart.getWindow().getDecorView();
		assertTrue(text(screen, R.id.txtAdresaDefault).contains("Strada Academiei"));
		// delivery_cost_overide holds the fee of the current address's zone, 5.00 here.
		assertEquals(5.0, CommonUtilities.CART.delivery_cost_overide, 0.001);

		// Another address, added on the address screens.
		cart.findViewById(R.id.btnAddressAction).performClick();
		// The button starts the address screens. The test does not drive them; it saves the new
		// default address and raises ADDRESS_CHANGED itself.
		assertEquals(AddressesActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
		saveDefaultAddress("Bulevardul Iuliu Maniu", "100", 44.4347, 26.0120);
		CommonUtilities.ADDRESS_CHANGED = true;
		// Pausing and resuming runs the cart's resume, which sees the flag and reprices for the
		// new address.
		controller.pause().resume();

		// The new zone's fee, 12.0, comes from the server, and the flag is cleared once handled.
		waitUntil(() -> CommonUtilities.CART.delivery_cost_overide == 12.0);
		assertFalse(CommonUtilities.ADDRESS_CHANGED);
		assertTrue(text(screen, R.id.txtAdresaDefault).contains("Bulevardul Iuliu Maniu"));
		assertEquals("12.", text(screen, R.id.txtDeliveryInteger));
		// 32.00 plus 12.00 is 44.00. String.format makes the decimal separator follow the default
		// locale, as on screen.
		assertEquals(String.format("%.2f", 44.0), text(screen, R.id.txtTotalOrderPriceInteger));
		// The server prices the order by the address sent: the outer zone's minimum.
		cart.findViewById(R.id.btnAddToCart).performClick();
		// 32.00 is under this zone's 50.00 minimum, which shows the order was sent with the new
		// address.
		waitUntil(() -> "Comanda minima in zona Bucuresti este 50.00 lei".equals(lastAlertMessage()));
	}

	@Test
	public void historyWithoutOrdersShowsTheEmptyStateAndAFailedReorderSaysSo() throws Exception {
		loginNewUser();
		HistoryActivity empty = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// The wait ends once history has finished its first refresh, so the empty state is final.
		waitUntil(() -> !CommonUtilities.firstTimeRefreshHistory);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.contentInfoNoEntry).getVisibility());

		HistoryActivity history = historyWithAnOrder();
		View row = firstRow(history);
		((Cart) row.findViewById(R.id.containerFH).getTag()).id = 999999;
		// The tag's id is replaced by one the server has no order for, so the rebuild fails and a
		// toast says so.
		row.findViewById(R.id.containerFH).performClick();
		waitUntil(() -> app().getString(R.string.alert_cant_reinit_order).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theStarMarksAFavouriteAndFavouritesListAndUnmarkIt() throws Exception {
		HistoryActivity history = historyWithAnOrder();
		View row = firstRow(history);
		// The star marks the order through the Cart kept as the row's tag.
		row.findViewById(R.id.toggleToFav).performClick();
		assertTrue(((Cart) row.findViewById(R.id.containerFH).getTag()).is_favorite);

		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		row = firstRow(favorites);
		assertTrue(text(row, R.id.txtTotalNrProduse).startsWith("37.00 "));
		// Left while an order is rebuilt, favourites open no cart.
		leaveWhileReordering(Robolectric.buildActivity(FavoritesActivity.class).setup());
		// The favourites screen built first still reorders normally after another one was left
		// mid-reorder.
		row.findViewById(R.id.containerFH).performClick();
		waitUntil(() -> shadowOf(favorites).peekNextStartedActivity() != null);
		CartActivity cart = follow(favorites, CartActivity.class).get();
		assertEquals("Pui Kung Pao", CommonUtilities.CART.items.get(0).product.name);

		// The next order keeps the favourite.
		cart.findViewById(R.id.btnAddToCart).performClick();
		waitUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);
		// A fresh favourites screen still lists the starred order at 37.00 after the second order.
		assertTrue(text(firstRow(Robolectric.buildActivity(FavoritesActivity.class).setup().get()), R.id.txtTotalNrProduse).startsWith("37.00 "));
		// After the new order, history lists both orders from the server, the older one still starred.
		follow(cart, OrderPlaced.class).get().findViewById(R.id.btnOk).performClick();
		final ActivityController<HistoryActivity> after = Robolectric.buildActivity(HistoryActivity.class).setup();
		// History loaded from the server now has two orders.
		waitUntil(() -> after.get().mOrdersAdapter.getCount() == 2);
		// Only one of the two is starred, so their flags differ.
		assertNotEquals(after.get().mOrdersAdapter.data.get(0).is_favorite, after.get().mOrdersAdapter.data.get(1).is_favorite);
		// Back, and history again lists both from the phone's table, also once the network returns.
		after.pause().stop().destroy();
		// Nor does history.
		leaveWhileReordering(Robolectric.buildActivity(HistoryActivity.class).setup());
		// A history built now shows both orders from the phone's table.
		HistoryActivity local = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		assertEquals(2, local.mOrdersAdapter.getCount());
		network(false);
		network(true);
		// Losing and regaining the network leaves the count unchanged.
		assertEquals(2, local.mOrdersAdapter.getCount());

		// The favourites row's star is tapped again to unmark the order.
		row.findViewById(R.id.toggleToFav).performClick();

		// With no favourite left, the list is empty and the empty state shows with its message.
		assertEquals(0, ((ListView) favorites.findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.contentInfoNoEntry).getVisibility());
		assertEquals(app().getString(R.string.msg_no_favs), text(favorites.getWindow().getDecorView(), R.id.headerMessage));
	}
}
