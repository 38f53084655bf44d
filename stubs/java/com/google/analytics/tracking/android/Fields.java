/*
 * Stand-in for Google Analytics v3 (see EasyTracker): the field names the app uses.
 */
package com.google.analytics.tracking.android;

public class Fields {
	public static final String HIT_TYPE = "&t";
	public static final String SCREEN_NAME = "&cd";
}
