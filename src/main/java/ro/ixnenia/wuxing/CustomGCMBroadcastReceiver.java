/*
 * Points the GCM broadcast receiver at GCMIntentService, so that service handles incoming GCM
 * messages.
 */
package ro.ixnenia.wuxing;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

import ro.ixnenia.wuxing.utils.GCMIntentService;

public class CustomGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}
