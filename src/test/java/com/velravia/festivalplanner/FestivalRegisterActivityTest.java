/*
 * Robolectric tests of the two-step registration. Step one checks the name, password and image
 * fields, picks an avatar through fake gallery providers, and is refused for a taken name or no
 * connection. A full run creates the account with the uploaded avatar. Step two, which the
 * Facebook registration shares, is covered offline, for failures and for a retry. Gallery and
 * EmptyGallery are content providers registered under the "media" and "nogallery" authorities;
 * they answer the avatar picker's query, with the shared static photo as the file.
 * pickGenreLocationAttend, settle and spinning are also used by FestivalPlannerActivityTest.
 */
package com.velravia.festivalplanner;

import static com.velravia.festivalplanner.FestivalOverviewActivityTest.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import backend.Backend;
import com.velravia.library.Support;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * NATIVE graphics mode makes Bitmap.compress write a real JPEG, and the upload check compares
 * those bytes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FestivalRegisterActivityTest {

	/**
	 * Static because Robolectric creates the providers itself; the registration test sets it
	 * before the gallery is queried.
	 */
	static File photo;

	/** The gallery: every row's DATA is the photo file. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The cursor takes the caller's columns but adds a single value. MatrixCursor.addRow
			// throws if more than one column is asked for, so this works only for a query of the
			// DATA column alone.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] {photo.getPath()});
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		Backend.reset();
	}

	@Test
	public void registrationChecksFieldsAndNameThenCreatesAccountWithAvatar() throws Exception {
		Activity login = Robolectric.buildActivity(FestivalPlannerActivity.class).setup().get();
		login.findViewById(R.id.registerButton).performClick();
		Activity reg = Robolectric.buildActivity(FestivalRegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		text(reg, R.id.registerUsernameTextfield, "abc");
		reg.findViewById(R.id.registerNextStepButton).performClick();
		// A three-character name is refused with this exact text before any other field is
		// checked.
		assertEquals("The usernam must be at least 5 characters long", message());

		text(reg, R.id.registerUsernameTextfield, "festivalfan");
		text(reg, R.id.registerPasswordTextfield, "secret9");
		text(reg, R.id.registerPasswordAgainTextfield, "secret9");
		text(reg, R.id.registerEmailTextfield, "new@example.com");
		reg.findViewById(R.id.registerMaleButton).performClick();
		// A 300 by 200 red JPEG in a temp file serves as the gallery photo.
		photo = File.createTempFile("gallery", ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// "media" is the MediaStore authority, so queries on
		// MediaStore.Images.Media.EXTERNAL_CONTENT_URI reach Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		Robolectric.setupContentProvider(EmptyGallery.class, "nogallery");
		// Picks twice from "nogallery": one query returns no cursor and one returns no rows.
		// Neither selects an image, so the next step reports "No image selected".
		for (String found : new String[] {"null", "empty"}) {
			reg.findViewById(R.id.selectAvatarImageButton).performClick();
			shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivity(), Activity.RESULT_OK,
					new android.content.Intent().setData(Uri.parse("content://nogallery/" + found)));
		}
		reg.findViewById(R.id.registerNextStepButton).performClick();
		assertEquals("No image selected", message());
		// The created account's avatar URL must not contain this value, which shows a new id was
		// used.
		String earlierPhoto = Support.getUUID(); // an earlier user's photo in this run
		reg.findViewById(R.id.selectAvatarImageButton).performClick();
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivity(), Activity.RESULT_OK,
				new android.content.Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		reg.findViewById(R.id.registerNextStepButton).performClick();
		// "festivalfan" already exists in the backend, so step one is refused after its check.
		Wait.until(() -> "The username allready exist".equals(message()));
		// The same click offline must give the connection message instead.
		Backend.setOffline(true);
		reg.findViewById(R.id.registerNextStepButton).performClick();
		Wait.until(() -> message().startsWith("You don't seem to have an internet connection"));
		Backend.setOffline(false);

		// With a free name, step one opens step two, and finishing step two opens the overview.
		text(reg, R.id.registerUsernameTextfield, "newfan1");
		reg.findViewById(R.id.registerNextStepButton).performClick();
		assertEquals(FestivalRegister2Activity.class.getName(), FestivalPlannerActivityTest.next(reg));
		Activity reg2 = Robolectric.buildActivity(FestivalRegister2Activity.class).setup().get();
		pickGenreLocationAttend(reg2);
		assertEquals(FestivalOverviewActivity.class.getName(), FestivalPlannerActivityTest.next(reg2));

		JSONArray users = new JSONObject(Backend.state()).getJSONArray("users");
		// The newest backend user is the one just created.
		JSONObject created = users.getJSONObject(users.length() - 1);
		assertEquals("newfan1", created.getString("username"));
		assertEquals(Support.md5("secret9"), created.getString("password"));
		// "m" comes from the male button.
		assertEquals("m", created.getString("gender"));
		assertFalse(created.getString("avatar_url").contains(earlierPhoto));
		// Genre "1", "Outdoor" and "5" are what pickGenreLocationAttend chooses: the first genre,
		// the first location type, and the fifth attend option.
		assertEquals("[\"1\"]", created.getJSONArray("genres").toString());
		assertEquals("Outdoor", created.getString("location_type"));
		assertEquals("5", created.getString("amount_attend"));
		try (InputStream in = new URL(FestivalPlannerActivity.user.getAvatarUrl()).openStream()) {
			// The avatar served at the user's URL must match, byte for byte, the image written to
			// Support.getTempImageLocation().
			assertArrayEquals(Files.readAllBytes(new File(Support.getTempImageLocation()).toPath()), in.readAllBytes());
		}
	}

	/** A gallery that finds nothing: no cursor for ".../null", one without rows otherwise. */
	public static class EmptyGallery extends Gallery {
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// A last path segment of "null" gives no cursor; anything else gives a cursor with no
			// rows. The other provider methods are inherited from Gallery.
			return uri.getLastPathSegment().equals("null") ? null : new MatrixCursor(columns);
		}
	}

	@Test
	public void stepOneWarnsOfMismatchedPasswordsAndMissingImage() {
		Activity reg = Robolectric.buildActivity(FestivalRegisterActivity.class).setup().get();
		text(reg, R.id.registerUsernameTextfield, "newfan1");
		text(reg, R.id.registerPasswordTextfield, "secret9");
		text(reg, R.id.registerPasswordAgainTextfield, "secret8");
		// Mismatched passwords are reported before the missing image.
		reg.findViewById(R.id.registerNextStepButton).performClick();
		assertEquals("The passwords do not match", message());
		text(reg, R.id.registerPasswordAgainTextfield, "secret9");
		text(reg, R.id.registerEmailTextfield, "new@example.com");
		reg.findViewById(R.id.registerNextStepButton).performClick();
		assertEquals("No image selected", message());
		// After both refusals, no next screen may have been started.
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	/** Step 2 (also the Facebook one): the first genre and location type of the server's lists, "more than 4", Done. */
	static void pickGenreLocationAttend(final Activity a) throws Exception {
		final ViewGroup genres = a.findViewById(R.id.genreLayout), locations = a.findViewById(R.id.locationsLayout);
		// Waits until the server's lists arrive: five genres and three location types.
		Wait.until(() -> genres.getChildCount() == 5 && locations.getChildCount() == 3);
		a.findViewById(R.id.buttonSelectGenres).performClick();
		// Each chooser is opened before its first entry is clicked.
		genres.getChildAt(0).performClick();
		a.findViewById(R.id.buttonSelectLocations).performClick();
		locations.getChildAt(0).performClick();
		a.findViewById(R.id.buttonSelectAttend).performClick();
		((ViewGroup) a.findViewById(R.id.attendLayout)).getChildAt(4).performClick();
		assertEquals("Outdoor", ((TextView) a.findViewById(R.id.locationText)).getText().toString());
		// Done is clicked but not awaited; callers wait for the next screen or a message.
		a.findViewById(R.id.buttonDoneRegistration).performClick();
	}

	private static void text(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	@Test
	public void stepTwoOpensOfflineWithEmptyLists() throws Exception {
		Backend.setOffline(true);
		// Offline, step two must open with an empty genre list rather than fail.
		Activity reg2 = Robolectric.buildActivity(FestivalRegister2Activity.class).setup().get();
		// There is no change to wait for, so fixed time passes before the list is checked.
		settle();
		assertEquals(0, ((ViewGroup) reg2.findViewById(R.id.genreLayout)).getChildCount());
	}

	@Test
	public void stepTwoSaysWhyDoneFailedAndDoneAgainSendsTheNewChoices() throws Exception {
		// Fills step one's result directly, so step two can open alone. Index 0 is the name, and
		// "festivalfan" is already taken.
		FestivalRegisterActivity.userReg1 = new ArrayList<String>(Arrays.asList("festivalfan", "secret9", "new@example.com", "m", "img7", "jpg", "none.jpg"));
		Activity reg2 = Robolectric.buildActivity(FestivalRegister2Activity.class).setup().get();
		pickGenreLocationAttend(reg2); // the name was taken since step 1
		// Done fails with the taken-name message and leaves no progress dialog.
		Wait.until(() -> "The username allready exist".equals(message()));
		assertFalse(spinning());
		// Changes only the name and goes offline, so the next Done fails for the connection
		// instead.
		FestivalRegisterActivity.userReg1.set(0, "newfan2");
		Backend.setOffline(true);
		reg2.findViewById(R.id.buttonDoneRegistration).performClick();
		Wait.until(() -> message().startsWith("You don't seem to have an internet connection"));
		assertFalse(spinning());
		Backend.setOffline(false);
		((ViewGroup) reg2.findViewById(R.id.attendLayout)).getChildAt(1).performClick();
		reg2.findViewById(R.id.buttonDoneRegistration).performClick();
		assertEquals(FestivalOverviewActivity.class.getName(), FestivalPlannerActivityTest.next(reg2));
		JSONArray users = new JSONObject(Backend.state()).getJSONArray("users");
		assertEquals("newfan2", users.getJSONObject(users.length() - 1).getString("username"));
		assertEquals("2", users.getJSONObject(users.length() - 1).getString("amount_attend"));
	}

	/** Gives a screen's background thread time to fetch and hand its result to the UI. */
	static void settle() throws Exception {
		// The condition is made true only by time, so Wait.until keeps going for two seconds of
		// wall-clock time.
		final long end = System.currentTimeMillis() + 2000;
		Wait.until(() -> System.currentTimeMillis() > end);
	}

	/**
	 * True while any shown ProgressDialog is still showing; used to check that failures end the
	 * spinner.
	 */
	static boolean spinning() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) return true;
		}
		return false;
	}
}
