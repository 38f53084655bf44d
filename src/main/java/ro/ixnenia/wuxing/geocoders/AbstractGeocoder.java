/*
 * Runs one reverse-geocoding request per execute call. It fills a URL template with the
 * coordinates and starts an AsyncTask that downloads the reply and passes it to the subclass's
 * processResponse on a background thread. Back on the main thread, postFetchData stores the parsed
 * address, runs the subclass hook, marks the geocoder finished and broadcasts its priority, so a
 * listener can find this geocoder and read getAddress.
 */
package ro.ixnenia.wuxing.geocoders;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.Locale;

import ro.ixnenia.wuxing.utils.ServerUtilities;

public abstract class AbstractGeocoder {
	public static final String ABSTRACT_GEO_CODER_HAS_FINISHED = "ro.ixnenia.android.wuxing.geocoders.finished";
	protected Context mContext;
	protected int mPriority = 0;
	protected String mUrl;
	protected boolean hasFinished = false;
	protected GetReverseGeoData pGetData;
	protected STAddress mAddress;
	protected double pLatitude;
	protected double pLongitude;

	public AbstractGeocoder(Context context, String urlFormat, int priority) {
		mUrl = urlFormat;
		mContext = context;
		mPriority = priority;
	}

	public void execute(double latitude, double longitude) {
		// Locale.US keeps a dot as the decimal separator, so with a %.8f template the latitude
		// 44.5 becomes 44.50000000 on any device locale.
		String url = String.format(Locale.US, mUrl, latitude, longitude);
		pLatitude = latitude;
		pLongitude = longitude;
		hasFinished = false;
		pGetData = new GetReverseGeoData();
		pGetData.execute(new String[] { url, null, null });
	}

	public class GetReverseGeoData extends AsyncTask<String, Void, STAddress> {
		@Override
		protected STAddress doInBackground(String... params) {
			return processResponse(ServerUtilities.getRawResponseFromUrl(params[0]));
		}

		@Override
		protected void onPostExecute(STAddress result) {
			postFetchData(result);
			pGetData = null;
		}
	}

	public GetReverseGeoData getTask() {
		return pGetData;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int mPriority) {
		this.mPriority = mPriority;
	}

	public Context getContext() {
		return mContext;
	}

	public void postFetchData(STAddress result) {
		mAddress = result;
		onPostFetchData();
		// This is set before the broadcast, so a receiver that checks itHasFinished on every
		// geocoder already counts this one as done.
		hasFinished = true;
		// Sent for no address too, so that STLocation knows when every geocoder has answered.
		sendMessage();
	}
	
	protected void sendMessage() {
        Intent intent = new Intent(ABSTRACT_GEO_CODER_HAS_FINISHED);
        intent.setPackage(mContext.getPackageName());
        // The receiver looks the geocoder up by this value, so mPriority must equal the key the
        // geocoder was registered under.
        intent.putExtra("PRIORITY_ID", mPriority);
        mContext.sendBroadcast(intent);
    }

	public boolean itHasFinished() {
		return hasFinished;
	}

	public STAddress getAddress() {
		return mAddress;
	}

	public abstract STAddress processResponse(String rawResponseFromUrl);

	public abstract void onPostFetchData();

}
