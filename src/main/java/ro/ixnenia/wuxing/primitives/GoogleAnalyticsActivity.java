/*
 * Base screen that starts and stops EasyTracker with the activity lifecycle and sends one app view
 * on every onStart, named by getGAScreenName.
 */
package ro.ixnenia.wuxing.primitives;

import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Reports each screen to Google Analytics under the name the subclass gives.
 */
public abstract class GoogleAnalyticsActivity extends ActionBarActivity {

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Any analytics exception is swallowed so it never breaks onStart.
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.activityStart(this);
			String name = getGAScreenName();
			// A null or empty name falls back to the subclass's simple class name.
			easyTracker.send(MapBuilder.createAppView()
					.set(Fields.SCREEN_NAME, (name != null && name.length() > 0) ? name : getClass().getSimpleName())
					.build());
			// String.valueOf logs the text null rather than throwing when no name was given.
			Log.d("GA", String.valueOf(name));
		} catch (Exception e) {
			// Do nothing
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Pairs with the activityStart call made in onStart.
			EasyTracker.getInstance(this).activityStop(this);
		} catch (Exception e) {
			// Do nothing
		}
	}

	/*
	 * To be implemented by the extending class, in order to set the custom screen name
	 */
	public abstract String getGAScreenName();
}
