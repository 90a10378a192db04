/*
 * Robolectric tests of the login screen. They cover the launcher entry, password login that sends
 * the stored push key, refusal of wrong credentials and of answers that are not user records,
 * offline login from a cached account, remember-me, and Facebook login and registration. start
 * builds the login activity, logIn fills both fields and clicks login, and next waits for and
 * consumes the activity the screen starts. Facebook answers come from Facebook.setTestAccount or
 * FestivalPlannerActivity.responseBodyFb. The auth listeners are removed in finally, because
 * SessionEvents holds them statically across tests.
 */
package com.velravia.festivalplanner;

import static com.velravia.festivalplanner.FestivalOverviewActivityTest.message;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import backend.Backend;
import com.facebook.android.Facebook;
import com.velravia.library.SessionEvents;
import com.velravia.library.Support;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs every test in a simulated Android framework on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class FestivalPlannerActivityTest {

	@Before
	public void setUp() {
		// Gives each test the backend state Backend.reset leaves, because several tests create
		// users or change what the backend holds.
		Backend.reset();
	}

	@Test
	public void launcherOpensLoginScreen() {
		// Uses the package manager's launch intent, so the check covers the manifest's launcher
		// entry and not just the class.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.velravia.festivalplanner");
		assertEquals(FestivalPlannerActivity.class.getName(), launch.getComponent().getClassName());
		FestivalPlannerActivity activity = Robolectric.buildActivity(FestivalPlannerActivity.class, launch).setup().get();
		assertNotNull((EditText) activity.findViewById(R.id.usernameTextField));
		assertNotNull((EditText) activity.findViewById(R.id.passwordTextField));
		// Each id must be an ImageButton; any other view type fails the cast with a
		// ClassCastException.
		for (int id : new int[] {R.id.loginButton, R.id.registerButton, R.id.facebookButton, R.id.rememberMeButtonOverlay}) {
			assertNotNull((ImageButton) activity.findViewById(id));
		}
	}

	@Test
	public void loginLandsOnOverviewAndSendsPushKeyWrongPasswordIsRefused() throws Exception {
		// Puts a push key under Support.getRegistrationKey() in the "FestivalPlanner" preferences
		// before logging in, so the test can find it in the backend afterwards.
		prefs("FestivalPlanner").edit().putString(Support.getRegistrationKey(), "push-key-1").commit();
		Activity login = start(null);
		logIn(login, "festivalfan", "wrong");
		// The refusal arrives asynchronously as a dialog, and no next screen may have been
		// started.
		Wait.until(() -> message() != null && message().startsWith("The credentials do not match"));
		assertNull(shadowOf(login).getNextStartedActivity());

		logIn(login, "festivalfan", "secret1");
		assertEquals(FestivalOverviewActivity.class.getName(), next(login));
		// A successful login caches the user record under "userResponse", and that record parses
		// back to the same username.
		assertEquals("festivalfan", new User(prefs("LineApp").getString("userResponse", "")).getUsername());
		// The push key stored earlier reached the backend as "uuid".
		assertTrue(Backend.state().contains("\"uuid\":\"push-key-1\""));
	}

	@Test
	public void answersThatAreNoUserRecordAreRefused() {
		FestivalPlannerActivity login = (FestivalPlannerActivity) start(null);
		// Calls the private checkLoginResponse by reflection with an HTML error page, which must
		// be answered false.
		assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(login, "checkLoginResponse",
				ReflectionHelpers.ClassParameter.from(String.class, "<html>Internal Server Error</html>")));
		login.registerUserFb(); // no facebook id: the backend refuses
		assertTrue(message().startsWith("The credentials do not match"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void offlineLoginUsesCachedAccountWhenNameAndPasswordMatch() throws Exception {
		// Caches an account whose password is the md5 of "secret1", the only thing an offline
		// login can compare against.
		prefs("LineApp").edit().putString("userResponse",
				"[{\"id\":\"1\",\"username\":\"festivalfan\",\"password\":\"" + Support.md5("secret1") + "\"}]").commit();
		Backend.setOffline(true);
		Activity login = start(null);
		logIn(login, "festivalfan", "wrong");
		// Takes the progress dialog the login click showed. Once it closes, the offline check has
		// ended without starting a screen.
		final Dialog progress = ShadowDialog.getLatestDialog();
		Wait.until(() -> !progress.isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());

		// "FestivalFan" differs in case from the cached name yet logs in, so the offline name
		// comparison ignores case.
		logIn(login, "FestivalFan", "secret1");
		assertEquals(FestivalOverviewActivity.class.getName(), next(login));
		// The id comes from the cached record, since the backend is offline.
		assertEquals(1, FestivalPlannerActivity.user.getUserId());
	}

	@Test
	public void rememberMeLogsInByItselfExceptFromAccount() throws Exception {
		Activity login = start(null);
		// Turns remember-me on before logging in. The password is then kept under "password" in
		// the "rememberMe" preferences.
		login.findViewById(R.id.rememberMeButtonOverlay).performClick();
		logIn(login, "festivalfan", "secret1");
		assertEquals(FestivalOverviewActivity.class.getName(), next(login));
		assertEquals("secret1", prefs("rememberMe").getString("password", null));

		// With the static user cleared, a fresh login screen must log in by itself from the stored
		// credentials.
		FestivalPlannerActivity.user = null;
		assertEquals(FestivalOverviewActivity.class.getName(), next(start(null)));
		assertEquals("festivalfan", FestivalPlannerActivity.user.getUsername());

		// Records the latest dialog before opening from the account screen. If the same dialog is
		// still latest afterwards, no login check was shown.
		Dialog shown = ShadowDialog.getLatestDialog();
		Activity fromAccount = start(new Intent().putExtra("fromAccount", true));
		// Opened with "fromAccount", the screen only fills in the remembered name.
		assertEquals("festivalfan", ((EditText) fromAccount.findViewById(R.id.usernameTextField)).getText().toString());
		assertSame(shown, ShadowDialog.getLatestDialog()); // no "Checking login data"
	}

	@Test
	public void facebookLoginFailsWithoutAccountRegistersUnknownAndLogsInKnown() throws Exception {
		// A one-element array, so the anonymous listener can record the error it is given.
		final String[] failure = new String[1];
		SessionEvents.AuthListener probe = new SessionEvents.AuthListener() {
			public void onAuthSucceed() {}
			public void onAuthFail(String error) { failure[0] = error; }
		};
		SessionEvents.addAuthListener(probe);
		Activity login = start(null);
		try {
			// A null test account makes Facebook authentication fail. The probe must see the
			// error, no screen may start, and no dialog may be left showing.
			Facebook.setTestAccount(null);
			login.findViewById(R.id.facebookButton).performClick();
			assertNotNull(failure[0]);
			assertNull(shadowOf(login).getNextStartedActivity());
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				assertFalse(d.isShowing());
			}

			// An unknown Facebook id leads to the Facebook registration screen. Finishing step two
			// there creates a backend user with that id.
			Facebook.setTestAccount("{\"id\":\"200002\",\"username\":\"newfb\",\"email\":\"new@example.com\",\"first_name\":\"Nia\","
					+ "\"last_name\":\"Newman\",\"birthday\":\"01/02/1990\",\"gender\":\"female\"}");
			login.findViewById(R.id.facebookButton).performClick();
			assertEquals(FestivalRegisterFbActivity.class.getName(), next(login));
			Activity register = Robolectric.buildActivity(FestivalRegisterFbActivity.class).setup().get();
			FestivalRegisterActivityTest.pickGenreLocationAttend(register);
			assertEquals(FestivalOverviewActivity.class.getName(), next(register));
			assertEquals("newfb", FestivalPlannerActivity.user.getUsername());
			assertTrue(Backend.state().contains("\"facebook_id\":\"200002\""));

			// A Facebook id already in the backend logs straight in, as user 3.
			Facebook.setTestAccount("{\"id\":\"100001\",\"username\":\"fbfan\",\"email\":\"fbfan@example.com\",\"first_name\":\"Fiona\","
					+ "\"last_name\":\"Booker\",\"birthday\":\"03/04/1991\",\"gender\":\"female\"}");
			login.findViewById(R.id.facebookButton).performClick();
			assertEquals(FestivalOverviewActivity.class.getName(), next(login));
			assertEquals(3, FestivalPlannerActivity.user.getUserId());
		} finally {
			SessionEvents.removeAuthListener(probe);
			// The login activity's private "listener" is registered with SessionEvents too and is
			// removed here, so it cannot react to the next test's events.
			SessionEvents.removeAuthListener((SessionEvents.AuthListener) ReflectionHelpers.getField(login, "listener"));
			// Resets the test account so later tests start without one.
			Facebook.setTestAccount(null);
		}
	}

	private static Activity start(Intent intent) {
		return Robolectric.buildActivity(FestivalPlannerActivity.class, intent).setup().get();
	}

	private static void logIn(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.usernameTextField)).setText(name);
		((EditText) login.findViewById(R.id.passwordTextField)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	/** Waits for the activity to start another one and answers that one's class name. */
	static String next(final Activity activity) throws Exception {
		// Peeks first so that waiting does not consume the intent; the get below consumes it, so
		// the next call sees the following start.
		Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void facebookRegistrationOpensOfflineAndSaysWhyDoneFailed() throws Exception {
		// Offline, the Facebook registration screen must still open, with an empty locations list.
		Backend.setOffline(true);
		Activity offline = Robolectric.buildActivity(FestivalRegisterFbActivity.class).setup().get();
		// Nothing appears to wait for, so the test gives the background fetch fixed time.
		FestivalRegisterActivityTest.settle();
		assertEquals(0, ((ViewGroup) offline.findViewById(R.id.locationsLayout)).getChildCount());
		Backend.setOffline(false);
		String profile = "{\"id\":\"200003\",\"email\":\"noa@example.com\",\"first_name\":\"Noa\",\"last_name\":\"Nolan\",\"gender\":\"male\"";
		// A profile without username and birthday makes Done fail with an explanation and leave no
		// progress dialog spinning.
		FestivalPlannerActivity.responseBodyFb = profile + "}"; // no username, no birthday
		Activity register = Robolectric.buildActivity(FestivalRegisterFbActivity.class).setup().get();
		FestivalRegisterActivityTest.pickGenreLocationAttend(register);
		Wait.until(() -> message() != null && message().startsWith("Your Facebook profile lacks data"));
		assertFalse(FestivalRegisterActivityTest.spinning());
		// With the profile complete but the backend offline, Done must report the missing
		// connection instead.
		FestivalPlannerActivity.responseBodyFb = profile + ",\"username\":\"noa\",\"birthday\":\"01/02/1990\"}";
		Backend.setOffline(true);
		register.findViewById(R.id.buttonDoneRegistration).performClick();
		Wait.until(() -> message().startsWith("You don't seem to have an internet connection"));
		assertFalse(FestivalRegisterActivityTest.spinning());
	}
}
