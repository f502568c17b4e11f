package pl.syrato.ispeedtest.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Date;

import pl.syrato.ispeedtest.R;
import pl.syrato.ispeedtest.app.AboutDialogFragment;
import pl.syrato.ispeedtest.app.SpeedTestFragment;
import pl.syrato.ispeedtest.app.TestHolderFragment;
import pl.syrato.ispeedtest.app.dialog.info.SpeedCheckerDialog;
import pl.syrato.ispeedtest.app.market.MarketLinks;
import pl.syrato.ispeedtest.app.prefs.AppPreferences;
import pl.syrato.ispeedtest.db.HistoryDb;
import pl.syrato.ispeedtest.engine.TestEngine;
import pl.syrato.ispeedtest.engine.model.SpeedResult;
import pl.syrato.widget.AdMobView;

/**
 * Hosts the speed test fragment and polls the retained TestEngine through posted runnables. Each
 * finished result is saved once, and banner and interstitial ads are shown.
 */
public class MainActivity extends FragmentActivity {

	/** Current visible activity. */
	private static MainActivity current;

	/** Flag that informs if result was already saved. */
	private static boolean resultSaved;

	/** Ad view. */
	protected AdMobView adView;

	/** Interstitial ad. */
	private InterstitialAd interstitialAd;

	/** Internet connectivity event receiver. */
	private ConnectivityReceiver connectivityReceiver;

	/** Flag that informs that back key was pressed - then activity should be finished after ad hides. */
	private boolean backPressed = false;

	/** Flag that informs that a checkTestProgress runnable is waiting to run. */
	private boolean progressCheckPending;

	/** Preferences. */
	private AppPreferences appPreferences;

	/** Listener in charge of finishing Activity after interstitial ad is closed. */
	private AdListener adListener = new AdListener() {
		@Override
		public void onAdClosed() {
			super.onAdClosed();

			// backPressed is only set in onBackPressed, so closing an ad shown after a test leaves
			// the activity open.
			if (backPressed) {
				// finish activity after back was pressed.
				finish();
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);

			// Also finishes on load failure, so a pending back press is not left waiting for an
			// ad.
			if (backPressed) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		com.a.a.d.a(this);

		// Screens up to the large size class are locked to portrait, while xlarge screens keep
		// their orientation. The check avoids requesting portrait again when it is already
		// requested.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_LARGE
				&& getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_main);

		setupUpdateButton();

		initAds();

		// add Tester Holder
		if (getSupportFragmentManager().findFragmentByTag(TestHolderFragment.TAG) == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment holderFragment = Fragment.instantiate(this, TestHolderFragment.class.getName());
			ft.add(holderFragment, TestHolderFragment.TAG).commit();
			holderFragment.setRetainInstance(true);
		}

		// add SpeedTest fragment
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.content, Fragment.instantiate(this, SpeedTestFragment.class.getName()),
					SpeedTestFragment.TAG).commit();
		}

		final MainActivity activity = this;
		// Runs later on the main thread. The current check skips it if this instance was paused or
		// replaced by then.
		getWindow().getDecorView().post(new Runnable() {
			public void run() {
				if (current == activity) {
					// continue a running test or show a finished one
					TestEngine tester = TestHolderFragment.findTester(MainActivity.this);
					// A running test is picked up and polled again, while a finished one is only
					// redrawn.
					if (tester.isRunning()) {
						restartSpeedTest();
					} else if (tester.isFinished()) {
						updateTestFragment();
					}
				}
			}
		});

		// create connectivity event receiver
		connectivityReceiver = new ConnectivityReceiver();

		// Show Speed Checker dialog if necessary
		SpeedCheckerDialog.showIfNeeded(this);

		appPreferences = new AppPreferences(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with reportActivityStop in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/** Apply onClick event to update button. */
	private void setupUpdateButton() {
		View updateButton = findViewById(R.id.btn_update_app);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appPreferences.setShowAppUpgradeDialog(false);
				MarketLinks.openMarketChooser(MainActivity.this);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Set before the interstitial is shown, so adListener finishes the activity when the ad
		// closes.
		backPressed = true;

		if (!showInterstitial()) {
			// the ad listener will finish activity after interstitial, so call
			// super.onBackPressed only if no interstitial shown
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		hideAdView();

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Marks the resumed instance. Runnables posted by a paused or replaced instance check this
		// and do nothing.
		MainActivity.current = this;

		showAdView();
		registerConnectivityReceiver();

		// Check if fragment was destroyed (screen rotation) but TestEngine was
		// not.
		TestEngine tester = TestHolderFragment.findTester(this);
		// Null when the holder fragment has not been added yet.
		if (tester != null) {
			if (tester.isRunning()) {
				// Running new Runnable to call checkTestProgress.
				final MainActivity activity = this;
				// Polling is restarted because the chain in checkTestProgress stops once current
				// was cleared in onPause.
				getWindow().getDecorView().post(new Runnable() {
					public void run() {
						if (current == activity) {
							checkTestProgress();
						}
					}
				});
			} else {
				// When idle with no server info, resetToTestFragment calls startSpeedTest if the
				// fragment exists, which begins a new test.
				if (tester.getServerInfo() == null) {
					resetToTestFragment();
				}
			}
		}
	}

	/** Register receiver that informs when connection changes. */
	private void registerConnectivityReceiver() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
	}

	@Override
	public void onPause() {
		// Paired with registration in onResume. Unregistering a receiver that is not registered
		// throws, so both calls must stay in these callbacks.
		unregisterReceiver(connectivityReceiver);

		hideAdView();

		// Only cleared if still this, so an instance resumed earlier keeps its mark.
		if (MainActivity.current == this) {
			MainActivity.current = null;
		}

		super.onPause();
	}

	public void restartSpeedTest() {
		// resultSaved is static and survives recreation. Clearing it here lets the next finished
		// run be saved once.
		resultSaved = false;

		updateTestFragment();
		checkTestProgress();
	}

	/** Check progress of test performed by {@link TestHolderFragment} and update UI. */
	private void checkTestProgress() {
		// One chain at a time: after a rotation both onCreate and onResume ask for one.
		if (progressCheckPending) return;
		progressCheckPending = true;
		final MainActivity activity = this;
		// Polls every 50 ms, about 20 UI updates per second. The chain stops when the test
		// finishes or stops running, or this activity is no longer current.
		findViewById(R.id.content).postDelayed(new Runnable() {
			@Override
			public void run() {
				progressCheckPending = false;
				if (current == activity) {
					// check if test ended
					TestEngine tester = TestHolderFragment.findTester(MainActivity.this);

					if (tester != null) {
						if (tester.isFinished()) {
							saveResult(tester.getDownloadSpeed(), tester.getUploadSpeed());
						} else {
							if (tester.isRunning()) {
								checkTestProgress();
							}
						}
					}

					// Updated after the check, so the last update of a chain shows the state that
					// ended it.
					updateTestFragment();
				}
			}
		}, 50L);
	}

	/** Update UI of fragment hosted by this Activity. */
	private void updateTestFragment() {
		// update UI only if there is TestHolderFragment
		if (TestHolderFragment.findTester(this) != null) {
			// update SpeedTestFragment if present
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(SpeedTestFragment.TAG);
			if (fragment != null) {
				SpeedTestFragment sfragment = (SpeedTestFragment) fragment;
				sfragment.updateUi();
			}
		}
	}

	/** Count test run, show interstitial if due and
	 * save result to database if it wasn't saved before. */
	private void saveResult(float downloadSpeed, float uploadSpeed) {
		// Counting and the interstitial happen on every call. Only the database insert is guarded
		// by resultSaved.
		appPreferences.incrementTestRuns();

		showInterstitialEveryThird();

		if (getSupportFragmentManager().findFragmentByTag(SpeedTestFragment.TAG) != null) {
			if (current == this) {
				if (!resultSaved) {
					resultSaved = true;

					// save result
					Date date = new Date();
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = cm.getActiveNetworkInfo();
					// -1 when there is no active network
					int ctype = ni != null ? ni.getType() : -1;
					SpeedResult result = new SpeedResult(date, downloadSpeed, uploadSpeed, ctype);

					TestHolderFragment holder = (TestHolderFragment) getSupportFragmentManager().findFragmentByTag(TestHolderFragment.TAG);
					HistoryDb.insertResult(holder.getDatabase(), result);
				}
			}
		}
	}

	private void showInterstitialEveryThird() {
		// Shows when the count is a multiple of 3, including 0.
		if (appPreferences.getTestRunsWithoutAd() % 3 == 0) {
			showInterstitial();
		}
	}

	/** Show SpeedTestFragment for restart. */
	public void showTestFragment() {
		final MainActivity activity = this;
		// If the fragment exists, a new test is started. Otherwise a fresh SpeedTestFragment is
		// put into the content area.
		findViewById(R.id.content).post(new Runnable() {
			@Override
			public void run() {
				if (current == activity) {
					FragmentManager fm = getSupportFragmentManager();
					SpeedTestFragment sfragment = (SpeedTestFragment) fm.findFragmentByTag(SpeedTestFragment.TAG);
					if (sfragment != null) {
						sfragment.startSpeedTest();
					} else {
						fm.beginTransaction().replace(R.id.content,
								Fragment.instantiate(MainActivity.this, SpeedTestFragment.class.getName()),
								SpeedTestFragment.TAG).commit();
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_about:
			showAboutDialog();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/** This method only prepare Activity to display SpeedTestFragment. */
	private void resetToTestFragment() {
		showTestFragment();
	}

	/** Show about dialog. */
	private void showAboutDialog() {
		showDialog(new AboutDialogFragment());
	}

	/** Display given DialogFragment. */
	public void showDialog(DialogFragment dialog) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// An existing "dialog" fragment is removed in the same transaction, so only one is shown
		// at a time. The back stack entry lets Back dismiss it.
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		dialog.show(ft, "dialog");
	}

	/** Init Ads. */
	private void initAds() {
		adView = (AdMobView) findViewById(R.id.main_ad);

		interstitialAd = new InterstitialAd(this);
		// The interstitial is loaded only here, once per activity instance.
		interstitialAd.setAdUnitId(getResources().getString(R.string.admob_ad_unit_id));

		AdRequest.Builder builder = new AdRequest.Builder();

		AdRequest adRequest = builder.build();
		interstitialAd.loadAd(adRequest);

		interstitialAd.setAdListener(adListener);
	}

	/** Show AdView. */
	protected void showAdView() {
		// The banner is loaded again on every resume. hideAdView pauses and hides it on pause and
		// destroy.
		adView.loadAd();
		adView.setVisibility(View.VISIBLE);
	}

	/** Hide AdView. */
	protected void hideAdView() {
		adView.pause();
		adView.setVisibility(View.GONE);
	}

	public boolean showInterstitial() {
		// onBackPressed uses the result to decide whether adListener or the default back handling
		// finishes the activity.
		// A shown ad no longer counts as loaded, so the result is taken before show.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
			return true;
		}

		return false;
	}

	/** Internet connectivity event receiver. */
	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The engine reacts to the change first, then the button text is refreshed, for
			// example Start versus network unavailable.
			TestEngine tester = TestHolderFragment.findTester(MainActivity.this);
			if (tester != null) {
				tester.onNetworkChanged(MainActivity.this);
				updateTestFragment();
			}
		}
	}

}
