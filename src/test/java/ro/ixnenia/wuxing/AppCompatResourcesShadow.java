/*
 * Robolectric shadow that replaces Resources.getDrawableInflater with one built on the class
 * loader that loaded Resources itself inside the sandbox.
 */
package ro.ixnenia.wuxing;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

/**
 * The host's fix for appcompat 23's resource wrapper, which Android 9 and later give the JVM's
 * system class loader: under Robolectric that loader holds android.jar uninstrumented, so
 * framework drawables such as a ProgressBar's would not inflate. Drawables are loaded by the
 * sandbox's class loader instead.
 */
@Implements(Resources.class)
public class AppCompatResourcesShadow extends ShadowResources {

	/**
	 * Robolectric injects the real Resources object this shadow stands for.
	 */
	@RealObject
	private Resources resources;
	private DrawableInflater inflater;

	@Implementation
	public DrawableInflater getDrawableInflater() {
		// Created once per shadowed Resources and reused on later calls.
		if (inflater == null)
			inflater = new DrawableInflater(resources, Resources.class.getClassLoader());
		return inflater;
	}
}
