/*
 * Checks MyLineupActivity's timetable rules: whether two time slots overlap, sorting of the stored
 * timetable by start time, and the list of latest events. State passes through the "FestivalApp"
 * preferences, which the tests write directly with FestivalOverviewActivityTest.prefs and read
 * back through the helper's getters.
 */
package com.velravia.festivalplanner;

import static com.velravia.festivalplanner.FestivalOverviewActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The personal timetable's rules, through the helper as LineupActivity builds it. */
@RunWith(RobolectricTestRunner.class)
public class MyLineupActivityTest {

	private MyLineupActivity my;

	@Before
	public void setUp() {
		// get() returns the activity without running onCreate or any later lifecycle step; only
		// the eventId 1 extra is set.
		LineupActivity lineup = Robolectric.buildActivity(LineupActivity.class, new Intent().putExtra("eventId", 1)).get();
		my = new MyLineupActivity(lineup, lineup);
	}

	@Test
	public void overlapCountsSharedTimeNotTouchingSlots() throws Exception {
		// Slots that only touch (20:00–21:00, then 21:00–22:00) must not count as overlapping;
		// identical slots and a slot inside another must.
		assertFalse(my.checkOverlappingDates(at("20:00"), at("21:00"), at("21:00"), at("22:00")));
		assertTrue(my.checkOverlappingDates(at("20:00"), at("21:00"), at("20:00"), at("21:00")));
		assertTrue(my.checkOverlappingDates(at("20:00"), at("23:00"), at("21:00"), at("22:00")));
	}

	@Test
	public void timetableIsSortedByStart() throws Exception {
		// Each pass reads the stored array, appends one entry and writes it back, so the store
		// holds 21:00, 19:00, 20:00 in that order; the start time doubles as lineupID so the
		// assertion can show the sorted order.
		for (String start : new String[] {"21:00", "19:00", "20:00"}) {
			prefs("FestivalApp").edit().putString("myTimetable1", my.getMyTimetableArrayJson().put(new JSONObject()
					.put("lineupID", start).put("lineupStartTime", "2030-01-01 " + start + ":00")).toString()).commit();
		}
		my.sortMyTimeTable();
		assertEquals("[19:00, 20:00, 21:00]", ids(my.getMyTimetableArrayList(), "lineupID"));
	}

	@Test
	public void latestListKeepsOtherEntriesWhenOneIsRemoved() throws Exception {
		assertEquals(0, my.getMyLatestTimetableArrayJson().length());
		my.addEventToLatestList(1, "a");
		my.addEventToLatestList(2, "b");
		my.addEventToLatestList(1, "c");
		my.removeEventLatestList();
		// After three adds and one removal, event 1 appears once, after event 2, carrying the
		// image from its last add.
		assertEquals("[2, 1]", ids(my.getMyLatestTimetableArrayList(), "eventId"));
		assertEquals("c", new JSONObject(my.getMyLatestTimetableArrayList().get(1)).getString("eventImageUrl"));
		// A stored value that is not JSON makes the getter return null rather than throw.
		prefs("FestivalApp").edit().putString("myLatestTimetable", "not json").commit();
		assertNull(my.getMyLatestTimetableArrayJson());
	}

	private static String ids(List<String> entries, String key) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String entry : entries) {
			ids.add(new JSONObject(entry).getString(key));
		}
		return ids.toString();
	}

	private static Date at(String time) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-01-01 " + time);
	}
}
