/*
 * Push callbacks run by the GCM library. Registration and unregistration are passed to
 * ServerUtilities and followed by savePrefs. Each incoming message is logged and posted as a
 * notification that carries the text to LoaderActivity under GCM_MESSAGE.
 */
package ro.ixnenia.wuxing.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.ui.LoaderActivity;

/**
 * Push callbacks: the registration id goes to the server, and a message becomes a notification
 * that opens LoaderActivity, which shows it.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		ServerUtilities.register(context, registrationId);
		CommonUtilities.savePrefs(context);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// The server call is made only when the library records this device as registered there.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
			CommonUtilities.savePrefs(context);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		CommonUtilities.displayMessage(context, message);

		Intent open = new Intent(context, LoaderActivity.class);
		open.putExtra("GCM_MESSAGE", message);
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses a
		// running LoaderActivity by clearing what sits above it.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT and notification id 0 mean a new message
		// replaces both the pending extra and the shown notification of the previous one.
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.top_bar_categories)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification.build());
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("WuXing", "GCM error: " + errorId);
	}
}
