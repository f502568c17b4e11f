// Stand-in for Google Analytics' Tracker (not served here): tracks and reports nothing.
package com.google.android.gms.analytics;

public class Tracker {

	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void enableExceptionReporting(boolean enabled) {
	}
}
