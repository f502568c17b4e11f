/*
 * Runs the app under Robolectric as a single test and prints the visible view tree of the chosen
 * screen. The screen's class name comes from the screen system property, with MainActivity as the
 * default. For MainActivity it first waits until the engine has chosen a server. Each printed line
 * shows a view's class name, and, where available, its resource id name, its text, a WebView's
 * last loaded URL or the speedometer's speed and progress. A dialog, if one is showing, is printed
 * after the screen.
 */
package pl.syrato.ispeedtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.syrato.ispeedtest.app.activity.MainActivity;
import pl.syrato.ispeedtest.app.TestHolderFragment;
import pl.syrato.ispeedtest.engine.TestEngine;
import pl.syrato.ispeedtest.widget.TransferSpeedometer;
import pl.syrato.widget.chart.Point;
import server.SpeedTestServer;

/**
 * Starts the app as Android would, under Robolectric: the application, then the screen named by
 * -Dscreen (MainActivity by default), lets the main looper run, and prints what the screen shows.
 * Run with: mvn test -Dtest=Start [-Dscreen=pl.syrato.ispeedtest.InternetSpeedTestActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The printed value is what start() returns.
		System.out.println("stand-in speed-test server started here: " + SpeedTestServer.start());
		// asSubclass fails at once if the named class is not an Activity.
		Class<? extends Activity> screen = Class.forName(System.getProperty("screen", MainActivity.class.getName()))
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		if (activity instanceof MainActivity) {
			TestEngine engine = TestHolderFragment.findTester((MainActivity) activity);
			// the engine chooses its server on a worker thread: let the looper run until it is done
			Looping.idleUntil(() -> engine.getServerInfo() != null && !engine.isRunning());
			System.out.println("server chosen by the engine: " + engine.getServerInfo());
		}
		// One more second of looper time lets delayed work, such as the web screen's retry load,
		// run before printing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("screen: " + screen.getName());
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
	}

	private static void print(View view, String indent) {
		// Views that are not visible are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = view.getClass().getSimpleName();
		// Views without an id have a non-positive id, which has no resource entry name to look up.
		if (view.getId() > 0) {
			line += " #" + view.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view instanceof WebView) {
			line += " loading " + shadowOf((WebView) view).getLastLoadedUrl();
		}
		if (view instanceof TransferSpeedometer) {
			Point point = (Point) ((TransferSpeedometer) view).getChartModel().getItems()[0];
			// The speed is the point's xValue, and the progress is its yValue cut to a whole
			// number.
			line += " speed " + point.xValue + " Mbps, progress " + (int) point.yValue + " %";
		}
		System.out.println(indent + line);
		if (view instanceof ViewGroup) {
			// Children are printed depth first, each one indented two more spaces than its parent.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
