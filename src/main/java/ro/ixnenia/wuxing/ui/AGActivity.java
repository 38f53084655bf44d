/*
 * The steps run in order. onResume starts the radar and polls it, and the first point stops the
 * radar and starts reverse geocoding on an STLocation. The result comes back as a broadcast that
 * fills mAddress and enables the confirm button. Once mAddress is set, resume no longer restarts
 * detection and a returning network no longer retries geocoding.
 */
package ro.ixnenia.wuxing.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.gson.Gson;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.geocoders.GoogleRGCProvider;
import ro.ixnenia.wuxing.geocoders.OpenMapsRGCProvider;
import ro.ixnenia.wuxing.geocoders.STAddress;
import ro.ixnenia.wuxing.geocoders.STLocation;
import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.primitives.AGBaseMapActivity;
import ro.ixnenia.wuxing.views.LobsterButton;
import ro.ixnenia.wuxing.views.OxygenTextView;

/**
 * Picks the delivery address from the device's location: the radar finds the point, the reverse
 * geocoders turn it into a street, and the confirm button hands street, number and town to the
 * calling screen through its addressFromMap, with result AddNewAddress.CODE_ADDRESS_FROM_MAP.
 */
public class AGActivity extends AGBaseMapActivity {

	private OxygenTextView tvAGStatus, tvAGAddress;
	private LobsterButton btnAGConfirm;
	/**
	 * Null until a street is found; it gates the radar restart in onResume and the retry in
	 * onNetworkIsBack.
	 */
	private AddressModel mAddress;
	/**
	 * Set when a point is found; the receiver reads its coordinates, so it must exist before the
	 * broadcast arrives.
	 */
	private STLocation mLocation;
	private final Handler mHandler = new Handler();

	// The radar reports only into its own state, so it is looked at until it has a point.
	private final Runnable waitForLocation = new Runnable() {
		public void run() {
			if (radar != null && radar.getDetectedLocation() != null) {
				reverseGeocode(radar.getDetectedLocation());
			} else {
				// Checks again every 250 ms; the loop ends when reverseGeocode is reached or
				// onPause removes it.
				mHandler.postDelayed(this, 250);
			}
		}
	};

	private final BroadcastReceiver addressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The ADDRESS extra holds the address as JSON, which Gson turns into an STAddress.
			STAddress found = new Gson().fromJson(intent.getStringExtra("ADDRESS"), STAddress.class);
			// No geocoder found a street at this point.
			if (found == null || found.getStreetName() == null || found.getStreetName().length() == 0) {
				tvAGStatus.setText(R.string.txt_no_street_found);
				return;
			}
			mAddress = new AddressModel();
			// GoogleRGCProvider joins the parts with ", " ahead of each, so a leading one is cut.
			mAddress.street_name = found.getStreetName().replaceFirst("^, ", "");
			mAddress.street_no = found.getStreetNo();
			// Without a locality, town keeps whatever AddressModel starts with.
			if (found.getLocality() != null)
				mAddress.town = found.getLocality();
			mAddress.latitude = mLocation.getLatitude();
			mAddress.longitude = mLocation.getLongitude();
			// Shown as street, optional number, then town; for example street X with number 5 in
			// town Y gives "X 5, Y".
			tvAGAddress.setText(mAddress.street_name
					+ (mAddress.street_no != null ? " " + mAddress.street_no : "") + ", " + mAddress.town);
			tvAGStatus.setVisibility(View.GONE);
			btnAGConfirm.setEnabled(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ag);
		tvAGStatus = (OxygenTextView) findViewById(R.id.tvAGStatus);
		tvAGAddress = (OxygenTextView) findViewById(R.id.tvAGAddress);
		btnAGConfirm = (LobsterButton) findViewById(R.id.btnAGConfirm);
		btnAGConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both screens' static fields are filled, so whichever of them started this screen
				// finds the address.
				AddNewAddress.addressFromMap = mAddress;
				RegisterActivity.addressFromMap = mAddress;
				setResult(AddNewAddress.CODE_ADDRESS_FROM_MAP);
				finish();
			}
		});
		// Registered in onCreate and removed only in onDestroy, so a result that arrives while
		// paused still updates the screen.
		registerReceiver(addressReceiver, new IntentFilter(STLocation.STLOCATION_FINISHED_AQUIRING_REVERSE_GEOLOCATION));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The base stops detection on every pause, so it starts again here.
		if (mAddress == null) {
			initRadar();
			mHandler.post(waitForLocation);
		}
	}

	@Override
	protected void onPause() {
		mHandler.removeCallbacks(waitForLocation);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(addressReceiver);
		super.onDestroy();
	}

	private void reverseGeocode(Location location) {
		// The radar stops once a point is taken; only this first point is geocoded.
		radar.stopDetection();
		mLocation = new STLocation(location, this);
		mLocation.addReverseProvider(new OpenMapsRGCProvider(this, 1, ""), 1);
		mLocation.addReverseProvider(new GoogleRGCProvider(this, 2), 2);
		mLocation.processReverseGeocoding();
	}

	@Override
	protected void postServerTs() {
	}

	@Override
	protected void onNetworkIsBack() {
		// Retries only when a point exists but no address has been built yet.
		if (mAddress == null && mLocation != null)
			mLocation.processReverseGeocoding();
	}

	@Override
	protected void onNetworkIsGone() {
	}

	@Override
	public String getGAScreenName() {
		return "Adresa din locatie";
	}
}
