/*
 * Fragment base that sends a Google Analytics app-view hit each time the fragment resumes inside a
 * BaseActivity. Subclasses supply the screen name, and any error during tracking is swallowed.
 */
package ro.ixnenia.wuxing.primitives;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public abstract class GoogleAnalyticsFragment extends Fragment {
	
	@Override	
	public void onResume() {
		super.onResume();
		try{
			if(getActivity() instanceof BaseActivity){
				EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				easyTracker.activityStart(getActivity());
				// The screen name goes in the "&cd" field; a null or empty name from the subclass
				// falls back to the fragment's simple class name.
				easyTracker.send(MapBuilder
					.createAppView()
					.set("&cd", (getGAScreenName() != null && getGAScreenName().length() > 0)? getGAScreenName() : this.getClass().getSimpleName())
					.build());
				Log.d("GA", getGAScreenName());
			}
		} catch(Exception e){
			//Do nothing
		}
	}
	
	/*
     * To be implemented by the extending class, in order to set the custom screen name
     */
    public abstract String getGAScreenName();
}
