/*
 * Startup screen that, when a network is found, shows a modal spinner, loads saved preferences and
 * the logged-in user, starts location detection, registers the device with GCM and, after a short
 * delay, works out the coordinates and loads the restaurant. If the last fetch is more than five
 * minutes old, GetRestaurantInfoAsync asks the server and fetchData then runs FetchProductsAsync,
 * which reports through updateProgress and the reflected lCallback. Otherwise the restaurant and
 * category menu are rebuilt from the local database and lCallback is called directly. lCallback
 * groups products into sections, stores results in CommonUtilities static state and hands over to
 * PreMainActivity.
 */
package ro.ixnenia.wuxing.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.models.CarouselDataItem;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.CategoryModel;
import ro.ixnenia.wuxing.models.ProductModel;
import ro.ixnenia.wuxing.models.RestaurantModel;
import ro.ixnenia.wuxing.models.SectionItem;
import ro.ixnenia.wuxing.models.UsersModel;
import ro.ixnenia.wuxing.primitives.FetchProductsAsync;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.RadarManager;
import ro.ixnenia.wuxing.utils.ServerUtilities;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class LoaderActivity extends ActionBarActivity {
	
	/**
	 * Assigned only on the network path of fetchRestaurantInfo, once per call.
	 */
	private GetRestaurantInfoAsync			m_GetRestaurant		=		null;
	private ProgressDialog					m_ProgDlg;
	private	View							m_LoaderView;
	private OxygenTextView					m_Info;
	/**
	 * Kept so onPause can cancel the server-registration task; its onPostExecute sets it back to
	 * null.
	 */
	private AsyncTask<Void, Void, Void>		m_RegisterTask;
	private ProgressBar						pbLoader;
	
	/**
	 * Static, so it lives beyond this activity instance; checkForBundleMsgs clears it once the
	 * message has been shown, so each message appears once.
	 */
	private static String 					gcm_message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		
		// Without a network the warning is shown but the layout is still set; the load chain below
		// is skipped, so the OK button only closes the activity.
		if (!networkIsAvailable()) {
			// show a warning here
			AlertDialog.Builder	alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.txt_attention)
				.setMessage(getResources().getString(R.string.err_no_network_startup))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			AlertDialog 		dialog	=	alertDialog.create();
			dialog.show();
		}
		
		setContentView(R.layout.activity_loader);
		
		// Set before loadPrefs and startGCM, which read appContext.
		CommonUtilities.appContext = getApplicationContext();
		
		checkForBundleMsgs();
		// Inflated with no parent because it becomes the progress dialog's content; it must exist
		// before startProgress and is also handed to FetchProductsAsync.
		m_LoaderView		=	((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner, null);
		m_Info				=	(OxygenTextView) findViewById(R.id.tvLoaderStatus);
		m_Info.setVisibility(View.VISIBLE);
		pbLoader			=	(ProgressBar) findViewById(R.id.pbLoader);
		
		Log.d("Loader", getResources().getString(R.string.txt_intro));
		
		// Order matters: the spinner view exists by now, prefs and the logged user come before
		// location, and initRadar runs before loadData so the 300 ms delay there gives a fix a
		// chance to arrive.
		if (networkIsAvailable()) {
			startProgress();
			loadPrefs();
			initRadar();
			startGCM();
			loadData();
		}
	}
	
	/**
	 * Treats CONNECTING as available as well as CONNECTED; no active network or any exception
	 * gives false.
	 */
	public boolean networkIsAvailable() {
		boolean			connected		=	false;
		
		try {
			ConnectivityManager 	cm;
			NetworkInfo 			info;
			
			cm				=	(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			info			=	cm.getActiveNetworkInfo();
			if (info != null) {
				NetworkInfo.State			network;
				
				network			=	info.getState();
				if (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING) {
					connected	=	true;
				} 
				else {
					connected	=	false;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return connected;
	}
	
	@Override
	protected void onPause() {
		// Only a running registration task is cancelled, with interruption; the dialog is always
		// dismissed so it does not outlive the paused screen.
		if (m_RegisterTask != null) {
			if (m_RegisterTask.getStatus() == AsyncTask.Status.RUNNING)
				m_RegisterTask.cancel(true);
		}
		stopProgress();
		super.onPause();
	}

	/**
	 * The first call builds the dialog and replaces its content with the rotating spinner after
	 * show(); later calls just show it again. It can't be dismissed by back or an outside touch,
	 * so it stays until stopProgress.
	 */
	protected void startProgress() {
		if (m_ProgDlg == null) {
			m_ProgDlg			=		new ProgressDialog(this);
			// setting rotation around center of image
			Animation			rotate	=	AnimationUtils.loadAnimation(this, R.anim.rotate);
			
			m_LoaderView.startAnimation(rotate);
			
			m_ProgDlg.setIndeterminate(true);
			m_ProgDlg.setCancelable(false);
			m_ProgDlg.setCanceledOnTouchOutside(false);
			m_ProgDlg.show();
			m_ProgDlg.setContentView(m_LoaderView);
			m_ProgDlg.getWindow().setGravity(Gravity.CENTER);
		}
		else {
			m_ProgDlg.show();
		}
	}
	
	protected void stopProgress() {
		if (m_ProgDlg != null)
			m_ProgDlg.dismiss();
	}
	
	/**
	 * A positive stored remote id is checked against a user row with status "1" and that id; if
	 * none matches, queryForFirst leaves LOGGED_USER null while the id is kept. Any exception
	 * resets the id to -1 and the user to null. Screen size is measured and saved only while
	 * either dimension is still zero.
	 */
	protected void loadPrefs() {
		m_Info.setText("Incarcam preferintele Dumneavoastra ...");
		
		CommonUtilities.loadPrefs(getApplicationContext());
		
		if (CommonUtilities.USER_REMOTE_ID > 0) {
			// check if the user is alright
			QueryBuilder<UsersModel, Integer>	qb		=		CommonUtilities.getDBHelper().getUserDao().queryBuilder();
			
			try {
				qb.where().eq("status", "1").and().eq("id", CommonUtilities.USER_REMOTE_ID);
				CommonUtilities.LOGGED_USER				=		CommonUtilities.getDBHelper().getUserDao().queryForFirst(qb.prepare());
			}
			catch (SQLException e) {
				CommonUtilities.USER_REMOTE_ID = -1;
				CommonUtilities.LOGGED_USER = null;
			} catch (Exception e) {
				CommonUtilities.USER_REMOTE_ID = -1;
				CommonUtilities.LOGGED_USER = null;
			}
			
		}
		
		if (CommonUtilities.SCREEN_WIDTH == 0 || (CommonUtilities.SCREEN_HEIGHT == 0)) {
			CommonUtilities.getScreenSize();
			CommonUtilities.savePrefs(getApplicationContext());
		}
	}

	protected void checkForBundleMsgs() {
		// A GCM_MESSAGE extra replaces any message held in the static field; without extras the
		// field keeps its value.
		Bundle extras				=	getIntent().getExtras();
		if (extras != null) {
			gcm_message				=	extras.getString("GCM_MESSAGE");
		}
		
		if (gcm_message != null) {
			// a dialog needs an activity context to be shown
			AlertDialog.Builder dialog			=		new AlertDialog.Builder(this);
			
			dialog.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			dialog.setCancelable(false);
			dialog.setMessage(gcm_message);
			AlertDialog			alertDialog		=		dialog.create();
			alertDialog.show();
			
			gcm_message = null;
		}
	}
	
	/**
	 * The anonymous RadarManager writes each detected fix into CURRENT_LOCATION, which loadData
	 * reads later. Detection is started before listeners are registered.
	 */
	protected void initRadar() {
		m_Info.setText("Detectam locatia Dvs ...");
		CommonUtilities.p_RadarManager				=		new RadarManager(this) {
			
			@Override
			public void onDetected(Location location) {
				CommonUtilities.CURRENT_LOCATION	=		location;
			}
			
			@Override
			public void onGPSError(String provider, int error) {
			}

			@Override
			public void onDetectionStart() {
				isDetecting							=		true;
			}

			@Override
			public void onDetectionStop() {
				isDetecting							=		false;
			}
		};
		CommonUtilities.p_RadarManager.startDetection();
		PackageManager pm = getPackageManager();
		/* start radar */
        try {
        	// Each provider is registered only when the device has its location feature. Zero time
        	// and distance mean updates arrive as often as the provider offers them.
        	if (CommonUtilities.p_RadarManager.locationManager != null) {
	        	if (CommonUtilities.p_RadarManager.locationListener != null) {
			        if ( (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) || (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) ) {
			        	if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
			        		CommonUtilities.p_RadarManager.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, CommonUtilities.p_RadarManager.locationListener);
			        	}
			            if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK) ) {
			            	CommonUtilities.p_RadarManager.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, CommonUtilities.p_RadarManager.locationListener);
			            }
			        }
	        	}
        	}
        }
        catch (Exception e) {}
	}
	
	protected void loadData() {
		m_Info.setText("Incarcam datele, va rugam sa asteptati ...");
		// Created on the main thread in onCreate, so the delayed runnable, and through it
		// fetchRestaurantInfo, also run on the main thread.
		Handler handler				=		new Handler();
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// A listener fix is preferred over the manager's detected location; instanceof is
				// false for null, so with neither the previous coordinates stay as they were.
				if (CommonUtilities.CURRENT_LOCATION instanceof Location) {
					CommonUtilities.CURRENT_LATITUDE	=	CommonUtilities.CURRENT_LOCATION.getLatitude();
					CommonUtilities.CURRENT_LONGITUDE	=	CommonUtilities.CURRENT_LOCATION.getLongitude();
				}
				else if (CommonUtilities.p_RadarManager.getDetectedLocation() instanceof Location) {
					Location			cLocation			=		CommonUtilities.p_RadarManager.getDetectedLocation();
					
					CommonUtilities.CURRENT_LATITUDE		=		cLocation.getLatitude();
					CommonUtilities.CURRENT_LONGITUDE		=		cLocation.getLongitude();
				}
				
				fetchRestaurantInfo();
			}
		}, 300);
	}
	
	/**
	 * Example: last fetch at T, now T+4 min, so T+5 min is not yet passed and the cache is used;
	 * at T+6 min the server is asked. The cached path makes the first stored restaurant global and
	 * then calls lCallback synchronously.
	 */
	public void fetchRestaurantInfo() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				m_Info.setText("Se incarca datele initiale despre restaurant ...");	
			}
		});
		if (System.currentTimeMillis() > CommonUtilities.getLastFetchTime() + DateUtils.MINUTE_IN_MILLIS*5) {
			// Fetch the restaurant in the Async
			m_GetRestaurant					=		new GetRestaurantInfoAsync();
			m_GetRestaurant.execute(null, null, null);
		}
		else {
			// Load the restaurant and the menu from the DBManager
			List<RestaurantModel>			rArray	=	CommonUtilities.getDBHelper().getRestaurantDao().queryForAll();
			
			// With an empty restaurant table the global restaurant keeps whatever value it had.
			if (rArray != null && rArray.size() > 0) {
				CommonUtilities.setGlobalRestaurant(rArray.get(0));
			}
			
			lCallback(fetchMenuFromDB());
		}
	}
	
	/**
	 * Categories sorted by ascending weight are appended to the list returned by getMainMenuItems,
	 * and that list is returned; any exception gives null, which lCallback treats as keeping the
	 * current menu.
	 */
	protected List<CarouselDataItem> fetchMenuFromDB() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				m_Info.setText("Se incarca categoriile ...");		
			}
		});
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
			
			return menu;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Active products of the global restaurant and its current menu_version are joined with the
	 * category query ordered by weight, then grouped by category id. Example: A(cat 2), B(cat 5),
	 * C(cat 2) give sections [2: A, C] and [5: B], with mProductsNr 2 and 1. Sections follow the
	 * order in which categories first appear. With no matching product, every product row of the
	 * restaurant is deleted and null is returned.
	 */
	protected List<SectionItem> getMainProductListing() {
		QueryBuilder<ProductModel, Integer>		qb		=	CommonUtilities.getDBHelper().getProductDao().queryBuilder();
		List<SectionItem> 						result	=	null;
		
		try {
			QueryBuilder<CategoryModel,Integer>	cQb		=	CommonUtilities.getDBHelper().getCategoryDao().queryBuilder();
			cQb.orderBy("weight", true);
			
			qb.where().eq("rest_id", CommonUtilities.getGlobalRestaurant().id).and().eq("status", true).and().eq("menu_version", CommonUtilities.getGlobalRestaurant().menu_version);
			qb.join(cQb);
			List<ProductModel> pList				=	CommonUtilities.getDBHelper().getProductDao().query(qb.prepare());
			
			if (pList != null && pList.size() > 0) {
				SectionItem							currentItem;
				
				currentItem							=	null;
				for (ProductModel p: pList) {
					// The first product always opens the first section; each later one searches
					// the sections linearly by category id.
					if (result != null) {
						boolean						found	=	false;
						for (SectionItem i: result) {
							if (i.mCategory.id == p.category.id) {
								found	=	true;
								currentItem	=	i;
								break;
							}
						}
						
						if (!found) {
							currentItem		=	new SectionItem();
							currentItem.mCategory	= p.category;
							result.add(currentItem);
						}
					}
					else {
						result				=	new ArrayList<SectionItem>();
						currentItem			=	new SectionItem();
						currentItem.mCategory	= p.category;
						result.add(currentItem);
					}
					
					if (currentItem != null) {
						CartItem			cartItem	=	new CartItem();
						cartItem.product				=	p;
						
						currentItem.mProducts.add(cartItem);
						currentItem.mProductsNr++;
					}
				}
			}
			else {
				// clean up the list of products
				try {
					DeleteBuilder<ProductModel,Integer>		dProducts		=	CommonUtilities.getDBHelper().getProductDao().deleteBuilder();
					dProducts.where().eq("rest_id", CommonUtilities.getGlobalRestaurant().id);
					dProducts.delete();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * An empty registration id means GCM has none stored, so registration starts. If GCM has an id
	 * and the server has it too, it is only stored. If GCM has an id but the server does not, a
	 * background task registers it with the server and unregisters from GCM on failure, so the
	 * next start goes through full registration again.
	 */
	private void startGCM() {
        m_Info.setText("Inregistram telefonul Dvs in sistem ...");
       
		GCMRegistrar.checkDevice(LoaderActivity.this);
       
        GCMRegistrar.checkManifest(LoaderActivity.this);
        final String regId = GCMRegistrar.getRegistrationId(CommonUtilities.appContext);
        if (regId.equals("")) {
        	// Automatically registers application on startup.
            GCMRegistrar.register(LoaderActivity.this, "YOUR_GCM_SENDER_ID");
        }
        else {
        	// Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(CommonUtilities.appContext)) {
            	// Skips registration.
            	CommonUtilities.DEVICE_REG_ID				=	regId;
            	Log.d("WuXing", getString(R.string.already_registered));
            	
            }
            else {
            	/*
                 * Try to register again, but not on the UI thread.
                 */
                m_RegisterTask 	= 	new AsyncTask<Void, Void, Void>() {
                	
                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered = ServerUtilities.register(CommonUtilities.appContext, regId);
                        if (!registered) {
                            /* the device could not be registered on the server,
                             * so it is unregistered from GCM as well
                             */
                            GCMRegistrar.unregister(CommonUtilities.appContext);
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        m_RegisterTask = null;
                    }
 
                };
                m_RegisterTask.execute(null, null, null);
            }
        }
	}

	/**
	 * Reached from GetRestaurantInfoAsync.onPostExecute on the main thread. lCallback is found by
	 * reflection, so it must stay public and take one List argument, or a null callback is passed
	 * on. lCallback clears the task field, so the next call builds a fresh task, since an
	 * AsyncTask instance can be executed only once.
	 */
	private void fetchData() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				m_Info.setText("Se incarca meniul ...");		
			}
		});
		
		if (m_getProductsAsyncTask == null) {
			Method			callback			=		null;
			
			try {
				callback					=		this.getClass().getMethod("lCallback", new Class[] {List.class});
			}
			catch (NoSuchMethodException e) {	e.printStackTrace();	}
			
			m_getProductsAsyncTask			=		new FetchProductsAsync(getApplicationContext(), m_LoaderView, CommonUtilities.getMainMenuItems(), this, callback, m_ProgDlg);
		}
		
		if (m_getProductsAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
			// A maximum of 100 lets updateProgress pass percentages straight through.
			pbLoader.setMax(100);
			m_getProductsAsyncTask.execute(null, null, null);
		}
	}
	
	private FetchProductsAsync				m_getProductsAsyncTask		=		null;
	
	/**
	 * May be called from a background thread, so the UI update is posted. Example: 42 shows "...
	 * 42%" (%% prints a percent sign) and fills 42 of 100.
	 */
	public void updateProgress(int position) {
		final int		mPos			=	position;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				m_Info.setText(String.format(Locale.US, "Se incarca meniul ... %d%%", mPos));
				pbLoader.setProgress(mPos);
			}
		});
	}
	
	/**
	 * Reached through reflection from FetchProductsAsync or directly from fetchRestaurantInfo.
	 * Only the status texts are posted to the UI thread; the product grouping runs on the calling
	 * thread. A null menu_items leaves the stored menu unchanged.
	 */
	public void lCallback(List<CarouselDataItem> menu_items) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				m_Info.setText("Pregatire lista produse ...");
			}
		});
		CommonUtilities.setMainProductsList(getMainProductListing());
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				m_Info.setText("Finalizare ...");
			}
		});
		// The stored time is what fetchRestaurantInfo compares against, so a restart within five
		// minutes uses the local database.
		CommonUtilities.setLastFetchTime(System.currentTimeMillis());
		m_getProductsAsyncTask 			=	null; // This can be reused
		
		if (menu_items != null)
			CommonUtilities.setMainMenuItems(menu_items);
		// redirect to the PreMainActivity
		Intent								i	=	new Intent(this, PreMainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		// The activity finishes before the transition is overridden, so the push-up animation is
		// used in place of the default one.
		finish();
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}
	
	/**
	 * A stored default address overrides any detected coordinates. The server's first restaurant
	 * becomes the global one, and onPostExecute on the main thread chooses between loading
	 * products and a blocking error.
	 */
	public class GetRestaurantInfoAsync extends AsyncTask<Void, Void, Void> {
		private List<RestaurantModel>	cRestaurants; 
		
		@Override
		protected Void doInBackground(Void... params) {
			// test if we have a default address ...
			
			AddressModel 					dDefaultAddress 	= 	CommonUtilities.getDBHelper().getDefaultAddress();
			if (dDefaultAddress != null) {
				CommonUtilities.CURRENT_LATITUDE =	dDefaultAddress.latitude ;
				CommonUtilities.CURRENT_LONGITUDE=	dDefaultAddress.longitude;
			}
            else if (CommonUtilities.CURRENT_LATITUDE > 0 && CommonUtilities.CURRENT_LATITUDE != Double.valueOf("44.436415")) {
    			double						cLon				=	CommonUtilities.CURRENT_LONGITUDE;
            }
			
			double							mLat, 
											mLon;
			
			// Each axis falls back on its own: a value of zero or less counts as missing and is
			// replaced by the fixed default, e.g. latitude 0 becomes the default while a positive
			// longitude is kept.
			mLat								=	(CommonUtilities.CURRENT_LATITUDE > 0 ? CommonUtilities.CURRENT_LATITUDE : Double.valueOf("44.436415"));
			mLon								=	(CommonUtilities.CURRENT_LONGITUDE > 0 ? CommonUtilities.CURRENT_LONGITUDE : Double.valueOf("26.102482"));
			cRestaurants						=	ServerUtilities.getRestaurants(CommonUtilities.appContext, mLat, mLon, 0, 1, null, null);
			// HINT: If cRestaurants are null, then notify with something on screen, blocage application or let it go on ?
			if (cRestaurants != null && cRestaurants.size() > 0) {
				CommonUtilities.setGlobalRestaurant(cRestaurants.get(0));
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The check is on the global value, so a restaurant set earlier in the process also
			// lets fetchData run.
			if (CommonUtilities.getGlobalRestaurant() != null)
				fetchData();
			else {
				// No restaurant came back, so there is nothing to load: the user is told, and OK
				// closes the app.
				stopProgress();
				new AlertDialog.Builder(LoaderActivity.this)
					.setTitle(R.string.txt_attention)
					.setMessage(R.string.err_no_restaurant_startup)
					.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
