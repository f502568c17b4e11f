/*
 * Robolectric tests of the main screen. The class starts the local speed-test server once, then
 * starts MainActivity through setup() and a short idle. It checks the fragments and buttons, the
 * about dialog and its link intents, and the update button. It also checks the info dialog, whose
 * appearance depends on a start counter and choices kept in the "SpeedCheckerInfoDialog"
 * preferences. Within one test those preferences persist across starts, so the starts in
 * speedCheckerDialogFollowsCounterAndChoices are counted in order. The last test covers the
 * interstitial shown on back.
 */
package pl.syrato.ispeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.syrato.ispeedtest.app.ISTApplication;
import pl.syrato.ispeedtest.app.SpeedTestFragment;
import pl.syrato.ispeedtest.app.TestHolderFragment;
import pl.syrato.ispeedtest.app.activity.MainActivity;
import server.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Started once for the whole class, before any activity asks the engine for servers.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		SpeedTestServer.start();
	}

	/**
	 * The 100 ms idle lets the main looper handle what the activity posts during setup.
	 */
	private static MainActivity start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Looping.idleFor(100);
		return activity;
	}

	@Test
	public void startsWithSpeedTestFragmentAndButton() throws Exception {
		MainActivity activity = start();

		assertTrue(activity.getApplication() instanceof ISTApplication);
		assertNotNull(TestHolderFragment.findTester(activity));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SpeedTestFragment.TAG));
		assertNotNull(activity.findViewById(R.id.btn_speed_test));
	}

	@Test
	public void aboutShowsVersionAndOpensLinks() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		Looping.idleFor(100);
		// The about dialog lives in a support DialogFragment tagged "dialog", and its Dialog is
		// read from that fragment.
		Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();

		assertEquals("1.0", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
		// Each link click starts an ACTION_VIEW intent, read in order from the shadow's started
		// activities.
		dialog.findViewById(R.id.about_copyright_link).performClick();
		Intent contact = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, contact.getAction());
		assertEquals("http://www.provider.example/contact_us.aspx", contact.getDataString());
		dialog.findViewById(R.id.about_developer_link).performClick();
		assertEquals("market://search?q=pub:ExampleDeveloper", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void updateButtonClearsFlagAndOpensMarketChooser() throws Exception {
		MainActivity activity = start();
		// The click must both store false under the upgrade-dialog key and open the store chooser.
		activity.findViewById(R.id.btn_update_app).performClick();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertFalse(prefs.getBoolean("KEY_SHOW_APP_UPGRADE_DIALOG", true));
		assertMarketChooser(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * The started intent must be a chooser that wraps, in EXTRA_INTENT, a VIEW intent for the
	 * app's store page.
	 */
	private static void assertMarketChooser(Intent started) {
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, target.getAction());
		assertEquals("market://details?id=com.example.netmeter", target.getDataString());
	}

	/** Starts the app and returns the Speed Checker dialog it showed, or null. */
	private static AlertDialog startForDialog() throws InterruptedException {
		// The latest alert dialog is compared before and after the start. If it is the same
		// object, or not showing, this start showed nothing and null is returned.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		start();
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		return after != before && after.isShowing() ? after : null;
	}

	private static SharedPreferences dialogPrefs() {
		// The file where the info dialog keeps its counter and its "dont_show" flag.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SpeedCheckerInfoDialog", Context.MODE_PRIVATE);
	}

	/**
	 * The starts run in order: start 1 shows nothing and start 2 shows the dialog. Remind later
	 * leaves starts 3 to 6 silent and shows it again on start 7. Dismissing with no choice shows
	 * it on start 8. Don't download sets dont_show, so starts 9 to 13 show nothing.
	 */
	@Test
	public void speedCheckerDialogFollowsCounterAndChoices() throws Exception {
		assertEquals(null, startForDialog());
		AlertDialog dialog = startForDialog();
		assertNotNull(dialog);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.speedchecker_message),
				shadowOf(dialog).getMessage().toString());

		// Remind later: left to the counter, shown again on the 7th start
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Looping.idleFor(100);
		for (int i = 3; i <= 6; i++) {
			assertEquals("start " + i, null, startForDialog());
		}
		dialog = startForDialog();
		assertNotNull(dialog);

		// closed with no choice: back at the next start
		dialog.dismiss();
		Looping.idleFor(100);
		dialog = startForDialog();
		assertNotNull(dialog);

		// Don't download: never again
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Looping.idleFor(100);
		assertTrue(dialogPrefs().getBoolean("dont_show", false));
		for (int i = 9; i <= 13; i++) {
			assertEquals("start " + i, null, startForDialog());
		}
	}

	@Test
	public void speedCheckerDownloadOpensMarketChooser() throws Exception {
		// This counts as start 1, which shows nothing, so the next start shows the dialog.
		startForDialog();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The positive button sets dont_show and opens the store chooser from the activity built
		// just before.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Looping.idleFor(100);

		assertTrue(dialogPrefs().getBoolean("dont_show", false));
		assertMarketChooser(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backShowsInterstitialAndFinishesAfterIt() throws Exception {
		MainActivity activity = start();
		// Back does not finish at once. It shows the interstitial and finishes only after that is
		// dismissed.
		activity.onBackPressed();

		assertFalse(activity.isFinishing());
		Dialog interstitial = ShadowDialog.getLatestDialog();
		assertTrue(interstitial.isShowing());
		interstitial.dismiss();
		Looping.idleFor(100);
		assertTrue(activity.isFinishing());

		// with no loaded interstitial, the usual back
		MainActivity other = start();
		// Calling showInterstitial directly shows a new dialog, but dismissing it does not finish
		// the activity.
		assertTrue(other.showInterstitial());
		Dialog shown = ShadowDialog.getLatestDialog();
		assertNotSame(interstitial, shown);
		shown.dismiss();
		Looping.idleFor(100);
		assertFalse(other.isFinishing());
		// With the interstitial used, back finishes at once. assertSame shows that no further
		// dialog appeared.
		other.onBackPressed();
		assertTrue(other.isFinishing());
		assertSame(shown, ShadowDialog.getLatestDialog());
	}
}
