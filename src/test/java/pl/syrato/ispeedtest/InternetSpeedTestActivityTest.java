/*
 * Robolectric tests of the web speed test screen. Each test builds the activity through setup(),
 * lets the main looper run, and then reads the WebView's last loaded URL, the visibility of the
 * WebView and the connectivity text, the main layout background and the dialogs shown.
 * Connectivity changes come from Looping.setNetwork. Skin changes go through the real Settings
 * activity and its ListPreference, followed by a resume of the screen. The first page load is
 * delayed, so the helpers idle long enough for it to happen.
 */
package pl.syrato.ispeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pl.syrato.widget.AdMobView;

@RunWith(RobolectricTestRunner.class)
public class InternetSpeedTestActivityTest {

	/**
	 * Expected page address for a 320 by 458 dp page, with the skin name appended. The runner's
	 * default screen is 320 by 470 dp, and the height here is 12 dp less (470 - 12 = 458), the
	 * same gap as 800 giving 788 in pageSizeIsInDensityIndependentUnits.
	 */
	private static final String PAGE = "http://www.broadbandspeedchecker.co.uk/?width=320&height=458&skin=";

	private ActivityController<InternetSpeedTestActivity> controller;
	private InternetSpeedTestActivity activity;

	/**
	 * setup() drives create, start and resume. The 600 ms idle covers the delayed retry, so the
	 * page is loaded when this returns.
	 */
	private void start() throws InterruptedException {
		controller = Robolectric.buildActivity(InternetSpeedTestActivity.class).setup();
		activity = controller.get();
		Looping.idleFor(600);
	}

	/**
	 * Reads the WebView shadow and returns null while nothing has been loaded yet.
	 */
	private String loadedUrl() {
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	private String connectivityText() {
		return activity.connectivityView.getText().toString();
	}

	@Test
	public void onlineLoadsPageForScreenSizeAfterOneDelayedRetry() throws Exception {
		controller = Robolectric.buildActivity(InternetSpeedTestActivity.class).setup();
		activity = controller.get();
		// After only 100 ms nothing is loaded, which shows that the first load waits for the
		// delayed retry.
		Looping.idleFor(100);
		assertNull(loadedUrl());

		Looping.idleFor(500);
		assertEquals(View.VISIBLE, activity.webView.getVisibility());
		assertEquals(View.GONE, activity.connectivityView.getVisibility());
		// without the flash plugin the bright page is asked for
		assertEquals(PAGE + "bright", loadedUrl());
	}

	/**
	 * Under hdpi a 480 dp width is 720 px, so getting 480 in the URL proves that dp are sent, not
	 * pixels.
	 */
	@Test
	@Config(qualifiers = "w480dp-h800dp-hdpi")
	public void pageSizeIsInDensityIndependentUnits() throws Exception {
		start();
		assertEquals("http://www.broadbandspeedchecker.co.uk/?width=480&height=788&skin=bright", loadedUrl());
	}

	@Test
	public void offlineShowsNetworkUnavailable() throws Exception {
		// The network is cleared before the activity starts, so the first check already finds it
		// offline.
		Looping.setNetwork(null);
		start();

		assertEquals(View.GONE, activity.webView.getVisibility());
		assertEquals(View.VISIBLE, activity.connectivityView.getVisibility());
		assertEquals(activity.getString(R.string.network_unavailable), connectivityText());
	}

	@Test
	public void pageErrorShowsServerError() throws Exception {
		start();
		WebView webView = activity.webView;
		// Calling the client's error callback directly stands for a failed page load without any
		// real network.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", loadedUrl());

		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(activity.getString(R.string.server_error), connectivityText());
	}

	@Test
	public void connectivityBroadcastsSwitchScreenOnlyWhileResumed() throws Exception {
		start();

		// The previous, online NetworkInfo is kept so that it can be restored.
		NetworkInfo online = Looping.setNetwork(null);
		assertEquals(View.GONE, activity.webView.getVisibility());
		assertEquals(activity.getString(R.string.network_unavailable), connectivityText());

		Looping.setNetwork(online);
		assertEquals(View.VISIBLE, activity.webView.getVisibility());
		assertEquals(View.GONE, activity.connectivityView.getVisibility());

		// Once paused, a connectivity broadcast no longer switches the views, so the WebView stays
		// visible.
		controller.pause();
		Looping.setNetwork(null);
		assertEquals(View.VISIBLE, activity.webView.getVisibility());
	}

	/**
	 * Opens Settings through the menu the way a user would, pausing the main screen first. It then
	 * writes the skin through the ListPreference and resumes the main screen so it applies the
	 * stored skin. It returns the colour of the main layout's background.
	 */
	private int chooseSkinAndResume(String skin) throws InterruptedException {
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		controller.pause();
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		((ListPreference) settings.findPreference(activity.getString(R.string.prefs_key_skin))).setValue(skin);
		controller.resume();
		Looping.idleFor(100);
		return ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor();
	}

	@Test
	public void settingsChangeSkinBackgroundAndReloadPage() throws Exception {
		// with the flash plugin installed the page follows the skin
		PackageInfo flash = new PackageInfo();
		// Installing a package with this name makes the page URL follow the skin. Without it the
		// page always asks for bright.
		flash.packageName = "com.adobe.flashplayer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(flash);
		start();
		// With no skin chosen, the first load uses dark.
		assertEquals(PAGE + "dark", loadedUrl());

		assertEquals(activity.getColor(R.color.background_bright), chooseSkinAndResume("bright"));
		assertEquals(PAGE + "bright", loadedUrl());

		assertEquals(activity.getColor(R.color.background_dark), chooseSkinAndResume("dark"));
		assertEquals(PAGE + "dark", loadedUrl());
	}

	@Test
	public void aboutMenuShowsAboutDialog() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_about);

		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The found link view shows that the dialog's content view is the about layout.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.about_developer_link) != null);
	}

	@Test
	public void bannerIsLoadedInAdContainer() throws Exception {
		start();
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.ad_container);

		// The banner is expected as the container's first child, with its own first child visible.
		AdMobView banner = (AdMobView) container.getChildAt(0);
		assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
	}
}
