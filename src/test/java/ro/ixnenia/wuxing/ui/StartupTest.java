package ro.ixnenia.wuxing.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import ro.ixnenia.wuxing.AppTestCase;
import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.utils.CommonUtilities;

public class StartupTest extends AppTestCase {

	@Test
	public void startupShowsTheServersCategoriesAndStoresTheMenu() throws Exception {
		MainActivity main = startApp();

		GridView grid = (GridView) main.findViewById(R.id.gridview_listing);
		assertEquals(3, grid.getAdapter().getCount());
		shadowOf(grid).populateItems();
		assertEquals("Supe", ((TextView) grid.getChildAt(0).findViewById(R.id.tvCategoryName)).getText().toString());
		assertEquals("Desert", ((TextView) grid.getChildAt(2).findViewById(R.id.tvCategoryName)).getText().toString());
		assertEquals(43, CommonUtilities.getDBHelper().getRestaurantDao().queryForAll().get(0).id);
		assertEquals(6, CommonUtilities.getDBHelper().getProductDao().queryForAll().size());
	}
}
