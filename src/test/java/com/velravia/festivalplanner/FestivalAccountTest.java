/*
 * Runs the account screen against the test backend, which is reset before each test. openAccount
 * logs in by fetching checkLogin directly, stores the user the way the login screen leaves it, and
 * goes from the overview to the account screen. The first test checks the shown fields, the genre
 * rows and grey background that load in the background, and where each button leads. The second
 * drives purchases through the buy dialog and MenuMarket, with test billing off and then on, and
 * checks the credits on screen, on the server and in the cached user.
 */
package com.velravia.festivalplanner;

import static com.velravia.festivalplanner.FestivalOverviewActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import backend.Backend;
import com.velravia.library.Support;
import java.io.InputStream;
import java.net.URL;
import net.robotmedia.billing.helper.AbstractBillingActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FestivalAccountTest {

	/**
	 * Imported statically by the edit-account tests as the base for direct requests and expected
	 * avatar URLs.
	 */
	static final String BASE = "http://festival-api.example/festival_app/FestivalApp/";

	@Before
	public void setUp() {
		// Restores the backend's data so that credits, passwords or genres changed in one test do
		// not leak into the next.
		Backend.reset();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void accountShowsUserAndItsButtonsLeadOn() throws Exception {
		// Two cached timetable entries make the favourites count read "2".
		RuntimeEnvironment.getApplication().getSharedPreferences("FestivalApp", 0).edit()
				.putString("myLatestTimetable", "[{\"eventId\":\"1\"},{\"eventId\":\"2\"}]").commit();
		final FestivalAccount a = openAccount();
		final TableRow row1 = (TableRow) a.findViewById(R.id.tableRowUserGenre1), row2 = (TableRow) a.findViewById(R.id.tableRowUserGenre2);
		// Genres and the profile picture load in the background, so the test waits for the second
		// genre row and the background image before asserting.
		Wait.until(() -> row2.getChildCount() == 1 && ((ImageView) a.findViewById(R.id.userProfilePictureBackground)).getDrawable() != null);
		assertEquals("festivalfan", text(a, R.id.titleLabel));
		assertEquals("3", text(a, R.id.TextViewProfileAmountCredits));
		assertEquals("2", text(a, R.id.textViewFavorites));
		assertEquals("Rock", ((TextView) row1.getChildAt(0).findViewById(R.id.userGenreTextView)).getText().toString());
		assertEquals("Pop", ((TextView) row2.getChildAt(0).findViewById(R.id.userGenreTextView)).getText().toString());
		Bitmap photo = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.userProfilePictureBackground)).getDrawable()).getBitmap();
		int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
		// Equal channels in the centre pixel show that the background was drawn greyed.
		assertTrue("grey background", Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));

		a.findViewById(R.id.imageViewButtonTopBarEdit).performClick();
		// getNextStartedActivity consumes the intent, so each later call sees only activities
		// started after it.
		assertEquals(FestivalEditAccount.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.imageButtonAccountDone).performClick();
		assertEquals(FestivalOverviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Done both starts the overview and finishes the account screen.
		assertTrue(a.isFinishing());
		a.findViewById(R.id.ImageButtonLeaveAccount).performClick();
		Intent leave = shadowOf(a).getNextStartedActivity();
		assertEquals(FestivalPlannerActivity.class.getName(), leave.getComponent().getClassName());
		// remembered credentials are filled in, but no log-in starts (no progress dialog)
		a.getSharedPreferences("rememberMe", 0).edit().putString("username", "festivalfan").putString("password", "secret1").commit();
		// Keeping the latest dialog from before the login screen is built lets assertSame show
		// that no new dialog appeared.
		Dialog before = ShadowDialog.getLatestDialog();
		FestivalPlannerActivity login = Robolectric.buildActivity(FestivalPlannerActivity.class, leave).setup().get();
		assertEquals("festivalfan", text(login, R.id.usernameTextField));
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void buyCreditsFailsUnpaidAndAddsOneOrThreeWhenPaid() throws Exception {
		final FestivalAccount a = openAccount();
		// With test payments off, the purchase fails: an error dialog appears and the credits stay
		// 3 on screen and on the server.
		buy(a, DialogInterface.BUTTON_POSITIVE);
		assertEquals("An error has occured while purchasing credits. Please try again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("3", text(a, R.id.TextViewProfileAmountCredits));
		assertEquals("3", serverUser().getString("credits"));

		// Switched on inside try/finally so that a failing assertion cannot leave payments on for
		// later tests.
		AbstractBillingActivity.setTestPurchasesPay(true);
		try {
			buy(a, DialogInterface.BUTTON_POSITIVE);
			// The positive choice adds one credit (3 to 4) and the neutral choice adds three (4 to
			// 7); the server is updated asynchronously, hence the waits.
			Wait.until(() -> text(a, R.id.TextViewProfileAmountCredits).equals("4") && serverUser().getString("credits").equals("4"));
			buy(a, DialogInterface.BUTTON_NEUTRAL);
			Wait.until(() -> text(a, R.id.TextViewProfileAmountCredits).equals("7") && serverUser().getString("credits").equals("7"));
		} finally {
			AbstractBillingActivity.setTestPurchasesPay(false);
		}
		// The cached user response is updated along with the screen and the server.
		assertEquals("7", new User(a.getSharedPreferences("LineApp", 0).getString("userResponse", "")).getCredits());
	}

	private static void buy(FestivalAccount a, int choice) {
		a.findViewById(R.id.imageButtonProfileBuyMore).performClick();
		assertEquals("Purchase Credits", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(choice).performClick();
		// Idling runs what the click posted, so the market intent has been started. Building
		// MenuMarket from that intent carries out the purchase.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildActivity(MenuMarket.class, shadowOf(a).getNextStartedActivity()).setup();
	}

	/** Logs festivalfan in as the login screen leaves it, opens the overview and taps its profile picture. */
	static FestivalAccount openAccount() throws Exception {
		// Sends the md5 of the password, as the login screen does, and keeps the raw answer so the
		// same text can be cached and parsed.
		String answer = new String(get(BASE + "checkLogin.php?username=festivalfan&password=" + Support.md5("secret1")), "UTF-8");
		FestivalPlannerActivity.user = new User(answer);
		RuntimeEnvironment.getApplication().getSharedPreferences("LineApp", Context.MODE_PRIVATE).edit().putString("userResponse", answer).commit();
		FestivalOverviewActivity overview = Robolectric.buildActivity(FestivalOverviewActivity.class).setup().get();
		overview.findViewById(R.id.userProfilePictureButton).performClick();
		return Robolectric.buildActivity(FestivalAccount.class, shadowOf(overview).getNextStartedActivity()).setup().get();
	}

	static JSONObject serverUser() throws Exception {
		// The first user of the backend state, the account these tests log in as.
		return new JSONObject(Backend.state()).getJSONArray("users").getJSONObject(0);
	}

	static byte[] get(String url) throws Exception {
		// try-with-resources closes the stream; readAllBytes returns the whole body.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
