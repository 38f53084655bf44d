/*
 * Launcher screen that starts MainActivity for a result without animation and closes itself when
 * that result is 99.
 */
package ro.ixnenia.wuxing.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Stays under MainActivity, which it starts for a result, and closes the app when MainActivity
 * returns 99 (the user chose to leave).
 */
public class PreMainActivity extends ActionBarActivity {

	private static final int MAIN_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped after a recreation, so MainActivity is not started a second time.
		if (savedInstanceState == null) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, MAIN_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request or result code leaves this screen running.
		if (requestCode == MAIN_REQUEST && resultCode == 99) {
			finish();
		}
	}
}
