/*
 * Provides the shared base for the app's screens. It sets up the action bar's custom view with a
 * logo or title, a cart button and the cart total, and can add an optional side drawer menu. It
 * watches connectivity through a registered broadcast receiver: each change runs networkChanged,
 * which on a real transition calls connectionEstablished or connectionLost to show or hide a
 * no-network overlay (or a toast if no overlay exists) and then the subclass hooks onNetworkIsBack
 * and onNetworkIsGone. State is shared with other screens through CommonUtilities statics such as
 * CART, appContext and the search filter word. It also offers a spinner progress dialog and common
 * actions: search, dialing, email, opening the cart and rebuilding catalog quantities from the
 * cart.
 */
package ro.ixnenia.wuxing.primitives;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.adapters.MenuAdapter;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.SectionItem;
import ro.ixnenia.wuxing.ui.AddressesActivity;
import ro.ixnenia.wuxing.ui.CartFragment;
import ro.ixnenia.wuxing.ui.FavoritesActivity;
import ro.ixnenia.wuxing.ui.HistoryActivity;
import ro.ixnenia.wuxing.ui.MainActivity;
import ro.ixnenia.wuxing.ui.PersonalInfo;
import ro.ixnenia.wuxing.ui.ProductsActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.views.LobsterTextView;
import ro.ixnenia.wuxing.views.OxygenTextView;

/**
 * Subclasses must implement the two network hooks; every other behaviour here is inherited and can
 * be overridden.
 */
public abstract class BaseActivity extends GoogleAnalyticsActivity {

	protected Fragment mFrag;
	protected ActionBar mActionBar;

	/**
	 * Either found in the current layout or inflated by initOverlay; only touched when
	 * isOverlayAvailable is true.
	 */
	protected RelativeLayout mRlNoNetworkOverlay;
	protected TextView mTvNoNetworkMessage, mTvNoNetworkAction;

	/**
	 * Both views are looked up from the custom action bar view in initPrivates; the total is
	 * refreshed in onResume.
	 */
	protected Button btCart;
	protected OxygenTextView topTotalSumContainer;

	/**
	 * Built lazily by startProgressDlg with m_LoaderView as its spinning content; stopProgressDlg
	 * sets it back to null, so the next start builds a fresh dialog.
	 */
	protected ProgressDialog m_ProgDlg;
	protected View m_LoaderView;

	/**
	 * Shown when the drawer closes or opens; both start as the app name.
	 */
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;

	private NetworkReceiver networkReceiver;

	/**
	 * Last known connectivity; networkChanged compares each broadcast against it so the hooks run
	 * only on transitions.
	 */
	protected boolean isConnected = false;
	/**
	 * True only after initOverlay has found the overlay and both of its text views; while false,
	 * connectivity changes are reported with toasts instead.
	 */
	protected boolean isOverlayAvailable = false;

	/**
	 * These stay null until initMainMenu runs, which is why closeMenu, selectItem and the
	 * toggle-related callbacks check them first.
	 */
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first activity to be created becomes the shared context; onResume repeats this
		// check.
		if (CommonUtilities.appContext == null) {
			CommonUtilities.appContext = this;
		}

		// Taken before the receiver is registered, so the first broadcast is compared against the
		// current state.
		isConnected = this.networkIsAvailable();

		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver = new NetworkReceiver();
		// Unregistered in onDestroy.
		this.registerReceiver(networkReceiver, filter);

		if (savedInstanceState == null) {
			// Position 0 is ignored by selectItem, so this returns without launching anything.
			selectItem(0);
		}

		// Needs the support action bar, since it dereferences it straight away.
		initPrivates();

	}

	/**
	 * shows the current cart total in the action bar
	 */
	protected void onResume() {
		super.onResume();
		if (CommonUtilities.appContext == null) {
			CommonUtilities.appContext = this;
		}

		// The total is only shown when a cart exists and its total is positive. For example, 12.5
		// is formatted as 12.50, a space and the currency symbol, using the default locale's
		// decimal separator.
		if (CommonUtilities.CART != null
				&& CommonUtilities.CART.total_price > 0
				&& topTotalSumContainer != null) {
			topTotalSumContainer.setText(String.format("%.2f %s",
					CommonUtilities.CART.total_price,
					CommonUtilities.CART.currency.symbol));
			topTotalSumContainer.setVisibility(View.VISIBLE);
		} else
			topTotalSumContainer.setVisibility(View.GONE);
	}

	/*
	 * Initializes all members including ActionBar mActionBar stuff
	 */
	private void initPrivates() {
		// Both titles are the app name, so opening and closing the drawer sets the same title.
		mTitle = mDrawerTitle = getResources()
				.getString(R.string.app_name);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setIcon(R.drawable.top_bar_categories);

		// The custom layout holds the logo image, the text title, the cart button and the total;
		// setCustomTitle, showLogo and the cart-button methods all look these up again by id.
		mActionBar.setCustomView(R.layout.cab);
		mActionBar.setDisplayShowCustomEnabled(true);

		// A zero width or height means the screen size is not yet known, so it is measured and
		// saved to preferences only once.
		if (CommonUtilities.SCREEN_WIDTH == 0
				|| CommonUtilities.SCREEN_HEIGHT == 0) {
			CommonUtilities.getScreenSize();
			CommonUtilities.savePrefs(getApplicationContext());
		}

		btCart = (Button) mActionBar.getCustomView()
				.findViewById(R.id.btCart);
		topTotalSumContainer = (OxygenTextView) mActionBar.getCustomView()
				.findViewById(R.id.topTotalSumContainer);

		// The cart button may be missing from the layout, so the listener is attached only when it
		// is found.
		if (btCart != null)
			btCart.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displayCart();
				}
			});

	}

	/**
	 * Used by screens that have no drawer; it removes the home/up affordance and the home icon.
	 */
	protected void hideMenuToggleButton() {
		if (mActionBar == null)
			mActionBar = getSupportActionBar();

		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setHomeButtonEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayUseLogoEnabled(false);

	}

	/**
	 * main_layout_id must be the id of a DrawerLayout, and the current layout must contain the
	 * ListView left_drawer. The toggle is installed as the drawer listener so it can track open
	 * and close events.
	 */
	protected void initMainMenu(int main_layout_id) {
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(main_layout_id);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		mDrawerList.setAdapter(new MenuAdapter(this));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.sp, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				// On close, the title is restored, the options menu is rebuilt and the soft
				// keyboard is hidden from the drawer's window.
				setTitle(mTitle);
				ActivityCompat.invalidateOptionsMenu(BaseActivity.this);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			public void onDrawerOpened(View drawerView) {
				setTitle(mDrawerTitle);
				ActivityCompat.invalidateOptionsMenu(BaseActivity.this);

				// Each time the drawer opens, a screen view named "Meniu Slider" is reported to
				// analytics.
				EasyTracker easyTracker = EasyTracker
						.getInstance(BaseActivity.this);
				easyTracker.activityStart(BaseActivity.this);
				if (easyTracker != null) {
					easyTracker.send(MapBuilder.createAppView()
							.set(Fields.SCREEN_NAME, "Meniu Slider").build());
				}
				Log.d("GA", "Meniu Slider");

			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}

	/**
	 * Safe to call on screens without a drawer; it does nothing there.
	 */
	public void closeMenu() {
		if (mDrawerLayout != null && mDrawerList != null)
			mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Swaps the image logo for the text title; showLogo reverses this.
	 */
	public void setCustomTitle(String title) {
		((ImageView) getSupportActionBar().getCustomView().findViewById(
				R.id.ivABLogo)).setVisibility(View.GONE);
		((LobsterTextView) getSupportActionBar().getCustomView().findViewById(
				R.id.tvABLogo)).setVisibility(View.VISIBLE);
		((LobsterTextView) getSupportActionBar().getCustomView().findViewById(
				R.id.tvABLogo)).setText(title);
	}

	/**
	 * Same as the String overload, but takes a string resource id.
	 */
	public void setCustomTitle(int resource_id) {
		((ImageView) getSupportActionBar().getCustomView().findViewById(
				R.id.ivABLogo)).setVisibility(View.GONE);
		((LobsterTextView) getSupportActionBar().getCustomView().findViewById(
				R.id.tvABLogo)).setVisibility(View.VISIBLE);
		((LobsterTextView) getSupportActionBar().getCustomView().findViewById(
				R.id.tvABLogo)).setText(resource_id);
	}

	public void showLogo() {
		((LobsterTextView) getSupportActionBar().getCustomView().findViewById(
				R.id.tvABLogo)).setVisibility(View.GONE);
		((ImageView) getSupportActionBar().getCustomView().findViewById(
				R.id.ivABLogo)).setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the cart button and the total together; hideCartButton hides both.
	 */
	public void showCartButton() {
		((Button) getSupportActionBar().getCustomView()
				.findViewById(R.id.btCart)).setVisibility(View.VISIBLE);

		((OxygenTextView) getSupportActionBar().getCustomView()
				.findViewById(R.id.topTotalSumContainer))
				.setVisibility(View.VISIBLE);
	}

	public void hideCartButton() {
		((Button) getSupportActionBar().getCustomView()
				.findViewById(R.id.btCart)).setVisibility(View.GONE);

		((OxygenTextView) getSupportActionBar().getCustomView()
				.findViewById(R.id.topTotalSumContainer))
				.setVisibility(View.GONE);
	}

	/*
	 * Display and stop (hide) functions for the progress dialog
	 */
	public void startProgressDlg() {
		// An already visible dialog is left as it is.
		if (m_ProgDlg != null && m_ProgDlg.isShowing())
			return;

		// or if there is one bypass creation flow and show it
		if ((m_ProgDlg != null) && (m_ProgDlg.isShowing() == false)) {
			// A dialog that exists but is hidden is shown again instead of being rebuilt.
			m_ProgDlg.show();
			return;
		}

		// else go on

		LayoutInflater video_inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The spinner layout is inflated without a parent and rotated by the rotate animation.
		m_LoaderView = video_inflater.inflate(R.layout.spinner, null);

		m_ProgDlg = new ProgressDialog(this);

		Animation am_rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
		m_LoaderView.startAnimation(am_rotate);

		m_ProgDlg.setIndeterminate(true);
		// The dialog cannot be dismissed with back or an outside touch, so only stopProgressDlg
		// closes it.
		m_ProgDlg.setCancelable(false);
		m_ProgDlg.setCanceledOnTouchOutside(false);

		m_ProgDlg.show();
		// Called after show because the dialog builds its own layout when it is first shown;
		// setting the content afterwards puts the spinner view in place of that layout.
		m_ProgDlg.setContentView(m_LoaderView);
		m_ProgDlg.getWindow().setGravity(Gravity.CENTER);
	}

	/**
	 * Dismisses the dialog and drops the reference.
	 */
	public void stopProgressDlg() {
		if (m_ProgDlg != null) {
			m_ProgDlg.dismiss();
			m_ProgDlg = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Preferences are saved on every pause, and the dialog is closed so it does not outlive
		// the visible screen.
		CommonUtilities.savePrefs(getApplicationContext());
		stopProgressDlg();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With a drawer present, the menu is displayed without calling super.
		if (mDrawerLayout != null)
			return true;

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle indicator with the drawer's restored open or closed state.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the mDrawerLayout.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle != null) {
			// A home tap is consumed by the toggle, which opens or closes the drawer; any other
			// item falls through to super.
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
			switch (item.getItemId()) {
			case android.R.id.home:
				break;
			}
			return super.onOptionsItemSelected(item);
		}

		return super.onOptionsItemSelected(item);

	}

	/** Handles a selection in the side menu; positions 0, 1 and 6 are ignored */
	private void selectItem(int position) {
		// These return before the highlight step, so the drawer stays open and no item is checked.
		if (position == 1 || position == 6 || position == 0)
			return;

		// Any position with no case below reaches default, and the item is still highlighted and
		// the drawer closed.
		switch (position) {
		default:
			break;
		case 2:
			Intent intent = new Intent(this, AddressesActivity.class);
			startActivityForResult(intent, AddressesActivity.START_CODE);
			break;
		case 3:
			Intent personalInfoIntent = new Intent(this, PersonalInfo.class);
			// REORDER_TO_FRONT brings an existing instance of the screen forward instead of
			// stacking a new one.
			personalInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(personalInfoIntent, PersonalInfo.START_CODE);
			break;
		case 4:
			Intent historyIntent = new Intent(this, HistoryActivity.class);
			historyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(historyIntent, HistoryActivity.START_CODE);
			break;
		case 5:
			Intent favoritesIntent = new Intent(this, FavoritesActivity.class);
			favoritesIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(favoritesIntent, FavoritesActivity.START_CODE);
			break;
		case 7:
			// CLEAR_TOP removes the activities above an existing main screen; if this screen
			// already is the main screen, only a toast is shown.
			if (!(this instanceof MainActivity)) {
				Intent mainIntent = new Intent(this, MainActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(mainIntent);
			} else {
				Toast.makeText(this, "Meniul principal este deja deschis",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 8:
			/* If coming from ProductsActivity, don't create anything new */
			if (this instanceof ProductsActivity) {
				((ProductsActivity) this).setSelectedMenu(position);
				// just reset product to launch
				((ProductsActivity) this).resetProductToLaunch();
				((ProductsActivity) this).populateViews();
			} else {
				Intent productsIntent = new Intent(this, ProductsActivity.class);
				productsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// SELECTED_MENU_IDX selects the ProductsActivity section: 8 here, 9 for search in
				// makeSearch and 10 for the cart in displayCart.
				productsIntent.putExtra("SELECTED_MENU_IDX", position);
				startActivityForResult(productsIntent, ProductsActivity.START_CODE);
			}
			break;
		}
		
		// Runs for every position that passed the early return, whichever branch ran.
		if (mDrawerList != null && mDrawerLayout != null) {
			// Highlight the selected item and close the drawer
			mDrawerList.setItemChecked(position, true);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	/**
	 * user can do a search from any screen by using this method which is
	 * available in the base class
	 * 
	 * @param oView
	 * @param sWhat
	 *            must be filled in.
	 */
	public void makeSearch(View oView, String sWhat) {
		// Inside ProductsActivity the filter word is set and the listing reopened in place;
		// otherwise ProductsActivity is started with menu index 9, with the word stored in
		// CommonUtilities rather than passed as an extra.
		if (this instanceof ProductsActivity) {
			CommonUtilities.setFilterWord(sWhat);
			((ProductsActivity) this).openProductListing();
		} else {
			Intent intent = new Intent(this, ProductsActivity.class);
			intent.putExtra("SELECTED_MENU_IDX", 9);
			if (this instanceof ProductsActivity)
				intent.putExtra("SELECTED_CATEGORY_ID",
						((ProductsActivity) this).SELECTED_CATEGORY_ID);
			CommonUtilities.setFilterWord(sWhat);

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivityForResult(intent, ProductsActivity.START_CODE);
		}
		// The drawer is closed in both paths.
		closeMenu();
	}

	/**
	 * Dials the number stored in the view's tag, then finishes this activity
	 * 
	 * @param oView
	 */
	public void callPhone(View oView) {
		// The view's tag must hold a String; a null or empty tag does nothing.
		String phone_no = (String) oView.getTag();
		if (phone_no != null && phone_no.length() > 0) {
			try {
				// ACTION_DIAL opens the dialer with the number filled in without placing the call,
				// and this activity then finishes. Any exception is shown through
				// err_unable_to_contact_phone with the exception message.
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + phone_no));
				startActivity(callIntent);

				finish();

			} catch (Exception ex) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.err_unable_to_contact_phone,
								ex.getMessage()), Toast.LENGTH_LONG).show();
			}
		}
	}

	/*
	 * Opens an email client for the address stored in the view's tag
	 */
	public void emailRestaurant(View oView) {
		String email = (String) oView.getTag();
		if (email != null && email.length() > 0) {
			// The address is passed both as a mailto URI and as EXTRA_EMAIL; with no handling app,
			// ActivityNotFoundException leads to a toast.
			Intent emailIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("mailto:" + email));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			try {
				startActivity(emailIntent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	protected void initOverlay() {
		/* use the overlay from the layout, or inflate one */

		mRlNoNetworkOverlay = (RelativeLayout) findViewById(R.id.rlNoNetworkOverlay);
		// rootView is the activity content view when the overlay is already in the layout, or the
		// inflated overlay otherwise; the text views are looked up under it.
		View rootView = findViewById(android.R.id.content);
		if (mRlNoNetworkOverlay == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(
					R.layout.no_network_overlay,
					(ViewGroup) findViewById(android.R.id.content), false);
			// The inflated overlay is added on top of the existing content.
			if (rootView != null) {
				((ViewGroup) findViewById(android.R.id.content))
						.addView(rootView);
				mRlNoNetworkOverlay = (RelativeLayout) rootView
						.findViewById(R.id.rlNoNetworkOverlay);
			}
		}

		mTvNoNetworkAction = (TextView) rootView
				.findViewById(R.id.tvNoNetworkAction);
		mTvNoNetworkMessage = (TextView) rootView
				.findViewById(R.id.tvNoNetworkMessage);

		// instanceof is false for null, so this checks that all three views were found.
		isOverlayAvailable = (mRlNoNetworkOverlay instanceof RelativeLayout
				&& mTvNoNetworkAction instanceof TextView && mTvNoNetworkMessage instanceof TextView);
		if (isOverlayAvailable) {
			// Tapping the overlay re-checks the network.
			mRlNoNetworkOverlay.setOnClickListener(new CheckNetworkAvailability());
		}
	}

	class CheckNetworkAvailability implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Plays a click at half volume, then re-checks; if still offline, the overlay simply
			// stays visible.
			AudioManager am = (AudioManager) BaseActivity.this
					.getSystemService(AUDIO_SERVICE);
			float vol = 0.5f;
			am.playSoundEffect(AudioManager.FX_KEY_CLICK, vol);

			isConnected = BaseActivity.this.networkIsAvailable();

			if (isConnected)
				connectionEstablished();
		}

	}

	/**
	 * CONNECTING counts as available too; no active network or any exception yields false.
	 */
	public boolean networkIsAvailable() {
		boolean result = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// test for connection
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				NetworkInfo.State network = info.getState();
				if (network == NetworkInfo.State.CONNECTED
						|| network == NetworkInfo.State.CONNECTING)
					result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Offline with a non-null active network leads to connectionEstablished, and online with none
	 * leads to connectionLost. The other two cases only set the flag, so repeated broadcasts in
	 * the same state do not re-run the hooks. Any non-null NetworkInfo counts, whatever its state.
	 */
	protected void networkChanged(NetworkInfo networkInfo) {
		// if before the activity was offline
		if (isConnected == false) {
			// and connection now is ON
			if (networkInfo != null)
				connectionEstablished();
			else
				isConnected = false;
		} else {
			if (networkInfo == null) {
				connectionLost();
			} else {
				isConnected = true;
			}
		}
	}

	/**
	 * The overlay is set up lazily; if it is still unavailable a toast is shown, otherwise the
	 * overlay is hidden. The subclass hook always runs last.
	 */
	public void connectionEstablished() {
		isConnected = true;

		if (isOverlayAvailable == false)
			initOverlay();

		if (isOverlayAvailable == false)
			Toast.makeText(CommonUtilities.appContext,
					getResources().getString(R.string.network_available_message),
					Toast.LENGTH_LONG).show();
		else
			mRlNoNetworkOverlay.setVisibility(View.GONE);

		onNetworkIsBack();
	}

	/**
	 * Mirrors connectionEstablished: it shows the overlay (or a toast), then calls
	 * onNetworkIsGone.
	 */
	public void connectionLost() {
		isConnected = false;

		if (isOverlayAvailable == false)
			initOverlay();

		// NO NETWORK overlay
		if (isOverlayAvailable == false) {
			Toast.makeText(CommonUtilities.appContext,
					getResources().getString(R.string.no_network_message),
					Toast.LENGTH_LONG).show();
		} else {
			mRlNoNetworkOverlay.setVisibility(View.VISIBLE);
		}

		onNetworkIsGone();
	}

	public class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the current active network instead of the broadcast's extras.
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			networkChanged(networkInfo);

		}
	}

	@Override
	protected void onDestroy() {
		// If the receiver is no longer registered, the IllegalArgumentException is swallowed so
		// destruction continues.
		if (networkReceiver != null)
			try {
				unregisterReceiver(networkReceiver);
			} catch (IllegalArgumentException ex) {

			}

		// Set on every destroy of any screen built on this class.
		CommonUtilities.firstTimeRefreshHistory = true;

		super.onDestroy();
	}

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/*
	 * Pops the current fragment off the back stack
	 */
	public void removeCurrentFragment() {
		// Does nothing if the back stack is empty.
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate();
	}

	/**
	 * The cart opens only when it has items and at least one item has a positive quantity;
	 * otherwise the empty-cart toast is shown and the dialog is stopped.
	 */
	public void displayCart() {
		startProgressDlg();

		if (CommonUtilities.CART != null
				&& CommonUtilities.CART.items != null
				&& CommonUtilities.CART.items.size() > 0) {

			// we have at least one item with non-zero quantity
			if (CommonUtilities.CART.hasAtLeastOneItemWithQuantityBiggerThanZero()) {
				startProgressDlg();

				/* if there is a content frame - just open the fragment */
				if (findViewById(R.id.content_frame) != null) {
					Fragment frgCart = new CartFragment();

					// The fragment replaces content_frame without being added to the back stack.
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_frame, frgCart).commit();
				}
				/* else open the ProductsActivity */
				else {
					Intent intent = new Intent(this, ProductsActivity.class);
					// Screens without content_frame open the cart through ProductsActivity, using
					// menu index 10.
					intent.putExtra("SELECTED_MENU_IDX", 10);
					startActivityForResult(intent, ProductsActivity.START_CODE);
				}

			} else {
				Toast.makeText(getApplicationContext(), "Cosul este gol",
						Toast.LENGTH_SHORT).show();
				stopProgressDlg();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Cosul este gol",
					Toast.LENGTH_SHORT).show();
			stopProgressDlg();
		}
	}

	/*
	 * Recomputes the product quantities from the cart, then pops the current
	 * fragment if there is a content frame
	 */
	public void rebuildQtys() {
		// The catalog is rebuilt whenever cart and catalog exist, so an emptied cart leaves every
		// catalog quantity at zero.
		if (CommonUtilities.CART != null
				&& CommonUtilities.CART.items != null
				&& CommonUtilities.getMainProductsList() != null
				&& CommonUtilities.getMainProductsList().size() > 0) {

			// reset all to cancel out previous values
			for (SectionItem sectionItem : CommonUtilities
					.getMainProductsList()) {
				// Every catalog quantity is zeroed first, so products missing from the cart end up
				// at 0.
				for (CartItem cartItem : sectionItem.mProducts) {
					cartItem.quantity = 0;
				}
			}

			// walk through the cart items
			for (CartItem cartItem : CommonUtilities.CART.items) {
				for (SectionItem sectionItem : CommonUtilities
						.getMainProductsList()) {
					for (CartItem cartSectionItem : sectionItem.mProducts) {
						// Matching is by product id, and cart entries with zero quantity are
						// skipped. Quantities from duplicate cart entries are summed: two entries
						// for product 5 with quantities 2 and 1 give 3. Every catalog entry with
						// that id receives the full sum.
						if (cartItem.quantity > 0 && (cartItem.product.id == cartSectionItem.product.id)) {
							cartSectionItem.quantity += cartItem.quantity;
						}
					}
				}
			}

		}

		// Pops the top back-stack entry only on screens that have content_frame.
		if (findViewById(R.id.content_frame) != null) {
			getSupportFragmentManager().popBackStackImmediate();
		}
	}

	/**
	 * Runs at the end of connectionEstablished, after the overlay is hidden or the toast is shown.
	 */
	protected abstract void onNetworkIsBack();

	/**
	 * Runs at the end of connectionLost, after the overlay is shown or the toast is shown.
	 */
	protected abstract void onNetworkIsGone();

}
