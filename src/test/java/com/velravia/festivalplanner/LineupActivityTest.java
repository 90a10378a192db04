/*
 * Robolectric tests of the line-up screen. They cover its pages per stage with the day chooser,
 * notify-me building a personal timetable with scheduled reminders, and cached, missing or
 * unreachable line-ups ending the progress dialog. lineup goes through the festival detail screen
 * and unlocks the line-up for a credit; open starts the screen directly with an "eventId" extra.
 * cells and artists read one page of _layout, where page 0 is the personal timetable and each
 * stage's page follows.
 */
package com.velravia.festivalplanner;

import static com.velravia.festivalplanner.FestivalOverviewActivityTest.drawable;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.message;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.next;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.prefs;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.text;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.yes;
import static com.velravia.festivalplanner.FestivalRegisterActivityTest.spinning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.Backend;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Runs on the JVM with Robolectric's simulated framework, including its alarm manager shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class LineupActivityTest {

	@Before
	public void setUp() {
		// Every test starts from the backend state Backend.reset leaves.
		Backend.reset();
	}

	/** Opens the festival's line-up from its detail screen, unlocking it for a credit. */
	private static LineupActivity lineup(String festivalId) throws Exception {
		FestivalDetailActivity d = FestivalDetailActivityTest.detail("festivalfan", "secret1", festivalId);
		// Taps the line-up expecting the "Unlock lineup?" question; yes confirms it and idles the
		// main looper.
		FestivalDetailActivityTest.tapLineup(d, "Unlock lineup?");
		yes();
		return loaded(next(d, LineupActivity.class));
	}

	private static LineupActivity loaded(LineupActivity l) throws Exception {
		// stageText stays empty until the line-up has loaded.
		Wait.until(() -> text(l, R.id.stageText).length() > 0);
		return l;
	}

	private static LineupActivity open(int eventId) {
		return Robolectric.buildActivity(LineupActivity.class, new Intent().putExtra("eventId", eventId)).setup().get();
	}

	private static List<View> cells(LineupActivity l, int page) {
		// A page's first child is the column of performances. Children without a cellTitle are
		// skipped, so only artist cells count.
		ViewGroup column = (ViewGroup) ((ViewGroup) l._layout.getChildAt(page)).getChildAt(0);
		List<View> cells = new ArrayList<View>();
		for (int i = 0; i < column.getChildCount(); i++) {
			if (column.getChildAt(i).findViewById(R.id.cellTitle) != null) cells.add(column.getChildAt(i));
		}
		return cells;
	}

	private static List<String> artists(LineupActivity l, int page) {
		List<String> names = new ArrayList<String>();
		for (View cell : cells(l, page)) names.add(((TextView) cell.findViewById(R.id.cellTitle)).getText().toString());
		return names;
	}

	private static View notifyButton(LineupActivity l, int page, String artist) {
		// If the artist is not on the page, indexOf gives -1 and get throws.
		return cells(l, page).get(artists(l, page).indexOf(artist)).findViewWithTag("notifyButton");
	}

	private static void drag(View v, int... xs) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			// The first x is the press, the last the release, and any in between are moves, 400 ms
			// apart at y = 100. So drag(pager, 250, 230, 60, 60) presses at 250, moves to 230 and
			// 60, and releases at 60: a 190-pixel swipe to the left.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 * i, action, xs[i], 100, 0));
		}
	}

	@Test
	public void showsStagesByDayWithTheDayChooser() throws Exception {
		LineupActivity l = lineup("1");
		View pager = (View) l._layout.getParent();
		// Idles so the pager's initial scroll to the first stage has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Main Stage", text(l, R.id.stageText));
		// 320 is one page to the right of the timetable page.
		assertEquals(320, pager.getScrollX());
		assertEquals(1 + 3, ((ViewGroup) l.findViewById(R.id.lineupLayout)).getChildCount());
		assertEquals(Arrays.asList("The Rolling Pebbles", "Neon Harbour"), artists(l, 1));
		assertEquals(Arrays.asList("Paper Kites United", "Velvet Thunder"), artists(l, 2));
		// A leftward swipe moves one page on, from the first stage to the second.
		drag(pager, 250, 230, 60, 60);
		assertEquals("Second Stage", text(l, R.id.stageText));
		l.findViewById(R.id.myTimetableButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("My Timetable", text(l, R.id.stageText));
		// The timetable button scrolls back to page 0.
		assertEquals(0, pager.getScrollX());

		l.findViewById(R.id.imageButtonSelectDay).performClick();
		ViewGroup days = (ViewGroup) l.findViewById(R.id.selectDayLinearLayout);
		assertEquals(View.VISIBLE, ((View) days.getParent()).getVisibility());
		// Festival 1 has two days. Choosing the second starts a new LineupActivity showing that
		// day's artists.
		assertEquals(2, days.getChildCount());
		days.getChildAt(1).performClick();
		LineupActivity day2 = loaded(next(l, LineupActivity.class));
		assertEquals(Arrays.asList("Glass Lanterns", "The Midnight Owls"), artists(day2, 1));

		LineupActivity oneDay = lineup("2");
		// A one-day festival hides the day chooser and the day title.
		Wait.until(() -> oneDay.findViewById(R.id.imageButtonSelectDay).getVisibility() == View.GONE);
		assertEquals(View.GONE, oneDay.findViewById(R.id.dayTitle).getVisibility());
	}

	@Test
	public void notifyMeBuildsTheTimetableWithReminders() throws Exception {
		LineupActivity l = lineup("1");
		ShadowAlarmManager alarms = shadowOf(l.getSystemService(AlarmManager.class));
		View neon = notifyButton(l, 1, "Neon Harbour");
		neon.performClick();
		// Choosing an artist adds them to the timetable page and sets the badge to "1".
		assertEquals(Arrays.asList("Neon Harbour"), artists(l, 0));
		assertEquals("1", text(l, R.id.notificationText));
		assertEquals(View.VISIBLE, l.findViewById(R.id.notificationText).getVisibility());
		assertEquals(R.drawable.button_notify_on, drawable(neon));
		// The reminder must fire tomorrow at 19:50:00.000 exactly, so seconds and milliseconds are
		// zeroed to match. The alarm targets the Alarm class.
		Calendar reminder = Calendar.getInstance();
		reminder.add(Calendar.DAY_OF_MONTH, 1);
		reminder.set(Calendar.HOUR_OF_DAY, 19);
		reminder.set(Calendar.MINUTE, 50);
		reminder.set(Calendar.SECOND, 0);
		reminder.set(Calendar.MILLISECOND, 0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(reminder.getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals(Alarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		notifyButton(l, 2, "Velvet Thunder").performClick();
		// An overlapping choice is still added, so the badge reaches "2", but a warning is shown.
		assertEquals("Two selected artists overlap", message());
		assertEquals("2", text(l, R.id.notificationText));

		// Choosing Neon Harbour again removes it and its alarm. The remaining alarm carries
		// lineupid "107".
		neon.performClick();
		assertEquals(Arrays.asList("Velvet Thunder"), artists(l, 0));
		assertEquals(R.drawable.button_notify_me, drawable(neon));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("107", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("lineupid"));

		LineupActivity sunset = lineup("2");
		notifyButton(sunset, 1, "Sunset Sisters").performClick();
		// An artist whose performance has begun cannot be chosen.
		assertEquals("This performance has already started", message());
	}

	@Test
	public void anEndedMissingOrUnreachableLineupEndsTheProgressDialog() throws Exception {
		// Caches, under the key the screen reads, a line-up whose only performance ended in 2013.
		prefs("FestivalApp").edit().putString("JSONgetLineupOnEventId.php?eventId=1", "[{\"stage\":\"Main Stage\",\"lineup\":[{\"id\":\"101\","
				+ "\"artistId\":\"11\",\"name\":\"Yesterday's Heroes\",\"imagePath\":\"\",\"beginTime\":\"2013-06-01 18:00:00\",\"endTime\":\"2013-06-01 19:00:00\"}]}]").commit();
		Backend.setOffline(true); // the cached line-up, every performance of it ended
		LineupActivity ended = open(1);
		// Waits for the layout to exist and for the progress dialog to end.
		Wait.until(() -> ended._layout != null && !spinning());
		assertEquals("Day", text(ended, R.id.dayTitle));
		// With every performance over, the page shows only the placeholder "To create your own
		// timetable" under the title "Day".
		assertEquals(Arrays.asList("To create your own timetable"), artists(ended, 0));

		// Offline with nothing cached, the screen reports the missing connection and stops
		// spinning.
		open(2); // nothing cached
		Wait.until(() -> "You don't seem to have an internet connection. Please connect to the internet and try again.".equals(message()));
		assertFalse(spinning());

		Backend.setOffline(false);
		open(3);
		// Online, festival 3 has no line-up, which must also end the progress dialog.
		Wait.until(() -> "There is no line-up for this festival.".equals(message()) && !spinning());
	}
}
