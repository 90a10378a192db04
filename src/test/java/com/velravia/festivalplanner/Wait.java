/*
 * Polls a condition for up to 15 seconds, running the main looper's queued tasks before each check
 * so that results posted from other threads get handled, and sleeps 20 ms between tries.
 */
package com.velravia.festivalplanner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.Callable;

/** Runs the main looper while the app's background threads talk to the backend stand-in. */
final class Wait {
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
