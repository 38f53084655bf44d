/*
 * Shows the restaurant categories as a grid built from the menu list held in CommonUtilities, and
 * fills that list from the local category table when it is empty. Tapping a cell shows a progress
 * dialog and opens ProductsActivity for that category; onPause dismisses the dialog. Back asks for
 * confirmation and finishes with result code 99.
 */
package ro.ixnenia.wuxing.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.adapters.CarouselViewAdapter;
import ro.ixnenia.wuxing.adapters.CategoriesListAdapter;
import ro.ixnenia.wuxing.adapters.CategoriesPagerAdapter;
import ro.ixnenia.wuxing.models.CarouselDataItem;
import ro.ixnenia.wuxing.models.CategoryModel;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.BorderImageManager;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.Singleton;

public class MainActivity extends BaseActivity {

	GridView												gridView;
	ListView 		 										listView;

	Singleton 	 											m_Inst = Singleton.getInstance(); 

	CarouselViewAdapter						 				m_carouselAdapter	= 		null;
	CategoriesPagerAdapter 									mCategoriesPagerAdapter = 		null;
	
	CategoriesListAdapter						 	 		categoriesAdapter	= 		null;
	CategoriesGridAdapter						 	 		categoriesGridAdapter= 		null;
	
	private LinearLayout									llViewpagerIndicatorContainer, llMainCategs;

	ViewPager												mViewPager;
	
	protected BorderImageManager 		 					imageManager;
		
	@Override
	public String getGAScreenName() {
		return	"Lista categorii";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The GUI frame is set up and portrait is locked before the layout is inflated and the
		// drawer menu is attached.
		Singleton.getInstance().InitGUIFrame(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);
		initMainMenu(R.id.drawer_layout);
		
		createCategoriesGridView();
		
	}


	private void createCategoriesGridView() {

		// A null or empty menu triggers a database fill; if it is still empty afterwards, the grid
		// gets no adapter and no click listener.
		if ( CommonUtilities.getMainMenuItems()==null || CommonUtilities.getMainMenuItems().size()==0){
			fetchMenuFromDB() ;
		}
		
		if (CommonUtilities.getMainMenuItems() !=null && CommonUtilities.getMainMenuItems().size()>0){ 
			categoriesGridAdapter 	= new CategoriesGridAdapter			(this , CommonUtilities.getMainMenuItems());	//	This should be already created by now in CommonUtilities
			gridView = (GridView) findViewById(R.id.gridview_listing);
			gridView.setAdapter(categoriesGridAdapter);
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> adpView, View v, int position, long row_id) {
					
					// The filter word is cleared so the products screen shows the whole category,
					// not a previous search.
					startProgressDlg();
					CommonUtilities.setFilterWord(null);
					Intent 		cIntent 					= new Intent(MainActivity.this , ProductsActivity.class); 
					cIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
					// The category id comes from the adapter item at the tapped position; the menu
					// index and request code are fixed values.
					cIntent.putExtra ( "SELECTED_CATEGORY_ID", ((CarouselDataItem) ((CategoriesGridAdapter)gridView.getAdapter()).getItem(position)).getID());
					cIntent.putExtra ( "SELECTED_MENU_IDX" , 9);
					startActivityForResult 						(cIntent, 1009);
					
				}
			});

		}
		
	}
	
	/**
	 * Same category query as the loader: rows by ascending weight are appended to the list from
	 * getMainMenuItems. It returns false on both paths and swallows any exception, so the caller
	 * rechecks the list itself.
	 */
	protected  boolean fetchMenuFromDB() {
		QueryBuilder<CategoryModel, Integer>	categoryQb	=	CommonUtilities.getDBHelper().getCategoryDao().queryBuilder();
		categoryQb.orderBy("weight", true);
		
		try {
			List<CategoryModel>					cList	=	CommonUtilities.getDBHelper().getCategoryDao().query(categoryQb.prepare());
			List<CarouselDataItem>				menu	=	CommonUtilities.getMainMenuItems();
			
			for (CategoryModel c: cList) {
				CarouselDataItem 				item	=	new CarouselDataItem(c.localpath, System.currentTimeMillis(), c.name, c.id);
				item.setAssocCategory(c);
				menu.add(item);
			}
			
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public void onBackPressed() {
		
		AlertDialog.Builder 				dialog				= new 		AlertDialog.Builder(this);
		// The positive button is labelled "no" and only closes the dialog; the negative one,
		// labelled "yes", sets result 99 and finishes.
		dialog.setPositiveButton(R.string.txt_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		dialog.setNegativeButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(99);
				finish();
			}
		});
		
		// Not cancelable, so back or an outside tap cannot close the dialog; the user must pick a
		// button.
		dialog.setCancelable				(false);
		dialog.setTitle						(R.string.txt_attention);
		dialog.setMessage					(getResources().getString(R.string.ask_exit));
		dialog.setIcon						(android.R.drawable.ic_dialog_alert);
		AlertDialog 		d				= dialog.create();
		d.show();

	}
	
	@Override
	protected void onPause() {
		// Dismisses the dialog started on a grid tap, so it is not left up once ProductsActivity
		// covers this screen.
		super.onPause();
		stopProgressDlg();
	}
	
	@Override
	protected void onNetworkIsBack() {
		
	}
	@Override
	protected void onNetworkIsGone() {
		
	}
	
	
}
