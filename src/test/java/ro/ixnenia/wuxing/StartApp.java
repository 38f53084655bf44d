/*
 * Starts the app the way its launcher icon does, under Robolectric with a 360x640 dp xhdpi screen
 * and native graphics. It waits for the loader and the next screen to hand over to the main
 * screen, then draws that screen into a PNG file and prints its visible texts. The launcher
 * activity is looked up from the package manager instead of being named in the code, so the start
 * follows what the manifest declares. It uses the waiting and intent-following helpers of the base
 * class.
 */
package ro.ixnenia.wuxing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ro.ixnenia.wuxing.ui.MainActivity;
import ro.ixnenia.wuxing.ui.PreMainActivity;

/**
 * Starts the app as its launcher icon does, under Robolectric, against the replacement server,
 * and prints what the screen shows once start-up ends; target/screenshot.png is that screen.
 * Run by the README's start command, not by the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		// Resolves the launch intent that the package manager builds for the package, so the
		// activity started is the one the manifest marks as the launcher.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		System.out.println("Launcher: " + launcher.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		final Activity loader = Robolectric.buildActivity(launcherClass, launcher).setup().get();
		waitUntil(() -> loader.isFinishing());
		PreMainActivity preMain = follow(loader, PreMainActivity.class).get();
		MainActivity main = follow(preMain, MainActivity.class).get();

		// An always-true condition makes waitUntil run exactly one round, advancing the looper 50
		// ms so that work posted by the main screen can settle before drawing.
		waitUntil(() -> true);
		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. At xhdpi (scale 2) a 360x640 dp screen
		// is 720x1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + main.getClass().getSimpleName());
		printTexts(screen);
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static void printTexts(View view) {
		// Invisible views, and all of their children, are left out, so only what the screen shows
		// is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof AbsListView)
			shadowOf((AbsListView) view).populateItems();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
