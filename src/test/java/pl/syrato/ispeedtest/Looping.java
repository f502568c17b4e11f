/*
 * Helpers that advance Robolectric's paused main looper in small steps while sleeping real time.
 * This lets work done on other threads post back to the main thread and be handled. setNetwork
 * builds on idleFor to deliver connectivity broadcasts.
 */
package pl.syrato.ispeedtest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Lets the main looper run beside the engine's worker thread. */
public class Looping {

	/**
	 * Each round sleeps 20 ms of real time and then runs 50 ms of looper time. ms is covered in 50
	 * ms steps and rounded up: 600 gives 12 rounds, and 120 gives 3 rounds, which is 150 ms.
	 */
	public static void idleFor(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// The deadline is 60 s of wall-clock time. The condition is checked before every 50 ms
		// step.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idleFor(50);
		}
	}

	/** Sets the active network, broadcasts the change and lets it be handled; returns the previous one. */
	public static NetworkInfo setNetwork(NetworkInfo info) throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo previous = cm.getActiveNetworkInfo();
		// A null info means no active network.
		shadowOf(cm).setActiveNetworkInfo(info);
		// The broadcast makes registered receivers re-read the network. The 1000 ms idle then lets
		// them and anything they post run before the caller asserts.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(1000);
		return previous;
	}
}
