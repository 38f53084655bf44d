/*
 * Adds network awareness to the map activity base. A connectivity broadcast receiver, registered
 * in onCreate and unregistered in onDestroy, compares each broadcast with the cached isConnected
 * flag. On a change it shows or hides the no-network overlay, or a Toast when the layout has no
 * overlay, and then calls the subclass hooks onNetworkIsBack or onNetworkIsGone. Subclasses also
 * implement postServerTs, which runs on the UI thread after syncServerTS has fetched the server
 * timestamp in the background.
 */
package ro.ixnenia.wuxing.primitives;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ServerUtilities;

public abstract class AGBaseMapActivity extends AGMapActivity {

	
    protected TextView mTvNoNetworkAction;
    protected TextView mTvNoNetworkMessage;
    protected RelativeLayout mRlNoNetworkOverlay;

    private NetworkReceiver networkReceiver;
    /**
     * Holds the running timestamp task and is cleared in onPostExecute, so it is non-null only
     * while a sync is in flight.
     */
    private AsyncTask<Void, Void, Void> mHTTPReqTask;
    
    // Are we currently connected to a network?
 	protected boolean isConnected = false;
 	protected boolean isOverlayAvailable = false;
 	
 	protected long lastUpdate = 0l;
 	
 	
 	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Seeds the cached state before the receiver starts, so the first broadcast is compared
        // against the real current state.
        isConnected = networkIsAvailable();
        
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver, filter);
    }
 	
 	protected void superReload() {
		// The shared context is replaced only when it is null or not an Activity, so an Activity
		// stored earlier is kept.
		if ((CommonUtilities.appContext == null) || (!(CommonUtilities.appContext instanceof Activity)))
			CommonUtilities.appContext = this;

		CommonUtilities.loadPrefs(this.getApplicationContext());
	}
 	
 	protected void syncServerTS() {
		android.util.Log.d("WuXing", "fac SYNC SERVER TS");
		
		mHTTPReqTask = new AsyncTask<Void, Void, Void>() {
        	@Override
            protected Void doInBackground(final Void... params) {
        		// Runs off the UI thread and scales the server value by 1000, so a return of 5
        		// becomes 5000 in lastUpdate.
        		lastUpdate = ServerUtilities.getServerTS(CommonUtilities.appContext) * 1000l;
        		Log.e("syncServerTS", String.valueOf(lastUpdate));
        		
                return null;
            }
            
            @Override
            protected void onPostExecute(final Void result) {
            	postServerTs();
            	mHTTPReqTask = null;
            }
        };
        // The three null arguments are ignored by doInBackground.
        mHTTPReqTask.execute((Void)null, (Void)null, (Void)null);
	}

 	protected abstract void postServerTs();
 	
 	protected void initOverlay() {
 		
 		mRlNoNetworkOverlay = (RelativeLayout)findViewById(R.id.rlNoNetworkOverlay);
 		mTvNoNetworkAction 	= (TextView)findViewById(R.id.tvNoNetworkAction);
 		mTvNoNetworkMessage = (TextView)findViewById(R.id.tvNoNetworkMessage);
 		
 		// instanceof is false for null, so this is true only when all three views exist in the
 		// current layout with the expected types.
 		isOverlayAvailable = ((mRlNoNetworkOverlay instanceof RelativeLayout) && (mTvNoNetworkAction instanceof TextView) && (mTvNoNetworkMessage instanceof TextView));
 		
 		if (isOverlayAvailable)
 			mRlNoNetworkOverlay.setOnClickListener(new CheckNetworkAvailability());
 	}
 	
    @Override
    protected void onDestroy()
    {
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered; that case is ignored so destruction continues.
    	if (networkReceiver != null)
    		try {
    			this.unregisterReceiver(networkReceiver);
			} catch (IllegalArgumentException e) {}
    		
        
        super.onDestroy();
    }
 	
	// ----------
    // METHOD: checks if there is an active internet connection.
    // ----------
    public boolean networkIsAvailable() {
    	// Stays false when there is no active network or the lookup throws.
    	boolean result = false;
		try {
			android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			android.net.NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				android.net.NetworkInfo.State network = info.getState();
				// CONNECTING counts as available, so this can report true before traffic actually
				// flows.
				if (network == android.net.NetworkInfo.State.CONNECTED || network == android.net.NetworkInfo.State.CONNECTING)
					result = true;
				else
					result = false;
			}
		} catch (Exception e) {
			Log.e("WuXing", e.getMessage());
		}
		return result;
    }

    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            networkChanged(networkInfo);

        }

    }

    /**
     * Acts only on a transition. If the flag is false and a network is present,
     * connectionEstablished runs; if it is true and none is present, connectionLost runs. Repeated
     * broadcasts in the same state only rewrite the flag, so the hooks fire once per change.
     */
    protected void networkChanged(NetworkInfo networkInfo) {
    	if (!isConnected) {
    		if (networkInfo != null)
    			connectionEstablished();
            else
                isConnected = false;
    	} else if (networkInfo == null) 
    			connectionLost();
    		else 
    			isConnected = true;
    }

 	public void connectionEstablished() {
		isConnected = true;
		
		// The overlay views are looked up lazily. The second check reads the result of that
		// attempt and falls back to a Toast when the layout lacks them.
		if (!isOverlayAvailable)
	 		initOverlay();
		
		if (!isOverlayAvailable)
			Toast.makeText(CommonUtilities.appContext, getResources().getString(R.string.network_available_message), Toast.LENGTH_LONG).show();
		else 
			mRlNoNetworkOverlay.setVisibility(View.GONE);
		
		onNetworkIsBack();
    }

    public void connectionLost() {
    	isConnected = false;
    	
    	if (!isOverlayAvailable)
	 		initOverlay();
		
		if (!isOverlayAvailable)
			Toast.makeText(CommonUtilities.appContext, getResources().getString(R.string.no_network_message), Toast.LENGTH_LONG).show();
		else 
			mRlNoNetworkOverlay.setVisibility(View.VISIBLE);
		
		onNetworkIsGone();
    }
    
    /**
     * Tapping the overlay rechecks connectivity and hides it only when a network is found; while
     * still offline the overlay stays as it is.
     */
    class CheckNetworkAvailability implements View.OnClickListener {
		public void onClick(View v) {
			isConnected = networkIsAvailable();
			
			if (isConnected)
				connectionEstablished();
		}
	}

	protected abstract void onNetworkIsBack();

	protected abstract void onNetworkIsGone();
	
	@Override
	protected void onResume() {
		// Refreshes the shared context and preferences before the superclass resumes, and retries
		// the overlay lookup on each resume until the views are found.
		superReload();
		
		if (!isOverlayAvailable)
			initOverlay();
		
		super.onResume();
	}

	
}
