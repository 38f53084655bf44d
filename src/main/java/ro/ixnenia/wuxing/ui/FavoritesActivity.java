/*
 * Lists the orders stored locally as favorites, lets the user unmark one, and rebuilds a chosen
 * order on the server before opening the cart. onResume queries the cart DAO each time the screen
 * becomes visible and refills the list, or shows an empty-state message. The row buttons call
 * toggleFavorite and rebuildOrderFromActivity through their views' tags. The rebuild runs as an
 * AsyncTask that shares the progress dialog with onDestroy, which cancels the task and dismisses
 * the dialog.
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

import java.util.ArrayList;
import java.util.List;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.adapters.OrdersAdapter;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.models.RestaurantModel;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ServerUtilities;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class FavoritesActivity extends BaseActivity {
	
	ListView mListView;
	
	private LinearLayout contentInfoNoEntry;
	private OxygenTextView headerMessage;
	
	private View loaderView;
	protected ProgressDialog pProgDlg;
	/**
	 * Kept in a field so onDestroy can cancel a rebuild still in flight.
	 */
	protected AsyncTask<RestaurantModel, Void, Cart> cAsyncHTTP;
	
	public static final int START_CODE = 6000;
	
	List<Cart> mOrders;
	OrdersAdapter mOrdersAdapter;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_with_list);
		
		initMainMenu(R.id.drawer_layout_ohist);
		
		setupView();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mOrders = new ArrayList<Cart>();
		try {
			QueryBuilder<Cart, Integer> qb = CommonUtilities.getDBHelper().getCartDao().queryBuilder();
			// false sorts by datefinished descending, so the most recently finished orders come
			// first.
			qb.orderBy("datefinished", false);
			
			// set the criteria like you would a QueryBuilder
			qb.where().eq("is_favorite", true);
			// now prepare the query from the builder
			mOrders = CommonUtilities.getDBHelper().getCartDao().query(qb.prepare());
		} catch (Exception e) {
			// Any query failure is shown as the empty state rather than an error.
			mOrders = new ArrayList<Cart>();
		}
		
		if (mOrders != null && mOrders.size() > 0){
			contentInfoNoEntry.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}else{
			headerMessage = (OxygenTextView)findViewById(R.id.headerMessage);
			headerMessage.setText(R.string.msg_no_favs);
			contentInfoNoEntry.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		
		// The adapter is reused across resumes so the list keeps the same adapter object and only
		// its rows are replaced.
		if (mOrdersAdapter != null){
			mOrdersAdapter.clear();
			for (Cart order : mOrders){
				mOrdersAdapter.add(order);
			}
			mOrdersAdapter.notifyDataSetChanged();
		}else{
			mOrdersAdapter = new OrdersAdapter(this, R.layout.row_favorite_order, mOrders);
		}
		
		mListView.setAdapter(mOrdersAdapter);
		
		
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A rebuild still running ends with the screen, and so does its dialog.
		if (cAsyncHTTP != null)
			cAsyncHTTP.cancel(true);
		if (pProgDlg != null)
			pProgDlg.dismiss();
		super.onDestroy();
	}
	
	private void setupView(){
		contentInfoNoEntry = (LinearLayout)findViewById(R.id.contentInfoNoEntry);
		
		mListView = (ListView)findViewById(android.R.id.list);
		
		setCustomTitle(R.string.txt_fav_orders);
	}
	
	@Override
	protected void onNetworkIsBack() {
		
	}

	@Override
	protected void onNetworkIsGone() {
	}
	
	public void toggleFavorite(View v){
		
		// The row's parent layout carries the row position as its tag; that index selects the cart
		// in the adapter's data.
		Integer positionInList = (Integer)((LinearLayout)v.getParent()).getTag();
		Cart cart = (Cart)mOrdersAdapter.data.get(positionInList);
		
		// Every row here is a favorite, so the flip clears the flag; the row is removed from the
		// list even if the database update fails.
		cart.is_favorite = !cart.is_favorite;
		try{
			CommonUtilities.getDBHelper().getCartDao().update(cart);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		mOrdersAdapter.remove(cart);
		mOrdersAdapter.notifyDataSetChanged();
		
		// Removing the last favorite switches to the same empty-state view onResume uses.
		if (mOrdersAdapter.isEmpty()){
			if (headerMessage == null)
				headerMessage = (OxygenTextView)findViewById(R.id.headerMessage);
			headerMessage.setText(R.string.msg_no_favs);
			contentInfoNoEntry.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}

	@Override
	public String getGAScreenName() {
		return "Comenzi favorite";
	}
	public void rebuildOrderFromActivity(View v) {
		
		// The pressed view carries the Cart for its row as its tag.
		final Cart order = (Cart)v.getTag();
		
		cAsyncHTTP = new AsyncTask<RestaurantModel, Void, Cart>() {

			@Override
			protected void onPreExecute() {
				// Built once with the spinner layout and reused for later rebuilds.
				if (pProgDlg == null){
					pProgDlg = new ProgressDialog(FavoritesActivity.this);
					if (loaderView == null) {
		    			LayoutInflater inflater = (LayoutInflater)
		                  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    			loaderView = inflater.inflate(R.layout.spinner, null);
		    		}
		    		Animation animation= AnimationUtils.loadAnimation(FavoritesActivity.this, R.anim.rotate);
		    		loaderView.startAnimation(animation);
		    		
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
			protected Cart doInBackground(RestaurantModel... arg0) {
				
				// Runs off the main thread; the server rebuilds the order from its id and returns
				// a new cart or null.
				return ServerUtilities.rebuidOrder(getApplicationContext(), order.id);
				
			}

			@Override
			protected void onPostExecute(Cart result) {

				if (pProgDlg != null)
                	pProgDlg.dismiss();

				// A rebuild counts as successful only with a positive cart id and a restaurant
				// with a positive id; anything else shows a toast.
				if (result != null && result.cart_id > 0 && result.restaurant!= null && result.restaurant.id > 0){

					// Replaces the shared cart and its id before opening CartActivity, which is
					// told through the extras which restaurant it belongs to and that the order
					// was rebuilt.
					CommonUtilities.CART = result;
					CommonUtilities.CART_ID = CommonUtilities.CART.cart_id;

					Intent intent = new Intent(CommonUtilities.appContext,
							CartActivity.class);
					intent.putExtra("RESTAURANT_ID", result.restaurant.id);
					intent.putExtra("REBUILD_ORDER", true);
					startActivity(intent);
				}else{
					Toast.makeText(getApplicationContext(),
							String.format(getResources().getString(R.string.alert_cant_reinit_order)),
                            Toast.LENGTH_LONG).show();
				}
			}
		};
		cAsyncHTTP.execute(order.restaurant);
	}
	
}
