/*
 * Robolectric tests of the festival overview screen. They cover the list loaded from the backend
 * and, offline, from the cached copy, images arriving in the right views, search by name, the
 * genre filter, and favourites with their confirmation when a timetable exists. Each test builds
 * the activity and then polls with Wait.until, because rows, images and backend changes land after
 * setup returns. The static helpers log a user in, read rows by tag or title, and answer dialogs.
 * They are package-visible, and the other test classes import them.
 */
package com.velravia.festivalplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import backend.Backend;
import com.velravia.library.Support;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * RobolectricTestRunner runs each test on the JVM against a simulated Android framework, so
 * activities are built with Robolectric.buildActivity and not launched on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class FestivalOverviewActivityTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test starts from the backend state Backend.reset leaves,
		// even though tests add favourites and users.
		Backend.reset();
	}

	/** Leaves FestivalPlannerActivity.user and "userResponse" as a log-in does, then opens the overview with its list. */
	static FestivalOverviewActivity overview(String name, String password) throws Exception {
		// Asks the checkLogin endpoint directly, with the password passed through Support.md5, so
		// the test gets the same user record the login screen would without driving that screen.
		// Name and password are concatenated unescaped, so they must not need URL encoding.
		String response = new String(new URL("http://festival-backend.example/festival_app/FestivalApp/checkLogin.php?username="
				+ name + "&password=" + Support.md5(password)).openStream().readAllBytes(), "UTF-8");
		FestivalPlannerActivity.user = new User(response);
		// Stores the saved user data under "userResponse" in the "LineApp" preferences. commit()
		// writes synchronously, so the value is in place before the activity below is created.
		prefs("LineApp").edit().putString("userResponse", FestivalPlannerActivity.user.saveData()).commit();
		final FestivalOverviewActivity a = Robolectric.buildActivity(FestivalOverviewActivity.class).setup().get();
		// setup() returns before the list is filled, so callers always get an overview with at
		// least one row.
		Wait.until(() -> titles(a).size() > 0);
		return a;
	}

	/**
	 * Consumes the intent the activity last started and asserts it targets c. It builds c from
	 * that intent so its extras carry over. If nothing was started, the intent is null and
	 * getComponent throws.
	 */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static SharedPreferences prefs(String name) {
		// Mode 0 is Context.MODE_PRIVATE. Every test reads and writes through the application's
		// own preference files.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Answers null while no AlertDialog has been shown yet. String.valueOf turns a missing
		// message into the text "null".
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void yes() {
		// Throws if no AlertDialog has been shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that work posted by the click has run before the caller asserts
		// on its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int drawable(View v) {
		// Gives the resource id the background drawable was created from, so tests can compare it
		// with R.drawable constants.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static List<String> titles(Activity a) {
		List<String> titles = new ArrayList<String>();
		ViewGroup list = (ViewGroup) a.findViewById(R.id.eventLayout);
		// Reads rows in display order and expects every child of eventLayout to contain an
		// eventNameText view.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.eventNameText)).getText().toString());
		}
		return titles;
	}

	static View row(Activity a, String id) {
		// Rows are tagged with their event id, so row(a, "1") finds the first festival's row.
		return a.findViewById(R.id.eventLayout).findViewWithTag(id);
	}

	private static String favorites() throws Exception {
		// Returns the first backend user's favourites as compact JSON text, such as ["1"] or [],
		// which the tests compare as strings.
		return new JSONObject(Backend.state()).getJSONArray("users").getJSONObject(0).getJSONArray("favorites").toString();
	}

	private static Bitmap bitmap(View v) {
		Drawable d = ((ImageView) v).getDrawable();
		// null until the loader sets an image; otherwise the drawable is expected to be a
		// BitmapDrawable.
		return d == null ? null : ((BitmapDrawable) d).getBitmap();
	}

	@Test
	public void listsFestivalsAndShowsTheCachedListOffline() throws Exception {
		Backend.setOffline(true); // the first start offline: nothing cached, not even the genres
		// A user record holding only an id, which is enough for the overview to open.
		FestivalPlannerActivity.user = new User("[{\"id\":\"1\"}]");
		FestivalOverviewActivity first = Robolectric.buildActivity(FestivalOverviewActivity.class).setup().get();
		// With nothing cached there are no rows to wait for, so the test waits for the "setGenres"
		// entry logged under the "genres" tag.
		Wait.until(() -> ShadowLog.getLogsForTag("genres").stream().anyMatch(l -> l.msg.equals("setGenres")));
		assertEquals(0, titles(first).size());
		Backend.setOffline(false);

		FestivalOverviewActivity a = overview("festivalfan", "secret1");
		assertEquals(Arrays.asList("Velvet Valley Festival", "Sunset Beats", "Northern Lights Open Air", "Urban Rhymes",
				"Popcorn Parade", "Bass Camp"), titles(a));
		// The expected text is tomorrow's date in yyyy-MM-dd followed by " - Werchter", so the
		// check holds whichever day the test runs.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + " - Werchter",
				((TextView) row(a, "1").findViewById(R.id.eventLocationDateText)).getText().toString());
		// Waits for the image of row "6", the last row, before the cached list is read.
		Wait.until(() -> bitmap(row(a, "6").findViewById(R.id.eventDetailImage)) != null);
		String cached = prefs("LineApp").getString("JSONgetEventsLimit", "");
		// Points the first image in the cached list at a file that does not exist, so the offline
		// run has an image that cannot load.
		prefs("LineApp").edit().putString("JSONgetEventsLimit", cached.replace("festival1.jpg", "missing.jpg")).commit();

		Backend.setOffline(true);
		// Offline, the list can only come from the "JSONgetEventsLimit" cache, so its titles must
		// equal the online ones.
		FestivalOverviewActivity offline = Robolectric.buildActivity(FestivalOverviewActivity.class).setup().get();
		Wait.until(() -> titles(offline).size() > 0);
		assertEquals(titles(a), titles(offline));
		// the first image can't be had offline; the ones after it still load
		Wait.until(() -> bitmap(row(offline, "6").findViewById(R.id.eventDetailImage)) != null);
	}

	/**
	 * NATIVE graphics mode decodes real pixels, which the pixel comparison below needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSecondLoadWhileImagesLoadPutsEachImageInItsView() throws Exception {
		FestivalOverviewActivity a = overview("festivalfan", "secret1");
		// EventImageLoader is an inner class, so it is created on the activity instance; it is
		// loaded independently of the list's own loader.
		FestivalOverviewActivity.EventImageLoader loader = a.new EventImageLoader();
		ImageView first = new ImageView(a), second = new ImageView(a);
		// The final argument is false for both images.
		loader.addImage(first, "http://festival-api.example/festival_app/FestivalApp/images/festival2.jpg", false);
		loader.addImage(second, "http://festival-api.example/festival_app/FestivalApp/images/festival3.jpg", false);
		loader.startLoading();
		loader.startLoading(); // as a search does while the list's images still load
		// An empty loadObjects queue means both requests have been handled.
		Wait.until(() -> loader.loadObjects.isEmpty());
		// Different pixels at (0, 0) show that each view got its own image, not both the same one.
		assertNotEquals(bitmap(first).getPixel(0, 0), bitmap(second).getPixel(0, 0));
	}

	@Test
	public void searchesByNameAndFiltersByGenre() throws Exception {
		FestivalOverviewActivity a = overview("festivalfan", "secret1");
		// The search field only works once its layout is shown.
		a.findViewById(R.id.showSearchLayoutButton).performClick();
		((EditText) a.findViewById(R.id.searchEditText)).setText("beat");
		a.findViewById(R.id.searchButtonImageButton).performClick();
		// "beat" matches the title "Sunset Beats" despite the case difference.
		Wait.until(() -> titles(a).equals(Arrays.asList("Sunset Beats")));
		// The back key, pressed and released, clears the search and restores all six rows instead
		// of closing the screen, as the isFinishing check confirms.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Wait.until(() -> titles(a).size() == 6);
		assertFalse(a.isFinishing());

		a.findViewById(R.id.imageButtonGenreFilter).performClick();
		ViewGroup genres = (ViewGroup) a.findViewById(R.id.genreLayoutEditAccount);
		assertEquals(View.VISIBLE, genres.getVisibility());
		genres.findViewWithTag("4").performClick(); // Hip Hop
		// Only festivals of that genre remain, in list order.
		Wait.until(() -> titles(a).equals(Arrays.asList("Urban Rhymes", "Bass Camp")));
	}

	@Test
	public void favouritesAndMyLineups() throws Exception {
		FestivalOverviewActivity a = overview("festivalfan", "secret1");
		View fav = row(a, "1").findViewById(R.id.festival_favorite);
		fav.performClick();
		// The button's background switches to the active drawable at once, before the backend has
		// answered.
		assertEquals(R.drawable.button_fv_active, drawable(fav));
		// Favouriting writes an entry for event "1" into "myLatestTimetable" in the "FestivalApp"
		// preferences.
		assertTrue(prefs("FestivalApp").getString("myLatestTimetable", "").contains("\"eventId\":\"1\""));
		// The backend update arrives later, so the test polls for it.
		Wait.until(() -> favorites().equals("[\"1\"]"));

		// The line-up bar switches the list to favourites only and retitles the screen.
		a.findViewById(R.id.lineupBar).performClick();
		assertEquals(Arrays.asList("Velvet Valley Festival"), titles(a));
		assertEquals("My line-ups", text(a, R.id.titleLabel));

		// A saved timetable for event 1 makes unfavouriting ask for confirmation.
		prefs("FestivalApp").edit().putString("myTimetable1", "[{\"lineupID\":\"103\"}]").commit();
		fav.performClick();
		assertEquals("Are you sure?", message());
		// Cancelling must leave the button, the timetable and "myLatestTimetable" as they were.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(R.drawable.button_fv_active, drawable(fav));
		assertTrue(prefs("FestivalApp").contains("myTimetable1"));
		assertTrue(prefs("FestivalApp").getString("myLatestTimetable", "").contains("\"eventId\":\"1\""));
		fav.performClick();
		// Confirming removes the timetable, resets the button and empties "myLatestTimetable" to
		// "[]".
		yes();
		assertFalse(prefs("FestivalApp").contains("myTimetable1"));
		assertEquals(R.drawable.button_fv, drawable(fav));
		assertEquals("[]", prefs("FestivalApp").getString("myLatestTimetable", ""));
		Wait.until(() -> favorites().equals("[]"));

		// With no timetable saved, a second unfavourite needs no confirmation and takes effect at
		// once.
		fav.performClick();
		Wait.until(() -> favorites().equals("[\"1\"]"));
		fav.performClick();
		assertEquals(R.drawable.button_fv, drawable(fav));
		assertEquals("[]", prefs("FestivalApp").getString("myLatestTimetable", ""));
		Wait.until(() -> favorites().equals("[]"));
		a.findViewById(R.id.lineupBar).performClick();
		// With no favourites left, the line-up bar answers with a message instead of a list.
		assertEquals("No personal line-ups created yet...", message());
	}
}
