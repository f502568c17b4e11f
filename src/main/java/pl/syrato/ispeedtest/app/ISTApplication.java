/*
 * Creates one app-wide analytics tracker from an XML resource when the process starts, with
 * automatic activity tracking and exception reporting turned on.
 */
package pl.syrato.ispeedtest.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import pl.syrato.ispeedtest.R;

public class ISTApplication extends Application {

	public void onCreate() {
		super.onCreate();

		initAnalytics();
	};

	/**
	 * Initialize Global Tracker.
	 */
	private void initAnalytics() {
		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.ga_global_tracker);

		tracker.enableAutoActivityTracking(true);
		tracker.enableExceptionReporting(true);
	}

}
