/*
 * Drives the product page, the listing's quick add and the cart screen through their views, then
 * checks both what is shown and the cart the server sent back, which the app keeps in the shared
 * CommonUtilities.CART. The helpers tap option rows by name, read prices split over two text views
 * and wait for the cart to reach a given number of lines. With them each test follows the path a
 * user takes: from a category to the product page, into the cart and back into edit mode. Because
 * CART is shared state, the tests read it only after a wait that shows the server's answer has
 * arrived.
 */
package ro.ixnenia.wuxing.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ro.ixnenia.wuxing.AppTestCase;
import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.adapters.ProductOptionsExAdapter;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.ProductOption;
import ro.ixnenia.wuxing.models.ProductOptionGroup;
import ro.ixnenia.wuxing.utils.CommonUtilities;

public class CartTest extends AppTestCase {

	/** Taps an option row of the required or the optional list, as the user would. */
	private static void tapOption(ProductFragment page, int listId, String name) {
		// The adapter is the app's ProductOptionsExAdapter, and the loop looks options up by name
		// across every group, so callers need no group or child indexes.
		ExpandableListView list = (ExpandableListView) page.getView().findViewById(listId);
		ProductOptionsExAdapter adapter = (ProductOptionsExAdapter) list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (((ProductOption) adapter.getChild(g, c)).name.equals(name)) {
					// The row view comes from the adapter rather than from the list's laid-out
					// children.
					View row = adapter.getChildView(g, c, false, null, list);
					// The packed child position is turned into the flat position that
					// performItemClick expects, and the child index c is passed as the id.
					list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
					// Only the first option with that name, in group order, is tapped.
					return;
				}
			}
		}
		// A name found in no group fails the test rather than silently tapping nothing.
		fail("No option " + name);
	}

	/**
	 * Collects the ticked names group by group in the adapter's order, so one string such as
	 * "[Taitei, Sos dulce-acrisor, Sos picant]" can be compared.
	 */
	private static List<String> checked(CartItem item) {
		List<String> names = new ArrayList<String>();
		for (ProductOptionGroup group : item.product.options)
			for (ProductOption option : group.options)
				if (option.isChecked)
					names.add(option.name);
		return names;
	}

	/**
	 * The integer view holds the digits with their dot, as "5." for the delivery fee shows, so
	 * joining it with the decimal view gives strings like "32.0".
	 */
	private static String total(ProductFragment page) {
		return text(page.getView(), R.id.tvProductTotalInteger) + text(page.getView(), R.id.tvProductTotalDecimal);
	}

	/**
	 * lines is the number of cart lines expected after the add, not a quantity: adding a second,
	 * different product makes it 2.
	 */
	private static void quickAdd(ProductsActivity products, String name, int lines) throws Exception {
		listingRows(products).get(name).findViewById(R.id.addToCartFromRow).performClick();
		// The wait also covers the first add, when CART stays null until the server answers.
		waitUntil(() -> CommonUtilities.CART != null && CommonUtilities.CART.items.size() == lines);
	}

	/**
	 * Each child of this container is one cart line, and the tests take row 0 as the first product
	 * added.
	 */
	private static LinearLayout cartRows(View cart) {
		return (LinearLayout) cart.findViewById(R.id.productsContainer);
	}

	@Test
	public void theProductPageAddsTheLineWithItsOptionsToTheServersCart() throws Exception {
		ProductsActivity products = openCategory(startApp(), 1);
		ProductFragment page = openProduct(products, "Pui Kung Pao");
		// With nothing ticked, the page shows the base price of one portion, 32.0.
		assertEquals("32.0", total(page));
		final android.widget.ImageView picture = (android.widget.ImageView) page.getView().findViewById(R.id.ivProductMain);
		// The picture only counts once it is a bitmap as wide as the screen, so the test waits for
		// the loaded and scaled image.
		waitUntil(() -> picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == CommonUtilities.SCREEN_WIDTH);

		tapOption(page, R.id.exlvProductReqSettings, "Taitei");
		tapOption(page, R.id.exlvProductOptions, "Sos dulce-acrisor");
		tapOption(page, R.id.exlvProductOptions, "Sos picant");
		// Three taps raise the quantity from 1 to 4.
		for (int i = 0; i < 3; i++)
			page.getView().findViewById(R.id.btnQtyUp).performClick();
		// 156.0 over 4 portions is 39.0 each, so the noodles and the two sauces add 7.0 to the
		// base 32.0.
		assertEquals("156.0", total(page));
		((android.widget.EditText) page.getView().findViewById(R.id.editSpecial_instructions)).setText("fara arahide");
		page.getView().findViewById(R.id.btnAddToCart).performClick();
		// Waiting for both the cart and the listing on top ensures CART is not read before the add
		// has finished.
		waitUntil(() -> CommonUtilities.CART != null && top(products) instanceof ProductsListingFragment);

		CartItem line = CommonUtilities.CART.items.get(0);
		assertEquals(1, CommonUtilities.CART.items.size());
		assertEquals(4, line.quantity);
		assertEquals(156.0, line.product_price_total, 0.001);
		// The required group comes first and the sauces follow in list order.
		assertEquals("[Taitei, Sos dulce-acrisor, Sos picant]", checked(line).toString());
		assertEquals("fara arahide", line.observations);
		// The product's listing row shows the line's quantity.
		assertEquals("4x", text(listingRows(products).get("Pui Kung Pao"), R.id.txtProductQty));

		// Above the restaurant's free delivery amount the zone's fee still counts, on screen as on the server.
		View cart = openCart(products);
		assertEquals("5.00", text(cart, R.id.txtDeliveryInteger) + text(cart, R.id.txtDeliveryDecimal));
		// 156.00 of food plus the 5.00 fee gives 161.00.
		assertEquals("161.00", text(cart, R.id.txtTotalOrderPriceInteger));

		// In edit mode the line keeps its instructions, and its ticked sauces count towards the maximum.
		cartRows(cart).getChildAt(0).findViewById(R.id.rlHolder).performClick();
		// Tapping a line's holder opens its product page again, in edit mode, over the cart.
		ProductFragment edit = waitForProductPage(products);
		assertEquals("fara arahide", text(edit.getView(), R.id.editSpecial_instructions));
		// The line already has two sauces ticked, so a third one is refused with the same toast as
		// on a fresh page.
		tapOption(edit, R.id.exlvProductOptions, "Sos de soia");
		assertEquals("Optiuni maxime atinse. Va rugam deselectati o optiune pentru a putea alege alta", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionRulesSingleChoiceMaximumAndRequiredGroups() throws Exception {
		MainActivity main = startApp();
		ProductsActivity products = openCategory(main, 1);
		ProductFragment page = openProduct(products, "Pui Kung Pao");

		// A group with one choice exactly swaps the choice.
		tapOption(page, R.id.exlvProductReqSettings, "Taitei");
		// Group 0 of the required list holds the noodle choice. Child 0 loses its tick when
		// Taitei, child 1, gets it.
		ProductOptionsExAdapter required = (ProductOptionsExAdapter) ((ExpandableListView) page.getView().findViewById(R.id.exlvProductReqSettings)).getExpandableListAdapter();
		assertFalse(((ProductOption) required.getChild(0, 0)).isChecked);
		assertTrue(((ProductOption) required.getChild(0, 1)).isChecked);

		// A group with a maximum refuses one more.
		tapOption(page, R.id.exlvProductOptions, "Sos dulce-acrisor");
		tapOption(page, R.id.exlvProductOptions, "Sos de soia");
		// Two sauces are already ticked, so this third one is refused.
		tapOption(page, R.id.exlvProductOptions, "Sos picant");
		assertEquals("Optiuni maxime atinse. Va rugam deselectati o optiune pentru a putea alege alta", ShadowToast.getTextOfLatestToast());
		// The refused sauce adds nothing: the base 32.0 plus Taitei and the two accepted sauces
		// makes 38.0.
		assertEquals("38.0", total(page));

		// A required group with nothing chosen stops the add.
		products.onBackPressed();
		// Back leaves the Pui Kung Pao page, so the next product opens from the listing.
		ProductFragment vita = openProduct(products, "Vita cu broccoli");
		vita.getView().findViewById(R.id.btnAddToCart).performClick();
		// The alert names the required group left unchosen, formatted into the app's message.
		assertEquals(String.format(app().getString(R.string.alert_select_mandatory_options), "Garnitura"), lastAlertMessage());
		// The add stops before any server call could create a cart, so CART stays null.
		assertNull(CommonUtilities.CART);

		// A default option that costs something counts once, also after a change.
		ProductFragment ice = openProduct(openCategory(main, 2), "Inghetata prajita");
		// The paid default option is already in the first figure: 15.5 for one portion.
		assertEquals("15.5", total(ice));
		ice.getView().findViewById(R.id.btnQtyUp).performClick();
		// A second portion gives exactly 31.0, so the default's price counts once per portion and
		// is not added again on the change.
		assertEquals("31.0", total(ice));
	}

	@Test
	public void quickAddPutsAProductWithoutRequiredOptionsInTheCartAndOpensTheOthers() throws Exception {
		ProductsActivity products = openCategory(startApp(), 1);

		// This product has a required group, so quick add opens its product page instead of adding
		// it. The wait shows that the page is on top.
		listingRows(products).get("Vita cu broccoli").findViewById(R.id.addToCartFromRow).performClick();
		waitUntil(() -> top(products) instanceof ProductFragment);
		products.onBackPressed();

		// The category heading's selector opens a list dialog, and its first item is chosen before
		// the soup is quick-added.
		listingRows(products).get("Feluri principale").findViewById(R.id.imgSelectCategories).performClick();
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		quickAdd(products, "Supa acra-picanta", 1);

		// The line holds the server's product id for the soup.
		assertEquals(501, CommonUtilities.CART.items.get(0).product.id);
		assertEquals("1x", text(listingRows(products).get("Supa acra-picanta"), R.id.txtProductQty));
		// Once the cart has a line, the bar leading to the cart appears and the action bar shows
		// the running total.
		assertEquals(View.VISIBLE, products.findViewById(R.id.divToCart).getVisibility());
		assertTrue(actionBarView(products, R.id.topTotalSumContainer).getText().toString().startsWith("19.50"));
	}

	@Test
	public void cartLinesChangeQuantityAndTotalsAndALineAtZeroGoes() throws Exception {
		ProductsActivity products = openCategory(startApp(), 0);
		quickAdd(products, "Supa acra-picanta", 1);
		quickAdd(products, "Supa wonton", 2);
		View cart = openCart(products);
		// With the 5.00 fee, 35.50 is 14.50 for one Supa acra-picanta plus 16.00 for one Supa
		// wonton.
		assertEquals("35.50", text(cart, R.id.txtTotalOrderPriceInteger));

		cartRows(cart).getChildAt(0).findViewById(R.id.btnQtyUp).performClick();
		assertEquals("2x", text(cartRows(cart).getChildAt(0), R.id.txtProductQty));
		// A second acra-picanta adds 14.50, taking 35.50 to 50.00.
		assertEquals("50.00", text(cart, R.id.txtTotalOrderPriceInteger));

		cartRows(cart).getChildAt(1).findViewById(R.id.btnQtyDown).performClick();
		// Taking the wonton line from 1 to 0 hides its row and removes 16.00, which leaves 29.00
		// plus the 5.00 fee.
		assertEquals(View.GONE, cartRows(cart).getChildAt(1).getVisibility());
		assertEquals("34.00", text(cart, R.id.txtTotalOrderPriceInteger));
	}

	@Test
	public void aCartLineOpensInEditModeAndUpdateReplacesIt() throws Exception {
		ProductsActivity products = openCategory(startApp(), 0);
		quickAdd(products, "Supa acra-picanta", 1);
		// The old id is kept to show later that an update replaces the line rather than changing
		// it in place.
		int oldId = CommonUtilities.CART.items.get(0).id;
		View cart = openCart(products);
		// Back from the edit page leaves the line and the total as they were.
		cartRows(cart).getChildAt(0).findViewById(R.id.rlHolder).performClick();
		// This raised quantity is never saved, because the page is left with back.
		waitForProductPage(products).getView().findViewById(R.id.btnQtyUp).performClick();
		products.onBackPressed();
		// Back returns to the cart, where the line and the total must be unchanged.
		assertTrue(top(products) instanceof CartFragment);
		assertEquals(1, CommonUtilities.CART.items.get(0).quantity);
		assertEquals("1x", text(cartRows(cart).getChildAt(0), R.id.txtProductQty));
		assertEquals("19.50", text(cart, R.id.txtTotalOrderPriceInteger));

		cartRows(cart).getChildAt(0).findViewById(R.id.rlHolder).performClick();
		ProductFragment page = waitForProductPage(products);
		// In edit mode the add button carries the update label.
		assertEquals(app().getString(R.string.btn_actualizeaza), text(page.getView(), R.id.btnAddToCart));
		page.getView().findViewById(R.id.btnQtyUp).performClick();
		page.getView().findViewById(R.id.btnAddToCart).performClick();
		// The wait ends when the page closes onto the cart.
		waitUntil(() -> !(top(products) instanceof ProductFragment));

		assertEquals(1, CommonUtilities.CART.items.size());
		// A new id shows that the server made a fresh line for the update.
		assertNotEquals(oldId, CommonUtilities.CART.items.get(0).id);
		assertEquals(2, CommonUtilities.CART.items.get(0).quantity);
		// Two portions at 14.50 give 29.0 in total_price, which leaves out the fee shown on
		// screen: 29.00 plus 5.00 is 34.00.
		assertEquals(29.0, CommonUtilities.CART.total_price, 0.001);
		// The cart it closes onto shows the updated line, its price with two decimals.
		View row = cartRows(cart).getChildAt(0);
		assertEquals("2x", text(row, R.id.txtProductQty));
		assertEquals("29.00", text(row, R.id.txtProductPriceInteger) + text(row, R.id.txtProductPriceDecimal));
		assertEquals("34.00", text(cart, R.id.txtTotalOrderPriceInteger));
	}

	@Test
	public void aLineOfTheReorderCartOpensItsProductInEditModeOnceAndTheCartScreenTurns() throws Exception {
		ProductsActivity products = openCategory(startApp(), 0);
		quickAdd(products, "Supa acra-picanta", 1);
		// Here the cart is built as its own activity, as the reorder screens in the order tests
		// show it, not as a fragment over the listing.
		org.robolectric.android.controller.ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class).setup();
		CartActivity cart = controller.get();

		cartRows(cart.getWindow().getDecorView()).getChildAt(0).findViewById(R.id.rlHolder).performClick();
		// Editing a line of this screen starts a listing activity, which the test follows.
		ProductsActivity edit = follow(cart, ProductsActivity.class).get();

		ProductFragment page = waitForProductPage(edit);
		assertEquals(app().getString(R.string.btn_actualizeaza), text(page.getView(), R.id.btnAddToCart));
		// A search from there lists the matches, with no product page over them.
		edit.makeSearch(null, "Supa");
		// The search result replaces the edit page on top.
		assertTrue(top(edit) instanceof ProductsListingFragment);

		// Turned, the cart screen comes back without the cart it had.
		controller.recreate();
		assertNull(CommonUtilities.CART);
	}
}
