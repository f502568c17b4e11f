/*
 * Robolectric tests that run the main screen's speed test against the local speed-test server.
 * Each test starts MainActivity, takes the TestEngine from TestHolderFragment, and waits on the
 * main looper while the engine works on its own thread. The tests check the start button's text
 * and clickability, which result rows are visible, the speedometer's chart point, the values
 * posted to the server and the history row saved to the database. They also check how the engine
 * reacts to a lost network, an activity recreate and a stopped server. Some tests stop the server,
 * so it is started again after each test.
 */
package pl.syrato.ispeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.syrato.ispeedtest.app.TestHolderFragment;
import pl.syrato.ispeedtest.app.activity.MainActivity;
import pl.syrato.ispeedtest.engine.TestEngine;
import pl.syrato.ispeedtest.widget.TransferSpeedometer;
import pl.syrato.widget.chart.Point;
import server.SpeedTestServer;

/** The speed test jobs of the main screen, against the stand-in speed-test server. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobsTest {

	/**
	 * Both fields are set by the starting helpers and read inside the wait lambdas.
	 */
	private ActivityController<MainActivity> controller;
	private TestEngine engine;

	@BeforeClass
	public static void startServer() throws Exception {
		// This first start must succeed, or no test below can reach the server.
		assertTrue(SpeedTestServer.start());
	}

	@After
	public void restartServer() throws Exception {
		// Restarts the server for the next test, because several tests stop it.
		SpeedTestServer.start();
	}

	/** Starts the app and waits for its automatic server choice. */
	private MainActivity startAndChooseServer() throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		engine = TestHolderFragment.findTester(controller.get());
		// The engine has chosen a server once it has server info and is no longer running. The
		// extra 200 ms lets the screen show the idle state.
		Looping.idleUntil(() -> engine.getServerInfo() != null && !engine.isRunning());
		Looping.idleFor(200);
		return controller.get();
	}

	private static Button button(MainActivity activity) {
		return (Button) activity.findViewById(R.id.btn_speed_test);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns one letter per row in the order ping, download, upload: V if the row is visible, -
	 * if not. For example, "VV-" means only the upload row is hidden.
	 */
	private static String rows(MainActivity activity) {
		String rows = "";
		for (int id : new int[] { R.id.ping_time_layout, R.id.download_speed_layout, R.id.upload_speed_layout }) {
			rows += activity.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "-";
		}
		return rows;
	}

	private void waitUntilFinished() throws InterruptedException {
		// The extra 300 ms lets the final results reach the views.
		Looping.idleUntil(() -> engine.isFinished());
		Looping.idleFor(300);
	}

	@Test
	public void startChoosesServerAndReadsStart() throws Exception {
		MainActivity activity = startAndChooseServer();

		assertTrue(Arrays.asList("Warsaw, Poland", "Krakow, Poland").contains(engine.getServerInfo()));
		assertEquals(activity.getString(R.string.speedtest_start), button(activity).getText().toString());
		assertTrue(button(activity).isClickable());
	}

	@Test
	public void speedTestRunsStagesAndPostsResult() throws Exception {
		MainActivity activity = startAndChooseServer();
		TransferSpeedometer speedometer = (TransferSpeedometer) activity.findViewById(R.id.view_speedometer);
		Map<String, String> rowsByStage = new HashMap<String, String>();
		double[] maxSpeedAndProgress = new double[2];
		// One-element array so the lambda can update the last seen stage.
		String[] previous = { "" };

		button(activity).performClick();
		Looping.idleUntil(() -> {
			// a stage's rows are taken from its second look, clear of the change of stage
			String stage = button(activity).getText().toString();
			// A stage is recorded only when the same button text is seen on two samples in a row,
			// and only the first such sample is kept. This avoids reading rows taken mid-change.
			if (stage.equals(previous[0])) {
				rowsByStage.putIfAbsent(stage, rows(activity));
			}
			previous[0] = stage;
			// The first chart item carries the speed as xValue and the progress as yValue. The
			// maxima only have to show that both rose above zero.
			Point point = (Point) speedometer.getChartModel().getItems()[0];
			maxSpeedAndProgress[0] = Math.max(maxSpeedAndProgress[0], point.xValue);
			maxSpeedAndProgress[1] = Math.max(maxSpeedAndProgress[1], point.yValue);
			return engine.isFinished();
		});
		Looping.idleFor(300);

		assertEquals("---", rowsByStage.get(activity.getString(R.string.speedtest_pinging)));
		assertEquals("V--", rowsByStage.get(activity.getString(R.string.speedtest_ping_completed)));
		assertEquals("VV-", rowsByStage.get(activity.getString(R.string.speedtest_download_completed)));
		assertEquals("VV-", rowsByStage.get(activity.getString(R.string.speedtest_uploading)));
		assertEquals("VVV", rowsByStage.get(activity.getString(R.string.speedtest_upload_completed)));
		assertTrue(maxSpeedAndProgress[0] > 0);
		assertTrue(maxSpeedAndProgress[1] > 0);

		assertEquals(activity.getString(R.string.speedtest_start), button(activity).getText().toString());
		assertEquals("VVV", rows(activity));
		// This uses the same default-locale format as the screen, with at most two fraction
		// digits. For example, 12.5 shows as "12.5 ms" in a US locale.
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(2);
		assertEquals(format.format(engine.getPingMs()) + " ms", text(activity, R.id.ping_time));
		assertEquals(format.format(engine.getDownloadSpeed()) + " Mbps", text(activity, R.id.download_speed));
		assertEquals(format.format(engine.getUploadSpeed()) + " Mbps", text(activity, R.id.upload_speed));

		Map<String, String> posted = SpeedTestServer.lastResult();
		// The posted speeds are the engine's Mbps times 1024, within 1: 3.5 Mbps posts 3584.
		assertEquals(engine.getDownloadSpeed() * 1024, Integer.parseInt(posted.get("dl")), 1);
		assertEquals(engine.getUploadSpeed() * 1024, Integer.parseInt(posted.get("ul")), 1);
		// The server id is expected to be 1 for the Warsaw server and 2 otherwise.
		assertEquals(engine.getServerInfo().startsWith("Warsaw") ? "1" : "2", posted.get("serverID"));
		assertEquals(String.valueOf(engine.getPingMs()), posted.get("pingTime"));
	}

	@Test
	public void finishedTestIsSavedOnceAndCountedWithInterstitialOnThird() throws Exception {
		MainActivity activity = startAndChooseServer();
		// The count is preset to 2, so this finished test makes it 3, and the interstitial is
		// expected on that third run.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("KEY_NO_OF_TEST_RUNS_WITHOUT_AD", 2).commit();
		Dialog before = ShadowDialog.getLatestDialog();
		long started = System.currentTimeMillis();

		button(activity).performClick();
		waitUntilFinished();
		Looping.idleFor(500);

		TestHolderFragment holder = (TestHolderFragment) activity.getSupportFragmentManager().findFragmentByTag(TestHolderFragment.TAG);
		Cursor cursor = holder.getDatabase().rawQuery("select download, upload, connection, _id from history", null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		// The history row's _id is a millisecond time between the click and now, and the table
		// holds exactly one row.
		assertTrue(cursor.getLong(3) >= started && cursor.getLong(3) <= System.currentTimeMillis());
		assertEquals(engine.getDownloadSpeed(), cursor.getFloat(0), 0.001f);
		assertEquals(engine.getUploadSpeed(), cursor.getFloat(1), 0.001f);
		// The connection column holds the type of the active network at save time.
		assertEquals(((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType(),
				cursor.getInt(2));
		cursor.close();
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("KEY_NO_OF_TEST_RUNS_WITHOUT_AD", 0));
		Dialog interstitial = ShadowDialog.getLatestDialog();
		assertTrue(interstitial != before && interstitial.isShowing());
	}

	@Test
	public void losingNetworkStopsTestUntilItIsBack() throws Exception {
		MainActivity activity = startAndChooseServer();
		button(activity).performClick();
		Looping.idleUntil(() -> engine.isRunning());

		NetworkInfo online = Looping.setNetwork(null);
		// The setNetwork call has already idled 1000 ms, so the engine is expected to have stopped
		// by now.
		assertFalse(engine.isRunning());
		assertEquals(activity.getString(R.string.speedtest_network_unavailable), button(activity).getText().toString());
		assertFalse(button(activity).isClickable());

		// Restoring the saved network info brings back the clickable start button.
		Looping.setNetwork(online);
		assertEquals(activity.getString(R.string.speedtest_start), button(activity).getText().toString());
		assertTrue(button(activity).isClickable());
	}

	@Test
	public void rotationKeepsRunningTestAndPollsItToTheEnd() throws Exception {
		MainActivity activity = startAndChooseServer();
		button(activity).performClick();
		// The test waits until the ping stage is over so that the recreate happens during a
		// transfer.
		Looping.idleUntil(() -> engine.isRunning() && !engine.isPinging());

		MainActivity rotated = controller.recreate().get();
		// The recreated activity gets the same engine object, so the running test survives the
		// rotation.
		assertSame(engine, TestHolderFragment.findTester(rotated));
		// The test waits for the new screen to leave the start text, which shows it has picked up
		// the running test.
		Looping.idleUntil(() -> !button(rotated).getText().toString().equals(rotated.getString(R.string.speedtest_start)));
		waitUntilFinished();

		assertEquals(rotated.getString(R.string.speedtest_start), button(rotated).getText().toString());
		assertEquals("VVV", rows(rotated));
	}

	@Test
	public void failedTransfersEndTheTest() throws Exception {
		MainActivity activity = startAndChooseServer();
		// With the server stopped after the choice, the transfers fail, yet the test still
		// finishes and the chosen server is kept.
		SpeedTestServer.stop();

		button(activity).performClick();
		waitUntilFinished();

		assertNotNull(engine.getServerInfo());
		assertEquals(activity.getString(R.string.speedtest_start), button(activity).getText().toString());
		assertTrue(button(activity).isClickable());

		// the upload fails after a good download
		SpeedTestServer.start();
		button(activity).performClick();
		// The server is stopped once the download is in its inertia phase, so the download has a
		// speed and the upload fails with 0.
		Looping.idleUntil(() -> engine.isDownloadInertia());
		SpeedTestServer.stop();
		waitUntilFinished();

		assertTrue(engine.getDownloadSpeed() > 0);
		assertEquals(0f, engine.getUploadSpeed(), 0f);
		assertEquals(activity.getString(R.string.speedtest_start), button(activity).getText().toString());
	}

	@Test
	public void startWithoutServerListsEndsTheChoice() throws Exception {
		// The server is stopped before the app starts, so fetching the server lists fails. The
		// choice must still finish, with no server info.
		SpeedTestServer.stop();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		engine = TestHolderFragment.findTester(controller.get());
		waitUntilFinished();

		assertEquals(null, engine.getServerInfo());
		assertEquals(controller.get().getString(R.string.speedtest_start), button(controller.get()).getText().toString());
	}
}
