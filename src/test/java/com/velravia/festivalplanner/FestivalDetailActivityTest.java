/*
 * Tests the festival detail screen. detail() logs in through the overview test helpers and opens a
 * festival, and tapLineup waits for whichever dialog or activity the line-up button should
 * produce. The tests cover the shown fields, sharing by intent and by a Facebook post, and the
 * credit rules for unlocking a line-up, both online and with the backend offline.
 */
package com.velravia.festivalplanner;

import static com.velravia.festivalplanner.FestivalOverviewActivityTest.message;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.next;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.prefs;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.row;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.text;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import backend.Backend;
import com.facebook.android.Facebook;
import com.velravia.library.SessionEvents;
import java.lang.reflect.Field;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FestivalDetailActivityTest {

	@Before
	public void setUp() {
		Backend.reset();
	}

	/** Logs in, taps the festival in the overview and waits for its details. */
	static FestivalDetailActivity detail(String name, String password, String festivalId) throws Exception {
		FestivalOverviewActivity overview = FestivalOverviewActivityTest.overview(name, password);
		row(overview, festivalId).findViewById(R.id.eventDetailImage).performClick();
		FestivalDetailActivity d = next(overview, FestivalDetailActivity.class);
		// The details arrive after a background load, so a non-empty title marks them as filled
		// in.
		Wait.until(() -> text(d, R.id.eventTitle).length() > 0);
		return d;
	}

	/** Taps the line-up button and waits for the dialog with this title (null: for the next activity). */
	static void tapLineup(FestivalDetailActivity d, String title) throws Exception {
		// Holding the dialog from before the tap makes the wait require a newly shown dialog, not
		// an older one with the same title.
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.lineupBar).performClick();
		// With a null title the wait only peeks at the started activity, leaving it for the
		// caller's getNextStartedActivity.
		Wait.until(() -> title == null ? shadowOf(d).peekNextStartedActivity() != null
				: ShadowAlertDialog.getLatestAlertDialog() != before && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	private static String credits() throws Exception {
		return new JSONObject(Backend.state()).getJSONArray("users").getJSONObject(0).getString("credits");
	}

	@Test
	public void showsDetailsAndSharesOnTwitterAndFacebook() throws Exception {
		FestivalDetailActivity d = detail("festivalfan", "secret1", "1");
		assertEquals("Velvet Valley Festival", text(d, R.id.eventTitle));
		assertEquals("Werchter", text(d, R.id.eventCity));
		// Only the yyyy-mm-dd shape of the date is checked.
		assertTrue(text(d, R.id.eventDate).matches("\\d{4}-\\d\\d-\\d\\d"));
		assertEquals("Two days of rock and pop on three stages in the valley.", text(d, R.id.eventDescription));

		d.findViewById(R.id.buttonTwitter).performClick();
		Intent tweet = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out Velvet Valley Festival"));

		// With a test account set, the share button shows a progress dialog that closes when the
		// post completes. The logged response then holds a post id that begins with the account id
		// and an underscore.
		Facebook.setTestAccount("{\"id\":\"100001\",\"username\":\"fbfan\"}");
		try {
			d.findViewById(R.id.buttonFaceook).performClick();
			Dialog posting = ShadowDialog.getLatestDialog();
			assertTrue(posting.isShowing());
			Wait.until(() -> !posting.isShowing());
			assertTrue(ShadowLog.getLogsForTag("Response").get(0).msg.contains("100001_"));
		} finally {
			Facebook.setTestAccount(null);
			// The screen's listener sits in the static SessionEvents list. It is removed through
			// reflection so that it does not outlive this test and receive later log-in events.
			Field listener = FestivalDetailActivity.class.getDeclaredField("listener");
			listener.setAccessible(true);
			SessionEvents.removeAuthListener((SessionEvents.AuthListener) listener.get(d));
		}
	}

	@Test
	public void opensTheLineupWithACredit() throws Exception {
		// Festival 3 has no line-up, so a dialog titled "Lineup" says so.
		tapLineup(detail("festivalfan", "secret1", "3"), "Lineup");
		assertEquals("There is no lineup for this festival yet", message());

		// brokefan lacks credits; answering yes leads to the account screen, where credits are
		// bought.
		FestivalDetailActivity broke = detail("brokefan", "secret2", "1");
		tapLineup(broke, "Not enough credits");
		yes();
		assertEquals(FestivalAccount.class.getName(), shadowOf(broke).getNextStartedActivity().getComponent().getClassName());
		Backend.setOffline(true); // offline, a cached line-up that is not unlocked can't be bought
		tapLineup(broke, "Unlocking Lineup");
		Backend.setOffline(false);

		FestivalDetailActivity d = detail("festivalfan", "secret1", "1");
		// festivalfan starts with 3 credits and unlocking costs one, leaving 2 in memory and in
		// the cache at once, and on the server later.
		tapLineup(d, "Unlock lineup?");
		yes();
		assertEquals(LineupActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertEquals("2", FestivalPlannerActivity.user.getCredits());
		assertEquals("2", new User(prefs("LineApp").getString("userResponse", "")).getCredits());
		// The server update is asynchronous, so the test waits for it.
		Wait.until(() -> credits().equals("2"));
		// Once a line-up is unlocked, tapping opens it directly with no dialog, hence the null
		// title.
		tapLineup(d, null);
		assertEquals(LineupActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		Backend.setOffline(true); // offline, an unlocked line-up still opens
		tapLineup(d, null);
		assertEquals(LineupActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}
}
