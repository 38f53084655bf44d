/*
 * Base for location-aware screens built on a RadarManager. initRadar configures it, stores each
 * detected fix in CommonUtilities.CURRENT_LOCATION, and registers its listener with the GPS and
 * network providers the device reports. Detection stops in onPause and onDestroy and is not
 * restarted by these classes, so a subclass must call initRadar again when it needs fixes. The
 * class also offers alert-dialog helpers, a distance helper and a null check that reports
 * configuration errors.
 */
package ro.ixnenia.wuxing.primitives;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.RadarManager;

public abstract class AGMapActivity extends GoogleAnalyticsActivity {
	
	protected  RadarManager radar;
	protected long mLastUpdateX = -1l;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}
	
	@Override
	protected void onDestroy() {
		// radar stays null until initRadar runs, and instanceof doubles as the null check.
		if (radar instanceof RadarManager)
			radar.stopDetection();
		
		super.onDestroy();
	}
	
	@Override
    protected void onPause() {
		if (radar instanceof RadarManager)
			radar.stopDetection();
		
		super.onPause();
	}
	
	protected void initRadar() {
		radar = new RadarManager(this) {
			public void onDetected(Location location) {
				CommonUtilities.CURRENT_LOCATION = location;
			}
			
			public void onGPSError(String error, int errorCode) {
				// Errors with code 1 produce no dialog; any other code shows the message in an OK
				// dialog.
				if (errorCode != 1)
					showOKEmptyDialog("GPS Error", error);
			}

			public void onDetectionStart() {
				isDetecting = true;				
			}

			public void onDetectionStop() {
				isDetecting = false;
			}

		};
		
		// The settings are applied before startDetection, with a timeout of 20 * 1000 = 20000, a
		// minimum distance of 20 and an accepted accuracy of 50.
		radar.setTimeOutStoppable(false);
		radar.setMinDistanceBetweenUpdates(20);
		radar.setDetectionTimeOut(20 * 1000);
		radar.setAcceptedAccuracy(50);
		radar.startDetection();
		
		// request updates from the providers the device supports
		final PackageManager pm = this.getPackageManager();
		// Requests updates only from providers whose hardware feature exists, with a minimum time
		// and distance of 0, so both providers may feed the same listener.
		if (radar.locationManager != null && radar.locationListener != null && (pm.hasSystemFeature("android.hardware.location.network") || pm.hasSystemFeature("android.hardware.location.gps"))) {			
			if (pm.hasSystemFeature("android.hardware.location.gps"))
				radar.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, radar.locationListener);
			
			if (pm.hasSystemFeature("android.hardware.location.network"))
				radar.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, radar.locationListener);
		}
	}
	
	protected void showGPSErrorWSets(String Title, String Message) {
		// Shows the dialog only while the activity is not finishing. It cannot be cancelled, and
		// its only button opens the location source settings.
		if (this != null && !isFinishing())
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Title)
				.setMessage(Message)
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.action_settings), settingsClick)				
				.show();
	}
	
	protected void showOKEmptyDialog(String Title, String Message) {
		if (this != null && !isFinishing())
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Title)
				.setMessage(Message)
				.setNegativeButton(getResources().getString(R.string.txt_ok), emptyClick)
				.show();
	}
	
	protected void showOKFinishDialog(String Title, String Message) {
		// Its button runs finishClick, which closes the activity.
		if (this != null && !isFinishing())
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Title)
				.setMessage(Message)
				.setNegativeButton(getResources().getString(R.string.txt_ok), finishClick)
				.show();
	}
	
	private DialogInterface.OnClickListener emptyClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
    };
	
	private DialogInterface.OnClickListener finishClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
    };
    
    private DialogInterface.OnClickListener settingsClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Intent gpsOptionsIntent = new Intent(    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(gpsOptionsIntent);
		}
    };
	
	/**
	 * Location.distanceTo gives metres between the client coordinates and the point. A null Double
	 * throws NullPointerException on unboxing.
	 */
	public double distanceFromPoint(Double clientLatitude, Double clientLongitude, Location point) {
    	Location locationA = new Location("point A");
    	locationA.setLatitude(clientLatitude);
    	locationA.setLongitude(clientLongitude);
    	Location locationB = new Location("point B");
    	locationB.setLatitude(point.getLatitude());
    	locationB.setLongitude(point.getLongitude());
    	double distance = locationA.distanceTo(locationB);
    	return distance;
	}
	
	/**
	 * Fails fast with a message built from the error_config string formatted with the given name.
	 */
	protected void checkNotNull(Object reference, String name) {
	    if (reference == null)
	    	throw new NullPointerException(getString(R.string.error_config,	name));
	}
	
}
