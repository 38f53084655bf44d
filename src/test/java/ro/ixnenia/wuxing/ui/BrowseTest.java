/*
 * Tests for moving around the app from its main screen: drawer rows, the cart button, category
 * listings, category switching and drawer search. Each test starts the app with startApp and reads
 * the product listing through listingRows, whose ordered keys read as one string of category
 * headers each followed by their products. Search goes through the drawer's search bar, whose row
 * is the first child of the drawer list, and results open in the products screen. Back presses on
 * that screen walk back through earlier searches to the category first shown.
 */
package ro.ixnenia.wuxing.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ro.ixnenia.wuxing.AppTestCase;
import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.views.SearchBar;

public class BrowseTest extends AppTestCase {

	private static Intent tapDrawerRow(MainActivity main, int position) {
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(position);
		// Returns null when the tapped row starts no activity.
		return shadowOf(main).getNextStartedActivity();
	}

	private static SearchBar drawerSearchBar(BaseActivity activity) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		shadowOf(drawer).populateItems();
		// The search bar sits in the drawer's first row, which populateItems creates.
		return (SearchBar) drawer.getChildAt(0).findViewById(R.id.barLeftSearch);
	}

	private static void search(BaseActivity activity, String word) {
		SearchBar search = drawerSearchBar(activity);
		search.setText(word);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void drawerRowsLeadWhereTheMenuSays() throws Exception {
		MainActivity main = startApp();

		assertEquals(AddressesActivity.class.getName(), tapDrawerRow(main, 2).getComponent().getClassName());
		assertEquals(PersonalInfo.class.getName(), tapDrawerRow(main, 3).getComponent().getClassName());
		assertEquals(HistoryActivity.class.getName(), tapDrawerRow(main, 4).getComponent().getClassName());
		assertEquals(FavoritesActivity.class.getName(), tapDrawerRow(main, 5).getComponent().getClassName());
		// Tapping the main-menu row on the main screen starts nothing and shows a toast instead.
		assertNull(tapDrawerRow(main, 7));
		assertEquals("Meniul principal este deja deschis", ShadowToast.getTextOfLatestToast());
		Intent about = tapDrawerRow(main, 8);
		assertEquals(ProductsActivity.class.getName(), about.getComponent().getClassName());
		// The row index is passed to the products screen as SELECTED_MENU_IDX.
		assertEquals(8, about.getIntExtra("SELECTED_MENU_IDX", -1));
	}

	@Test
	public void theCartButtonOfAnEmptyCartSaysSo() throws Exception {
		MainActivity main = startApp();

		actionBarView(main, R.id.btCart).performClick();

		assertEquals("Cosul este gol", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aCategoryListsItsProductsAndItsIconSwitchesCategory() throws Exception {
		ProductsActivity products = openCategory(startApp(), 1);

		Map<String, View> rows = listingRows(products);
		assertEquals("[Feluri principale, Pui Kung Pao, Vita cu broccoli]", rows.keySet().toString());
		View pui = rows.get("Pui Kung Pao");
		assertEquals("Pui cu arahide si ardei iute", text(pui, R.id.txtProductContent));
		// The price is split across two views: the integer part with its dot, and the decimals.
		assertEquals("32.", text(pui, R.id.txtProductPriceInteger));
		assertEquals("00", text(pui, R.id.txtProductPriceDecimal));

		rows.get("Feluri principale").findViewById(R.id.imgSelectCategories).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping the header icon opens a list of categories, and item 2 switches the listing to
		// another category.
		shadowOf(dialog).clickOnItem(2);

		assertEquals("[Desert, Banane caramelizate, Inghetata prajita]", listingRows(products).keySet().toString());
		assertEquals(View.VISIBLE, listingRows(products).get("Inghetata prajita").findViewById(R.id.labelPriceFrom).getVisibility());
	}

	@Test
	public void theDrawerSearchListsMatchesByCategory() throws Exception {
		MainActivity main = startApp();
		SearchBar search = drawerSearchBar(main);

		// Searching with an empty bar is refused with a toast and opens nothing.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(app().getString(R.string.msg_text_is_required), ShadowToast.getTextOfLatestToast());

		search.setText("cu");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ProductsActivity products = follow(main, ProductsActivity.class).get();

		// Matches are grouped under their category headers, in category order.
		assertEquals("[Supe, Supa acra-picanta, Supa wonton, Feluri principale, Pui Kung Pao, Vita cu broccoli, Desert, Banane caramelizate]",
				listingRows(products).keySet().toString());
		// The bar is cleared after a search.
		assertEquals("", search.getText().toString());
	}

	@Test
	public void aCategoryTappedAfterASearchListsThatCategory() throws Exception {
		MainActivity main = startApp();
		search(main, "banane");
		follow(main, ProductsActivity.class).get().onBackPressed();

		// The filter from the earlier search does not carry over: tapping a category afterwards
		// lists that category in full.
		assertEquals("[Supe, Supa acra-picanta, Supa wonton]", listingRows(openCategory(main, 0)).keySet().toString());
	}

	@Test
	public void backFromASecondSearchShowsTheFirstSearchThenTheCategory() throws Exception {
		ProductsActivity products = openCategory(startApp(), 0);
		listingRows(products).get("Supa acra-picanta").findViewById(R.id.addToCartFromRow).performClick();
		// The wait holds until a cart exists after the add-to-cart tap.
		waitUntil(() -> CommonUtilities.CART != null);

		search(products, "crocant");
		search(products, "vita");
		assertEquals("[Feluri principale, Vita cu broccoli]", listingRows(products).keySet().toString());
		// Each back press returns to the previous search, and the last one returns to the category
		// the screen opened with.
		products.onBackPressed();
		assertEquals("[Desert, Inghetata prajita]", listingRows(products).keySet().toString());
		products.onBackPressed();
		assertEquals("[Supe, Supa acra-picanta, Supa wonton]", listingRows(products).keySet().toString());
	}
}
