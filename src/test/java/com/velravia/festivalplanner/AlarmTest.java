/*
 * Stores a pick under a line-up id in the "Lineup" preferences, then sends Alarm a broadcast
 * carrying artist and lineupid extras. It runs the main looper so the receiver executes, then
 * checks that the first posted notification says the artist starts in 10 minutes and that the pick
 * is gone.
 */
package com.velravia.festivalplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	@Test
	public void reminderNotifiesAndClearsThePick() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences picks = app.getSharedPreferences("Lineup", 0);
		picks.edit().putString("103", "103").commit();
		app.sendBroadcast(new Intent(app, Alarm.class).putExtra("artist", "Neon Harbour").putExtra("lineupid", "103"));
		// The broadcast is delivered on the main looper, so idling it makes the receiver run
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Neon Harbour is starting in 10 minutes!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(picks.contains("103"));
	}
}
