/*
 * Shows the user's past orders in a list, taking them first from the local Cart table, newest
 * finished first, and otherwise from a background task that reloads them from the local tables or
 * from the server. Three static flags in CommonUtilities decide whether onResume and
 * onNetworkIsBack rebuild the list; the task clears refreshHistoryFromDB when it takes its local
 * path and clears the other two when it finishes. Each load swaps the adapter's data field,
 * notifies it, and makes either the list or the empty-state panel visible while hiding the other.
 * Both background tasks share one progress dialog, and tapping an order rebuilds it on the server
 * and opens CartActivity with it.
 */
package ro.ixnenia.wuxing.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.adapters.OrdersAdapter;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.models.RestaurantModel;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ServerUtilities;

/**
 * Activitate pentru afisarea istoricului comenzilor.
 * @see #onCreate(Bundle) 
 * @see #onStart()
 * @see #onResume()
 * @see #onStop()
 * @see #onDestroy()
 * @see #onNetworkIsBack()
 * @see #onNetworkIsGone()
 */
public class HistoryActivity extends BaseActivity {
	public static final int START_CODE=5000;
	ListView mListView;
	OrdersAdapter mOrdersAdapter;
	private LinearLayout contentInfoNoEntry;
	/**
	 * Result of the last local query; the screen shows the adapter's data field, which is set from
	 * this list only when it is non-empty.
	 */
	List<Cart> mOrders;
	protected ProgressDialog pProgDlg;
	/**
	 * Running history task; it is set back to null when the task finishes or is cancelled in
	 * onDestroy.
	 */
	protected AsyncTask<Void,Void,ArrayList<Cart>> cAsyncHTTP;
	protected AsyncTask<RestaurantModel, Void, Cart> cRebuildTask;
	/**
	 * Spinner layout, inflated once and reused as the content of the shared progress dialog.
	 */
	private View loaderView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_list);
		initMainMenu(R.id.drawer_layout_ohist);
		// Must run before onResume, which reads both views that setupView looks up.
		setupView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no flag set, the old list is kept; only a missing or empty adapter switches to the
		// empty panel, as on a first resume where all flags are false and no adapter exists yet.
		if(!CommonUtilities.refreshHistory && !CommonUtilities.firstTimeRefreshHistory && !CommonUtilities.refreshHistoryFromDB){//restore old session	
			if(mOrdersAdapter==null || mOrdersAdapter.isEmpty()){
				contentInfoNoEntry.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
		}else{//build new session
			mOrders = new ArrayList<Cart>();
			if(mOrdersAdapter==null){
				mOrdersAdapter = new OrdersAdapter(this, R.layout.row_favorite_order, mOrders);
			}
			// The adapter is attached before the query, so a later swap of its data field redraws
			// this list.
			mListView.setAdapter(mOrdersAdapter);
			// From here the adapter still holds the earlier empty list until its data field is
			// reassigned below.
			mOrders = new ArrayList<Cart>();
				try {
					QueryBuilder<Cart, Integer> qb = CommonUtilities.getDBHelper().getCartDao().queryBuilder();
					// Descending order by finish date, so the most recently finished order is the
					// first row.
					qb.orderBy("datefinished", false);
					mOrders = CommonUtilities.getDBHelper().getCartDao().query(qb.prepare());
				} catch (SQLException e) {
					mOrders = new ArrayList<Cart>();
					e.printStackTrace();
				}catch(Exception e){
					// Any other failure also leaves an empty list, so the finally block goes to
					// the server branch.
					mOrders = new ArrayList<Cart>();
				} finally{
					// This runs after a success or after either catch, so an empty or failed local
					// query, or a new order (refreshHistory), starts the server task.
					if(!CommonUtilities.refreshHistory && mOrders!=null && mOrders.size()>0){
						mOrdersAdapter.data = mOrders;
						mOrdersAdapter.notifyDataSetChanged();
						contentInfoNoEntry.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}else{
						contentInfoNoEntry.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						//try to reload from the server
						cAsyncHTTP = new SyncHistoryTask();
						// The three null parameters are ignored by doInBackground.
						cAsyncHTTP.execute(new Void[]{null, null, null});
					}
				}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Only pending or running tasks are cancelled. A cancelled task never reaches
		// onPostExecute, so its dialog is dismissed here.
		if(cAsyncHTTP!=null && (cAsyncHTTP.getStatus().equals(AsyncTask.Status.PENDING)
				|| cAsyncHTTP.getStatus().equals(AsyncTask.Status.RUNNING))){
			cAsyncHTTP.cancel(true);
			cAsyncHTTP=null;
		}
		// Cancelled whatever its state; cancelling a finished task has no effect.
		if(cRebuildTask!=null)
			cRebuildTask.cancel(true);
		// Dismissed before super.onDestroy so the dialog window does not outlive the activity.
		if(pProgDlg!=null)
			pProgDlg.dismiss();
		super.onDestroy();
	}
	
	private void setupView(){
		contentInfoNoEntry=(LinearLayout)findViewById(R.id.contentInfoNoEntry);
		mListView=(ListView)findViewById(android.R.id.list);
		
		setCustomTitle(R.string.txt_history);
	}

	@Override
	protected void onNetworkIsBack() {
		// Same rebuild as in onResume, except refreshHistory does not force a server reload here:
		// any non-empty local result is shown and no task starts.
		if(CommonUtilities.refreshHistory || CommonUtilities.firstTimeRefreshHistory||CommonUtilities.refreshHistoryFromDB){//rebuild session
			mOrders = new ArrayList<Cart>();
			if(mOrdersAdapter==null){
				mOrdersAdapter = new OrdersAdapter(this, R.layout.row_favorite_order, mOrders);
			}
			mListView.setAdapter(mOrdersAdapter);
			mOrders = new ArrayList<Cart>();
				try {
					QueryBuilder<Cart, Integer> qb = CommonUtilities.getDBHelper().getCartDao().queryBuilder();
					qb.orderBy("datefinished", false);
					mOrders = CommonUtilities.getDBHelper().getCartDao().query(qb.prepare());
				} catch (SQLException e) {
					mOrders = new ArrayList<Cart>();
					e.printStackTrace();
				}catch(Exception e){
					mOrders = new ArrayList<Cart>();
				} finally{
					if(mOrders!=null && mOrders.size()>0){
						mOrdersAdapter.data = mOrders;
						mOrdersAdapter.notifyDataSetChanged();
						contentInfoNoEntry.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}else{
						contentInfoNoEntry.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						//try to reload from the server
						cAsyncHTTP = new SyncHistoryTask();
						cAsyncHTTP.execute(new Void[]{null, null, null});
					}
				}
		}
	}

	@Override
	protected void onNetworkIsGone() {
		
	}
	
	/**
     * Background task to load the history order
     * */
    private class SyncHistoryTask extends AsyncTask<Void, Void, ArrayList<Cart>> {
    	
        @Override
		protected ArrayList<Cart> doInBackground(Void... params) {
        	ArrayList<Cart> orders;
        	// The flag is cleared first, so the next run goes to the server unless something sets
        	// it again.
        	if(CommonUtilities.refreshHistoryFromDB){
        		CommonUtilities.refreshHistoryFromDB = false;
        		//refresh history from dao
        		orders = (ArrayList<Cart>) CommonUtilities.getDBHelper().getCartDao().queryForAll();
        		// Fills each cart's restaurant, currency and items from their own tables, using
        		// the ids held in the cart row.
        		for(int i=0;i<orders.size();i++){
        			Cart order = orders.get(i);
        			order.restaurant = CommonUtilities.getDBHelper().getRestaurantDao().queryForId(order.restaurant.id);
        			order.currency = CommonUtilities.getDBHelper().getCurrencyDao().queryForId(order.currency.id);
        			// Items are matched on the cart_id column against the cart's own cart_id.
        			order.items = (ArrayList)CommonUtilities.getDBHelper().getCartItemDao().queryForEq("cart_id", order.cart_id);
        		}
        	}else{
        		// Without network the result is an empty list, which onPostExecute shows as the
        		// empty panel.
        		if(CommonUtilities.isNetworkAvailable()){
        			orders = ServerUtilities.getOrders(getApplicationContext(), CommonUtilities.USER_REMOTE_ID);
                   }else{
                	orders=new ArrayList<Cart>();
        		}
        	}
        	return orders;
        	
		}
        
        @Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog and spinner are built on the first run only; later runs just show the
			// same dialog again.
			if(pProgDlg==null){
				pProgDlg = new ProgressDialog(HistoryActivity.this);
				if(loaderView==null){
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					loaderView = inflater.inflate(R.layout.spinner, null);
				}
				Animation myRotation = AnimationUtils.loadAnimation(HistoryActivity.this,R.anim.rotate);
				loaderView.startAnimation(myRotation);
				pProgDlg.setIndeterminate(true);
				pProgDlg.setCancelable(false);
				pProgDlg.setCanceledOnTouchOutside(false);
				pProgDlg.show();
				// The spinner replaces the content after show(), since the dialog builds its own
				// layout when first shown.
				pProgDlg.setContentView(loaderView);
				pProgDlg.getWindow().setGravity(Gravity.CENTER);
			}else{
				pProgDlg.show();
			}
		}
 
        @Override
		protected void onPostExecute(ArrayList<Cart> result) {
        	if(pProgDlg!=null)
				pProgDlg.dismiss();
            
        	/** Close info frame*/
        	if(result!=null && result.size()>0){
        		mOrdersAdapter.data = result;
				mOrdersAdapter.notifyDataSetChanged();
				contentInfoNoEntry.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
        	}else{
        		contentInfoNoEntry.setVisibility(View.VISIBLE);
        		mListView.setVisibility(View.GONE);
        	}
        	// With both flags cleared, the next onResume keeps this list instead of reloading it.
        	CommonUtilities.refreshHistory=false;
        	CommonUtilities.firstTimeRefreshHistory=false;
        	
        	cAsyncHTTP=null;
		}

    }
    
    /**
     * Rebuild one of the orders from history
     * @param v 
     */
    public void rebuildOrderFromActivity(View v){
    	// The row view's tag carries the Cart it shows, set by the adapter.
    	final Cart order=(Cart)v.getTag();
    	
    	// Kept in its own field, so that onDestroy cancels it.
    	cRebuildTask = new AsyncTask<RestaurantModel, Void, Cart>(){
            @Override
			protected void onPreExecute() {
    			if(pProgDlg==null){
    				pProgDlg = new ProgressDialog(HistoryActivity.this);
    				if(loaderView==null){
    					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    					loaderView = inflater.inflate(R.layout.spinner, null);
    				}
    				Animation myRotation = AnimationUtils.loadAnimation(HistoryActivity.this,R.anim.rotate);
    				loaderView.startAnimation(myRotation);
    				pProgDlg.setIndeterminate(true);
    				pProgDlg.setCancelable(false);
    				pProgDlg.setCanceledOnTouchOutside(false);
    				pProgDlg.show();
    				pProgDlg.setContentView(loaderView);
    				pProgDlg.getWindow().setGravity(Gravity.CENTER);
    			}else{
    				pProgDlg.show();
    			}
    		}
     
            @Override
			protected Cart doInBackground(RestaurantModel... params) {
            	// The server rebuilds the order from its id and returns it as a new cart.
            	return ServerUtilities.rebuidOrder(getApplicationContext(), order.id);
			}
            
            @Override
    		protected void onPostExecute(Cart result) {
				if(pProgDlg!=null)
					pProgDlg.dismiss();
            	
				// A rebuild counts only with a positive cart id and a restaurant with a positive
				// id; anything else shows the toast.
				if(result!=null && result.cart_id>0 && result.restaurant!=null && result.restaurant.id>0){
					// The rebuilt cart becomes the global current cart before CartActivity opens,
					// which gets the restaurant id and the rebuild flag.
					CommonUtilities.CART = result;
	            	CommonUtilities.CART_ID = CommonUtilities.CART.cart_id;
	            	
	        		Intent cartIntent = new Intent(CommonUtilities.appContext, CartActivity.class);
	                cartIntent.putExtra("RESTAURANT_ID", result.restaurant.id);
	                cartIntent.putExtra("REBUILD_ORDER", true);
	                startActivity(cartIntent);
				}else{
					Toast.makeText(getApplicationContext(), 
								String.format(getResources().getString(R.string.alert_cant_reinit_order)), 
								Toast.LENGTH_LONG).show();
				}
            	
    		}
        };
        cRebuildTask.execute(new RestaurantModel[]{order.restaurant});
        
    }
    
    public void toggleFavorite(View v){
    	// The parent layout's tag holds the row position, used as an index into the adapter's
    	// data.
    	Integer positionInList=(Integer)((LinearLayout) v.getParent()).getTag();
    	Cart cart = mOrdersAdapter.data.get(positionInList);
    	// Flipped in memory first, so if the database update fails the row still shows the new
    	// state until the list reloads.
    	cart.is_favorite = !cart.is_favorite;
    	try {
			CommonUtilities.getDBHelper().getCartDao().update(cart);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	mOrdersAdapter.notifyDataSetChanged();
    }
	
	/** Google Analytics Name!
	 * Name to be used for Google Analytics tracker
	 * @return google name analytics
	 */
    @Override
    public String getGAScreenName() {
    	// Fixed screen name reported to the analytics tracker.
    	return "Istoric comenzi";
    }
}
