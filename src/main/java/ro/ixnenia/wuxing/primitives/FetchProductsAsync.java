/*
 * Builds the current restaurant's menu as carousel items, one per product category, from products
 * cached in the local database, and falls back to the server when none result. onPreExecute shows
 * a progress dialog. doInBackground queries active products for the restaurant's menu version,
 * joined to their categories ordered by weight, and publishes percent progress, which reaches only
 * a LoaderActivity host. When the query finds no products, that restaurant's cached products are
 * deleted. onPostExecute dismisses the dialog, records the fetch time and reflectively hands the
 * menu items to the activity.
 */
package ro.ixnenia.wuxing.primitives;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.CarouselDataItem;
import ro.ixnenia.wuxing.models.CategoryModel;
import ro.ixnenia.wuxing.models.ProductModel;
import ro.ixnenia.wuxing.ui.LoaderActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ServerUtilities;

public class FetchProductsAsync extends AsyncTask<Void, Integer, List<ProductModel>> {

	private ProgressDialog m_ProgDlg;
	private View m_DialogLayout;
	/**
	 * Starts as the list passed in and may be replaced by a new list or by the server's result;
	 * the final value goes to the callback.
	 */
	private List<CarouselDataItem> m_MenuItems;
	private Context m_Context;
	private Activity m_Activity;
	/**
	 * Invoked on m_Activity with the menu item list, so it must be an instance method of that
	 * activity's class taking one list argument.
	 */
	private Method m_Callback;
	
	public List<CarouselDataItem> getMenuItems() {
		return m_MenuItems;
	}

	public FetchProductsAsync(Context context, View dialogLayout, List<CarouselDataItem> menuItems, Activity activity, Method callback, ProgressDialog dialog) {
		m_Context = context;
		m_DialogLayout = dialogLayout;
		m_MenuItems = menuItems;
		m_Activity = activity;
		m_Callback = callback;
		m_ProgDlg = dialog;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Only a LoaderActivity host sees progress; any other host gets no progress, and only the
		// first value is read.
		if(m_Activity != null){
			if(m_Activity instanceof LoaderActivity){
				((LoaderActivity) m_Activity).updateProgress(values[0]);
			}
		}
	}

	@Override
	protected List<ProductModel> doInBackground(Void... params) {

		QueryBuilder<ProductModel,Integer> qb = CommonUtilities.getDBHelper().getProductDao().queryBuilder();		
		ArrayList<ProductModel> result = new ArrayList<ProductModel>();
		List<ProductModel> pList;
		int max_pos;
		int processed;
		Integer[] arg = {0};
		// Sends 0 first so the loader starts from an empty bar before any product is counted.
		publishProgress(arg);
		try{
			QueryBuilder<CategoryModel, Integer> categoryQb = CommonUtilities.getDBHelper().getCategoryDao().queryBuilder();
			categoryQb.orderBy("weight", true);	
			qb.where().eq("rest_id", CommonUtilities.getGlobalRestaurant().id).and().eq("status", true).and().
			eq("menu_version", CommonUtilities.getGlobalRestaurant().menu_version);
			qb.join(categoryQb);
			pList = CommonUtilities.getDBHelper().getProductDao().query(qb.prepare());
			if(pList != null && pList.size() > 0){
				max_pos = pList.size();
				processed = 0;
				for(ProductModel p : pList){
					if(m_MenuItems != null){
						boolean found = false;
						for(CarouselDataItem item : m_MenuItems){
							// A linear scan by category id, so each category gets one carousel
							// item however many products share it.
							if(item.getID() == p.category.id){
								found = true;
								break;
							}
						}
						if(!found){
							CarouselDataItem iItem = new CarouselDataItem(p.category.localpath, 0L, p.category.name, p.category.id);
							iItem.setAssocCategory(p.category);
							m_MenuItems.add(iItem);
						}
					}else{
						// Only reached when no list was passed in; after this the list is
						// non-null, so later products take the scan branch above.
						m_MenuItems = new ArrayList<CarouselDataItem>();
						CarouselDataItem iItem = new CarouselDataItem(p.category.localpath, 0L, p.category.name, p.category.id);
						iItem.setAssocCategory(p.category);
						m_MenuItems.add(iItem);
					}
					processed++;
					// The integer division runs before Math.ceil, so the value is already
					// truncated, e.g. 1 of 3 products gives 33, and the last product gives exactly
					// 100.
					int progress = (int) Math.ceil(processed*100/max_pos);
					publishProgress(new Integer[]{progress});
				}
			}else{
				//No local products, delete this restaurant's cached products to ensure cache coherence
				
				DeleteBuilder<ProductModel, Integer> deleteProducts = CommonUtilities.getDBHelper().getProductDao().deleteBuilder();
				try{
					deleteProducts.where().eq("rest_id", CommonUtilities.getGlobalRestaurant().id);		
					deleteProducts.delete();
				}catch(SQLException e1){
					e1.printStackTrace();
				}
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
		
		
		// The server is asked only when a restaurant with a positive id is set and the database
		// gave no menu items.
		if(CommonUtilities.getGlobalRestaurant() != null && CommonUtilities.getGlobalRestaurant().id > 0 && (m_MenuItems == null || m_MenuItems.size()==0)){
			if(CommonUtilities.isNetworkAvailable()){
				// Passes this task so the server code can report progress through setProgress.
				m_MenuItems = ServerUtilities.getProducts(CommonUtilities.appContext, CommonUtilities.getGlobalRestaurant(), this);
			
			
				if(m_MenuItems == null || m_MenuItems.isEmpty()){
				}
				
			}else{
				//Inform that no items are available, no network and no local cache
				m_Activity.runOnUiThread(new Runnable(){

					@Override
					public void run(){
						Toast.makeText(m_Context, m_Context.getResources().getString(R.string.no_network_message), Toast.LENGTH_LONG).show();
					}
				});
			}
		}else{
			if(CommonUtilities.getGlobalRestaurant() != null){
				int rest_id = CommonUtilities.getGlobalRestaurant().id;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(List<ProductModel> result) {
		if(m_ProgDlg!=null){
			if(m_ProgDlg.isShowing()){
				m_ProgDlg.dismiss();
			}
		}
    	// The fetch time is recorded even when the query failed or no items were found.
    	CommonUtilities.setLastFetchTime(System.currentTimeMillis());
		//Inform caller of completion
		try {
			// Any reflective failure, including an exception thrown inside the callback, is
			// printed and swallowed, so the caller never learns of it.
			m_Callback.invoke(m_Activity, m_MenuItems);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// With no dialog supplied, both m_Activity and m_DialogLayout must be non-null, because
		// one is needed to build the dialog and the other becomes its content.
		if(m_ProgDlg == null){
			m_ProgDlg = new ProgressDialog(m_Activity);
			Animation animation = AnimationUtils.loadAnimation(m_Activity, R.anim.rotate);
			m_DialogLayout.startAnimation(animation);
			m_ProgDlg.setIndeterminate(true);
			m_ProgDlg.setCancelable(false);
			m_ProgDlg.setCanceledOnTouchOutside(false);
			m_ProgDlg.show();
			// The custom layout is set after show(), replacing the dialog's default content.
			m_ProgDlg.setContentView(m_DialogLayout);
			m_ProgDlg.getWindow().setGravity(Gravity.CENTER);
			
		}else{
			m_ProgDlg.show();
		}
		
	}
	
	/**
	 * Public so code outside the task can publish progress; it reaches onProgressUpdate on the UI
	 * thread.
	 */
	public void setProgress(int progress){
		Integer[] arg = {progress};
		publishProgress(arg);
	}

}
