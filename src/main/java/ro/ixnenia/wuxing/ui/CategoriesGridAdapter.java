/*
 * Binds the shared list of CarouselDataItem objects to grid cells, reusing recycled cells and
 * loading each picture from its local file.
 */
package ro.ixnenia.wuxing.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.CarouselDataItem;
import ro.ixnenia.wuxing.utils.CommonUtilities;

/**
 * The category grid of MainActivity: one cell per category with its picture and name.
 */
public class CategoriesGridAdapter extends BaseAdapter {

	private Context mContext;
	private List<CarouselDataItem> mItems;

	public CategoriesGridAdapter(Context context, List<CarouselDataItem> items) {
		mContext = context;
		mItems = items;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// Uses the category id, not the position, as the item id.
		return mItems.get(position).getID();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when the grid has no recycled cell to reuse.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_category_grid, parent, false);
		}
		// Each bind decodes the file again on the calling thread, subsampled to at least 250 by
		// 250 where the picture allows; a null path leaves the image empty.
		CarouselDataItem item = mItems.get(position);
		((ImageView) convertView.findViewById(R.id.ivCategoryImage)).setImageBitmap(
				CommonUtilities.decodeLocalFile(item.getImgPath(), 250, 250));
		((TextView) convertView.findViewById(R.id.tvCategoryName)).setText(item.getDocText());
		return convertView;
	}
}
