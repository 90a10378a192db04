/*
 * Tests the edit-account screen, reached from the account screen after the shared log-in helper.
 * The tests cover a gallery pick that is cropped, saved, uploaded and set as the avatar; the
 * three-step password change; adding and removing a genre; and an offline open. The helpers
 * password and genreItem drive the password field and find a genre item by its text, with waits
 * that track the screen's asynchronous work.
 */
package com.velravia.festivalplanner;

import static com.velravia.festivalplanner.FestivalAccountTest.BASE;
import static com.velravia.festivalplanner.FestivalAccountTest.get;
import static com.velravia.festivalplanner.FestivalAccountTest.serverUser;
import static com.velravia.festivalplanner.FestivalOverviewActivityTest.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import backend.Backend;
import com.velravia.library.Support;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FestivalEditAccountTest {

	@Before
	public void setUp() {
		// Restores the backend so that passwords, genres and avatars changed here do not reach
		// other tests.
		Backend.reset();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedPhotoIsUploadedAndBecomesTheAvatar() throws Exception {
		FestivalEditAccount e = openEdit();
		e.findViewById(R.id.imageButtonChangePhoto).performClick();
		// The change-photo button starts a chooser, and the actual ACTION_GET_CONTENT request is
		// inside its EXTRA_INTENT.
		IntentForResult picker = shadowOf(e).getNextStartedActivityForResult();
		Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		final File jpg = File.createTempFile("gallery", ".jpg");
		Bitmap b = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Uri row = Uri.parse("content://gallery.test/images/7");
		// Every string this cursor returns is the temp JPEG's path, so the screen resolves the
		// picked URI to that 480x360 red file.
		shadowOf(e.getContentResolver()).setCursor(row, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public String getString(int column) { return jpg.getPath(); }
			public void close() { }
		});
		// Delivering RESULT_OK with the URI to the picker's request starts the crop, save and
		// upload. The wait ends when the cached user's avatar URL points under uploads.
		shadowOf(e).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(row));
		Wait.until(() -> new User(e.getSharedPreferences("LineApp", 0).getString("userResponse", "")).getAvatarUrl().contains("/uploads/"));

		String avatar = FestivalPlannerActivity.user.getAvatarUrl();
		// The uploaded name is the process UUID plus ".jpg", the same name getTempImageLocation
		// uses.
		assertEquals(BASE + "uploads/" + Support.getUUID() + ".jpg", avatar);
		assertEquals(avatar, serverUser().getString("avatar_url"));
		// The downloaded avatar equals the saved temp file byte for byte, so the upload sent that
		// file unchanged.
		assertArrayEquals(Files.readAllBytes(new File(Support.getTempImageLocation()).toPath()), get(avatar));

		e.findViewById(R.id.imageButtonDoneEditing).performClick();
		FestivalAccount account = next(e, FestivalAccount.class);
		account.findViewById(R.id.imageViewButtonTopBarEdit).performClick();
		FestivalEditAccount again = next(account, FestivalEditAccount.class);
		final TableRow row1 = (TableRow) again.findViewById(R.id.tableRowUserGenre1), row2 = (TableRow) again.findViewById(R.id.tableRowUserGenre2);
		// The reopened screen loads the genres in the background, so the test waits for both rows.
		Wait.until(() -> row1.getChildCount() == 1 && row2.getChildCount() == 1);
		assertEquals("Rock", ((TextView) row1.getChildAt(0).findViewById(R.id.userGenreTextView)).getText().toString());
	}

	@Test
	public void passwordChangesInThreeSteps() throws Exception {
		FestivalEditAccount e = openEdit();
		// Step 0 checks the old password; a wrong one shows a dialog and leaves the screen at step
		// 0.
		password(e, "wrong1", 0, null);
		assertEquals("Your old password is incorrect", lastMessage());
		// The correct old password moves to step 1 for the new password, then step 2 for the
		// retype. A matching retype returns to step 0 and saves.
		password(e, "secret1", 1, "type new password");
		password(e, "newpass1", 2, "retype new password");
		password(e, "newpass1", 0, "type old password");
		assertEquals("Your password is changed", lastMessage());
		// The server and the cached user both hold the md5 of the new password, and a log-in with
		// it is accepted.
		assertEquals(Support.md5("newpass1"), serverUser().getString("password"));
		assertEquals(Support.md5("newpass1"), new User(e.getSharedPreferences("LineApp", 0).getString("userResponse", "")).getPassword());
		assertTrue(Support.checkLoginResponse(new String(get(BASE + "checkLogin.php?username=festivalfan&password=" + Support.md5("newpass1")), "UTF-8")));

		// In this second round the retype does not match, so the screen returns to step 0 with a
		// different hint and the server keeps the earlier password.
		password(e, "newpass1", 1, "type new password");
		password(e, "first", 2, "retype new password");
		password(e, "second", 0, "retype old password");
		assertEquals("The password doesn't match", lastMessage());
		assertEquals(Support.md5("newpass1"), serverUser().getString("password"));
	}

	@Test
	public void tappedGenreIsAddedAndItsRemoveButtonRemovesIt() throws Exception {
		final FestivalEditAccount e = openEdit();
		e.findViewById(R.id.imageButtonGenreSelectEditProfile).performClick();
		// Waits for the user's genres (second row filled) and for the selectable list to contain
		// Dance.
		Wait.until(() -> ((TableRow) e.findViewById(R.id.tableRowUserGenre2)).getChildCount() == 1 && genreItem(e, "Dance") != null);
		genreItem(e, "Dance").performClick();
		// Tapping a genre saves it and starts the screen again. The server's genre list then holds
		// "3", the id the test expects for Dance.
		Wait.until(() -> shadowOf(e).peekNextStartedActivity() != null);
		assertTrue(serverUser().getJSONArray("genres").toString().contains("\"3\""));

		final FestivalEditAccount reopened = next(e, FestivalEditAccount.class);
		final TableRow row1 = (TableRow) reopened.findViewById(R.id.tableRowUserGenre1);
		Wait.until(() -> row1.getChildCount() == 2);
		assertEquals("Dance", ((TextView) row1.getChildAt(1).findViewById(R.id.userGenreTextView)).getText().toString());
		// The remove button drops the row child at once; the server removal follows
		// asynchronously.
		row1.getChildAt(1).findViewById(R.id.imageButtonRemoveGenre).performClick();
		assertEquals(1, row1.getChildCount());
		Wait.until(() -> !serverUser().getJSONArray("genres").toString().contains("\"3\""));
	}

	@Test
	public void screenOpenedOfflineShowsNoGenres() throws Exception {
		FestivalAccount a = FestivalAccountTest.openAccount();
		a.findViewById(R.id.imageViewButtonTopBarEdit).performClick();
		Backend.setOffline(true); // the genre list and the user's genres can't be fetched
		FestivalEditAccount e = next(a, FestivalEditAccount.class);
		// Waits until no thread has a frame in FestivalEditAccount or its inner classes, meaning
		// its background loads have ended.
		Wait.until(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(f -> f.getClassName().matches(".*\\.FestivalEditAccount(\\$.*)?")));
		shadowOf(Looper.getMainLooper()).idle(); // runs what the background threads posted last
		assertEquals(0, ((TableRow) e.findViewById(R.id.tableRowUserGenre1)).getChildCount());
		assertEquals(0, ((ViewGroup) e.findViewById(R.id.genreLayoutEditAccount)).getChildCount());
	}

	/** Types text, taps the password button and waits for the step (and hint) it should reach. */
	private static void password(final FestivalEditAccount e, String text, final int step, final String hint) throws Exception {
		final EditText field = (EditText) e.findViewById(R.id.passwordAccountTextfield);
		// The count of dialogs shown before the tap lets a null hint wait for a new dialog.
		final int dialogs = ShadowAlertDialog.getShownDialogs().size();
		field.setText(text);
		e.findViewById(R.id.imageButtonEditPassword).performClick();
		// The wait ends when passwordStep equals the expected step and either a new dialog
		// appeared (null hint) or the field's hint matches.
		Wait.until(() -> e.passwordStep == step && (hint == null ? ShadowAlertDialog.getShownDialogs().size() > dialogs : hint.equals(field.getHint().toString())));
	}

	private static String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static android.view.View genreItem(FestivalEditAccount e, String name) {
		android.view.ViewGroup list = (android.view.ViewGroup) e.findViewById(R.id.genreLayoutEditAccount);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matches on the item's selectTextView text. The result is null until the list has
			// loaded, and the wait loops depend on that.
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.selectTextView)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static FestivalEditAccount openEdit() throws Exception {
		FestivalAccount a = FestivalAccountTest.openAccount();
		a.findViewById(R.id.imageViewButtonTopBarEdit).performClick();
		// The account screen's edit button starts the edit screen, which next() builds from the
		// started intent.
		return next(a, FestivalEditAccount.class);
	}
}
