/*
 * Drives the app's GCM path end to end under Robolectric. The first test starts LoaderActivity and
 * expects the resulting registration to be marked as on the server and to appear in serverLog().
 * The second test broadcasts a GCM receive intent carrying a message, then opens LoaderActivity
 * with the intent saved in the single notification, and expects that message as the last alert.
 * Both tests call runStartedGcmService after the step that starts the service, because Robolectric
 * only records started services and does not run them.
 */
package ro.ixnenia.wuxing.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;

import ro.ixnenia.wuxing.AppTestCase;
import ro.ixnenia.wuxing.ui.LoaderActivity;

public class PushTest extends AppTestCase {

	/** Runs the GCM service that the app's GCM receiver started, as the system would. */
	private static void runStartedGcmService() throws Exception {
		waitUntil(() -> shadowOf(app()).peekNextStartedService() != null);
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		// IntentService hands the intent to its own handler thread, so the effects appear later;
		// that is why callers poll with waitUntil rather than asserting at once.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void startupRegistersTheDeviceOnTheServer() throws Exception {
		Robolectric.buildActivity(LoaderActivity.class).setup();
		runStartedGcmService();

		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app()));
		String regId = GCMRegistrar.getRegistrationId(app());
		assertEquals(regId, CommonUtilities.DEVICE_REG_ID);
		assertTrue(serverLog().contains("Device registered: " + regId));
	}

	@Test
	public void aPushMessageEndsInTheLoadersDialog() throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.setPackage(app().getPackageName());
		push.addCategory(app().getPackageName());
		push.putExtra("message", "Comanda dumneavoastra a plecat spre voi");
		app().sendBroadcast(push);
		runStartedGcmService();

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		final LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class, open).setup().get();

		assertEquals("Comanda dumneavoastra a plecat spre voi", lastAlertMessage());
		// Start-up still ends, within this test.
		waitUntil(() -> loader.isFinishing());
	}
}
