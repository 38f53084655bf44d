/*
 * Builds the rows of the navigation drawer menu from a fixed icon array and the menu_items string
 * array, which are read at the same position. Each row layout holds three sections, and getView
 * shows exactly one of them: a search bar at position 0, a section title where the icon is the sp
 * placeholder, or an icon with text otherwise. Searches from the bar, by keyboard action or by
 * button, go to the hosting BaseActivity's makeSearch.
 */
package ro.ixnenia.wuxing.adapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.views.OxygenTextBoldView;
import ro.ixnenia.wuxing.views.SearchBar;

public class MenuAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Used to hide the soft keyboard before a search is dispatched.
	 */
	public InputMethodManager mgr;
	/**
	 * Entries equal to R.drawable.sp mark non-item rows: position 0 becomes the search row, while
	 * positions 1 and 6 become section titles. The array length sets the row count, so menu_items
	 * must have at least as many entries.
	 */
	private Integer[] mIconArray = {R.drawable.sp, R.drawable.sp, R.drawable.ico_menu_addresses , R.drawable.ico_menu_personal, R.drawable.ico_menu_history, R.drawable.ico_menu_favorites, R.drawable.sp, R.drawable.ico_menu_new, R.drawable.ico_menu_about};
	
	public static class ViewHolder {
        public RelativeLayout rlSearch;
        public ImageButton btnLeftSearch;
        public LinearLayout llMenuSectionTitle;
        public RelativeLayout rlMenuItemX;
        public OxygenTextBoldView tvMenuSectionTitle;
        public ImageView ivMenuIcon;
        public TextView tvMenuText;

        public SearchBar barLeftSearch;
	}

	public MenuAdapter(Context ctx) {
		mContext = ctx;
		mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	//---returns the number of menu entries---
	public int getCount() {
		return mIconArray.length;
	}

	//---returns the menu text of an item---
	public Object getItem(int position) {
		return  mContext.getResources().getStringArray(R.array.menu_items)[position];
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
        ViewHolder vh = null;
        if(vi == null) {
            LayoutInflater vf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the root's XML layout parameters; the list view
            // supplies its own.
            vi = vf.inflate(R.layout.drawer_list_item, null);
            vh = new ViewHolder();
            
            vh.rlSearch = (RelativeLayout)vi.findViewById(R.id.rlSearch);
            vh.btnLeftSearch = (ImageButton)vi.findViewById(R.id.btnLeftSearch);
            vh.llMenuSectionTitle = (LinearLayout)vi.findViewById(R.id.llMenuSectionTitle);
            vh.tvMenuSectionTitle = (OxygenTextBoldView)vi.findViewById(R.id.tvMenuSectionTitle);
            vh.ivMenuIcon = (ImageView)vi.findViewById(R.id.ivMenuIcon);
            vh.tvMenuText = (TextView)vi.findViewById(R.id.tvMenuText);
            vh.rlMenuItemX = (RelativeLayout)vi.findViewById(R.id.rlMenuItemX);
            vh.barLeftSearch = (SearchBar)vi.findViewById(R.id.barLeftSearch);
            // Listeners are attached only when a row is first inflated; recycled rows keep them,
            // which works because they hold no per-position state.
            vh.barLeftSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the keyboard's search action is handled; returning true consumes it
					// after a search, while false leaves other actions and empty input to default
					// handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						String search_string;
						SearchBar l_Sb = (SearchBar) v;
						// Searching needs the context to be a BaseActivity; any other context
						// makes the action do nothing.
						if (l_Sb != null && mContext instanceof BaseActivity) {
							search_string = ((SearchBar)l_Sb).getText().toString();
							if (search_string != null && search_string.length() > 0) {
								mgr.hideSoftInputFromWindow(l_Sb.getWindowToken(), 0);
								((BaseActivity)mContext).makeSearch(v, search_string);
								((SearchBar)l_Sb).setText("");
								return true;
							}
							else Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_text_is_required), Toast.LENGTH_SHORT).show();
						}

					}
					return false;
				}
			});
            // The button finds its bar through its tag, so the click handler works on whichever
            // row it belongs to.
            vh.btnLeftSearch.setTag(vh.barLeftSearch);
            vh.btnLeftSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String search_string;
					// Here the view passed to makeSearch is the button, not the bar as in the
					// keyboard path.
					SearchBar l_Sb = (SearchBar) v.getTag();
					if (l_Sb !=null && mContext instanceof BaseActivity) {
						search_string = ((SearchBar)l_Sb).getText().toString();
						if (search_string != null && search_string.length() > 0) {
							mgr.hideSoftInputFromWindow(l_Sb.getWindowToken(), 0);
							((BaseActivity)mContext).makeSearch(v, search_string);
							((SearchBar)l_Sb).setText("");
						}
						else Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_text_is_required), Toast.LENGTH_SHORT).show();
					}
				}
			});
            vi.setTag(vh);	
        }
        else {
        	vh= (ViewHolder) vi.getTag();
        }
        
        // Each branch sets all three sections, since a recycled row may have been showing a
        // different kind of row before.
        if (position ==0) {
        	vh.rlSearch.setVisibility(View.VISIBLE);
        	vh.rlMenuItemX.setVisibility(View.GONE);
        	vh.llMenuSectionTitle.setVisibility(View.GONE);
        } else if (mIconArray[position] == R.drawable.sp) {
        	vh.llMenuSectionTitle.setVisibility(View.VISIBLE);
        	vh.rlSearch.setVisibility(View.GONE);
        	vh.rlMenuItemX.setVisibility(View.GONE);
        	vh.tvMenuSectionTitle.setText(mContext.getResources().getStringArray(R.array.menu_items)[position]);
        } else {
        	vh.rlSearch.setVisibility(View.GONE);
        	vh.llMenuSectionTitle.setVisibility(View.GONE);
        	vh.rlMenuItemX.setVisibility(View.VISIBLE);
        	vh.ivMenuIcon.setImageDrawable(mContext.getResources().getDrawable(mIconArray[position]));
        	vh.tvMenuText.setText(mContext.getResources().getStringArray(R.array.menu_items)[position]);
        }
		
		
		
		return vi;
	}
}
