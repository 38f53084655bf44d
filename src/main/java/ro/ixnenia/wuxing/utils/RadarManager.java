/*
 * Wraps Android's LocationManager to collect GPS and network fixes, keep the best one seen, and
 * stop on its own when a fix is accurate enough or the time and pass limits run out. Subclasses
 * supply onDetected and onGPSError. The constructor stores the object as the static instance and
 * calls init, which builds the listener and reports a disabled GPS provider. startDetection
 * registers that one listener with both providers. Each fix goes through makeUseOfNewLocation,
 * which asks isBetterLocation whether to replace detectedLocation and then applies the stop rules
 * that call stopDetection.
 */
package ro.ixnenia.wuxing.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Date;

public abstract class RadarManager {
	public static final int RM_GPS_OFFLINE = 1;

	public LocationManager locationManager;
	public LocationListener locationListener;
	protected Location detectedLocation;
	protected Context appContext;
	protected String lastErrorMessage;

	/**
	 * Used to separate old from new the detected locations.
	 * Default value is 2 minutes. Represented in milliseconds.
	 */
	protected int consideredOld = 120000;
	/**
	 * Length of one detection pass in milliseconds (20 s), measured from starTime in
	 * makeUseOfNewLocation.
	 */
	protected long detectionTimeOut = 20000;
	/**
	 * Default accepted accuracy is 10 meters.
	 */
	protected int acceptedAccuracy = 10;
	/**
	 * Used to count detection passes. Is automatically incremented by itself and reseted every time the detection is started or when the current detection pass is alowed to complete its work.
	 */
	protected int detectionCount = 0;
	/**
	 * Used to limit detection passes. Is used when the setTimeOutStoppable() method is called with true value.
	 */
	protected int maxDetectionPasses = 5;
	/**
	 * Holds the most recently constructed RadarManager; each new construction replaces it.
	 */
	private static RadarManager instance;
	protected boolean isTimeOutStoppable = true;
	/**
	 * Epoch milliseconds at which the current pass began. startDetection resets it, and so does
	 * each new pass started in makeUseOfNewLocation.
	 */
	protected Long starTime;
	protected int minTimeBetweenUpdates = 0;
	/**
	 * Compared by isBetterLocation against Location.distanceTo, which is in meters. With the
	 * default 0, no fix is ever rejected for being too close.
	 */
	protected int minDistanceBetweenUpdates = 0;
	protected boolean isDetecting = false;

	public abstract void onDetected(Location loc);

	public abstract void onGPSError(String error_message, int error_code);

	public RadarManager(Context appContext) {
		this.appContext = appContext;
		RadarManager.instance = this;
		init();
	}

	public static RadarManager getInstance() {
		// instanceof is false for null, so this returns null until a RadarManager has been
		// constructed.
		return RadarManager.instance instanceof RadarManager ? RadarManager.instance : null;
	}

	public Location getDetectedLocation() {
		return detectedLocation;
	}

	public int getConsideredOld() {
		return consideredOld;
	}

	public void setConsideredOld(int consideredOld) {
		this.consideredOld = consideredOld;
	}

	public long getDetectionTimeOut() {
		return detectionTimeOut;
	}

	public void setDetectionTimeOut(long detectionTimeOut) {
		this.detectionTimeOut = detectionTimeOut;
	}

	public int getMaxDetectionPasses() {
		return maxDetectionPasses;
	}

	public void setMaxDetectionPasses(int maxDetectionPasses) {
		this.maxDetectionPasses = maxDetectionPasses;
	}

	public int getAcceptedAccuracy() {
		return acceptedAccuracy;
	}

	public void setAcceptedAccuracy(int acceptedAccuracy) {
		this.acceptedAccuracy = acceptedAccuracy;
	}

	public boolean isTimeOutStoppable() {
		return isTimeOutStoppable;
	}

	public void setTimeOutStoppable(boolean isTimeOutStoppable) {
		this.isTimeOutStoppable = isTimeOutStoppable;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	protected void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	public boolean isDetecting() {
		return isDetecting;
	}

	protected void setDetecting(boolean isDetecting) {
		this.isDetecting = isDetecting;
	}

	public int getMinTimeBetweenUpdates() {
		return minTimeBetweenUpdates;
	}

	public void setMinTimeBetweenUpdates(int minTimeBetweenUpdates) {
		this.minTimeBetweenUpdates = minTimeBetweenUpdates;
	}

	public int getMinDistanceBetweenUpdates() {
		return minDistanceBetweenUpdates;
	}

	public void setMinDistanceBetweenUpdates(int minDistanceBetweenUpdates) {
		this.minDistanceBetweenUpdates = minDistanceBetweenUpdates;
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	public void init() {
		locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				makeUseOfNewLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}
		};

		// The listener is still created when GPS is off, so startDetection can go on to register
		// it, including for the network provider.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			setLastErrorMessage("Porniti GPS-ul din setarile telefonului!");
			onGPSError("Porniti GPS-ul din setarile telefonului!", RadarManager.RM_GPS_OFFLINE);
		}
	}

	/**
	 * Returns true when the listener was registered, or when detection was already running. In the
	 * second case only the pass timer and counter restart, and nothing is registered again.
	 */
	public boolean startDetection() {
		boolean isStarted = false;
		if (!isDetecting()) {
			setDetecting(true);
			// Both instanceof tests fail on null, so this branch runs only when init has set both
			// the manager and the listener.
			if (locationManager instanceof LocationManager && locationListener instanceof LocationListener) {
				Date timestamp = new Date();
				this.starTime = timestamp.getTime();
				detectionCount = 0;
				try {
					// A zero minimum time and distance has every update delivered. Both providers
					// feed the same listener, so their fixes compete in isBetterLocation.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);
				}
				catch (Exception e) {
					// Not detecting, so a later call registers the listeners again.
					setDetecting(false);
					lastErrorMessage = e.getMessage();
					isStarted = false;
					return isStarted;
				}
				onDetectionStart();
				isStarted = true;
			}
			else {
				// The manager being present here means the listener is the missing one, and the
				// reverse holds for the next test.
				if (locationManager instanceof LocationManager) {
					lastErrorMessage = "No instance of location listener exists!";
				}
				else if (locationListener instanceof LocationListener) {
					lastErrorMessage = "No instance of location manager exists!";
				}
				else {
					lastErrorMessage = "No instance of location manager and it's listener exists!";
				}
				isStarted = false;
				onDetectionStart();
				return isStarted;
			}
		}
		else {
			// Already detecting, so this only opens a fresh timing window with the pass count at
			// zero.
			Date timestamp = new Date();
			this.starTime = timestamp.getTime();
			detectionCount = 0;
			isStarted = true;
			onDetectionStart();
		}
		return isStarted;
	}

	/**
	 * Returns true when detection was not running. It returns false only when detection is running
	 * but there is no manager to unregister from.
	 */
	public boolean stopDetection() {
		boolean isStopped = true;
		if (isDetecting()) {
			if (locationManager instanceof LocationManager) {
				// A single removeUpdates call drops both provider registrations, because both use
				// this one listener.
				locationManager.removeUpdates(locationListener);
				setDetecting(false);
				onDetectionStop();
				detectionCount = 0;
			}
			else {
				lastErrorMessage = "No instance of location manager exists!";
				isStopped = false;
			}
		}
		return isStopped;
	}

	/**
	 * The stop rules run only when a fix arrives, so a silent provider never times out. Example
	 * with the defaults (20 s, 5 passes) and CommonUtilities.CURRENT_LOCATION null: each fix
	 * arriving after its 20 s window raises detectionCount from 0 to 5 and opens a new window. The
	 * first late fix seen with the count at 5 calls stopDetection, so six windows pass before
	 * stopping.
	 */
	protected void makeUseOfNewLocation(Location location) {
		if (this.isBetterLocation(location)) {
			detectedLocation = location;
			this.onDetected(detectedLocation);
		}
		if (this.isTimeOutStoppable()) {
			Date now = new Date();
			long time_passed = now.getTime() - this.starTime;
			if (time_passed > this.detectionTimeOut) {
				// When CommonUtilities.CURRENT_LOCATION is set, detection stops after the first
				// timed-out window instead of retrying.
				if (CommonUtilities.CURRENT_LOCATION == null) {
					if (this.detectionCount > this.maxDetectionPasses - 1) {
						this.stopDetection();
					}
					else {
						this.starTime = now.getTime();
						this.detectionCount++;
					}
				}
				else {
					this.stopDetection();
				}
			}
			// isBetterLocation accepts the first fix, so detectedLocation is set by now. Once the
			// best fix is within acceptedAccuracy meters, detection stops whatever time is left. A
			// second stopDetection call in the same pass returns true and does nothing.
			if (detectedLocation.getAccuracy() <= acceptedAccuracy) {
				this.stopDetection();
			}
		}
	}

	/**
	 * Empty hooks that subclasses may override; startDetection and stopDetection call them.
	 */
	public void onDetectionStart() {

	}

	public void onDetectionStop() {

	}

	/**
	 * Example: a kept fix with 30 m accuracy and a new fix 5 s newer with 15 m accuracy give
	 * accuracyDelta -15, which is more accurate, so the new fix is better. A new fix with 250 m
	 * accuracy from the same provider gives delta 220. That is over 200, so it is rejected even
	 * though it is newer.
	 */
	protected boolean isBetterLocation(Location location) {
		boolean isBetter = true;
		if (detectedLocation == null) {
			return isBetter;
		}
		if (location.distanceTo(detectedLocation) < minDistanceBetweenUpdates) {
			isBetter = false;
			return isBetter;
		}

		long timeDelta = location.getTime() - detectedLocation.getTime();
		// consideredOld defaults to 120000 ms, so a fix more than two minutes newer or older wins
		// or loses outright, before accuracy is compared.
		boolean isSignificantlyNewer = timeDelta > consideredOld;
		boolean isSignificantlyOlder = timeDelta < -consideredOld;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			// If it's been more than two minutes since the detected location, use the new location because the user has likely moved.
			isBetter = true;
			return isBetter;
		}
		else if (isSignificantlyOlder) {
			// If the new location is more than two minutes older, it must be worse
			isBetter = false;
			return isBetter;
		}

		// The cast truncates toward zero, so accuracies differing by less than one meter count as
		// equal. Such a fix then wins only by being newer.
		int accuracyDelta = (int) (location.getAccuracy() - detectedLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), detectedLocation.getProvider());

		if (isMoreAccurate) {
			isBetter = true;
		}
		else if (isNewer && !isLessAccurate) {
			isBetter = true;
		}
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			isBetter = true;
		}
		else isBetter = false;
		return isBetter;
	}

	/**
	 * Two null providers count as the same; one null and one named do not.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
