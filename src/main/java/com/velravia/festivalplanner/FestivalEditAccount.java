/*
 * Lets a signed-in user edit their festival account: the profile photo, a password change done in
 * three steps, email-update opt-in, and the list of favourite genres. Network calls to the
 * festival server run on short-lived worker threads, and each hands its result back through
 * runOnUiThread, often by way of a field such as profileImageBackground, jArray or jArrayGenres.
 * The current User is shared through static fields of other activities and through the
 * "userResponse" entry of the "LineApp" preferences, which this class rewrites after every change
 * it saves. The static changedImage flag lets onCreate skip reloading when the activity is rebuilt
 * while the image picker is open.
 */
package com.velravia.festivalplanner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.velravia.library.BetterActivity;
import com.velravia.library.Support;
import com.fedorvlasov.lazylist.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the edit-account screen; every view lookup needs
 * setContentView(R.layout.fp_edit_account) from onCreate to have run first.
 */
public class FestivalEditAccount extends BetterActivity {
	/**
	 * Read from the static holder when the instance is built, so it can be null; onCreate and
	 * onActivityResult fall back to loadUserAgain in that case.
	 */
	public User user = FestivalOverviewActivity.user;
	/**
	 * Hand-off slot between a loader thread and the UI thread; setProfileImageMainThread consumes
	 * it and sets it back to null.
	 */
	private Bitmap profileImage;
	/**
	 * Same hand-off as profileImage, consumed and cleared by setProfileImageBackgroundMainThread.
	 */
	private Bitmap profileImageBackground;


	ImageView userProfileImage, userProfileImageBackground;
	/**
	 * Request code passed to startActivityForResult by both photo buttons and matched again in
	 * onActivityResult.
	 */
	private static final int SELECT_PICTURE_EDIT = 2;

	/**
	 * Path of the cropped temp image, set on the UI thread just before the upload thread that
	 * reads it starts.
	 */
	private String fullPath = null;
	private String imageName, imageExtension, imageToUpload;
	/**
	 * Static, so it survives recreation of the activity: set true right before the picker opens,
	 * it makes onCreate skip the image and genre reloads, and it is reset at the end of onCreate
	 * and at the start of onActivityResult.
	 */
	static boolean changedImage;
	/**
	 * Static copy of the activity, set in onCreate; createPopupMessage passes it to
	 * Support.createWarning from any thread.
	 */
	private static Context context;

	/**
	 * First entry of the new password, kept between step 1 and the confirmation in step 2.
	 */
	private String newPassword;
	/**
	 * Password dialogue state: 0 checks the old password, 1 takes the new one, 2 confirms it; the
	 * edit-password button picks its handler from this value.
	 */
	int passwordStep = 0;

	/**
	 * Written by worker threads and read later inside runOnUiThread callbacks: user genres and all
	 * selectable genres; either stays null after a failed fetch.
	 */
	private JSONArray jArray, jArrayGenres;

	/**
	 * Rebuilds the User from the saved server response and pushes it into both static holders;
	 * with nothing stored the user stays as it was, which may be null.
	 */
	private void loadUserAgain() {
		SharedPreferences pref = getSharedPreferences("LineApp", MODE_PRIVATE);
		if (!pref.getString("userResponse", "").equals("")) {
			user = new User(pref.getString("userResponse", ""));
			FestivalPlannerActivity.user = user;
			FestivalOverviewActivity.user = user;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Cleared first so that the loadProfileImageBackground call at the end of the upload
		// thread is not skipped by its changedImage guard.
		changedImage = false;
		if (user == null) {
			loadUserAgain();
		}
		if (resultCode == RESULT_OK) {
			Log.d("Activity Result", "Activity Result");
			if (requestCode == SELECT_PICTURE_EDIT && data != null) {

				if (data.getData() != null) {
					Uri _uri = data.getData();

					if (_uri != null) {
						// User had pick an image.
						Cursor cursor = getContentResolver().query(_uri,
								new String[] { MediaStore.Images.ImageColumns.DATA },
								null, null, null);
						// Only the first row is read, since a single picked item gives at most one
						// file path.
						cursor.moveToFirst();
						Log.d("photo", "photo4");
						String imageFilePath = cursor.getString(0);
						cursor.close();
						Log.d("photo", "photo5");

						Bitmap bitmap;
						BitmapFactory.Options op = new BitmapFactory.Options();
						// A sample size of 2 decodes half the width and half the height, e.g. a
						// 3000x2000 photo is decoded as 1500x1000, a quarter of the memory.
						op.inSampleSize = 2;
						Log.d("photo", "imageFilePath = " + imageFilePath);
						bitmap = BitmapFactory.decodeFile(imageFilePath, op);
						Log.d("photo", "photo6");

						if (bitmap != null) {

							// Centre-crops and scales to a 240x240 square, so the 1500x1000
							// example loses a band on each side before it is scaled down.
							bitmap = ThumbnailUtils.extractThumbnail(bitmap,
									240, 240);
							ImageView _avatar = (ImageView) findViewById(R.id.userProfilePictureBackground);
							_avatar.setImageBitmap(bitmap);

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							byte[] image = baos.toByteArray();

							// Runs before the upload thread starts, because
							// changeImageUrlInDatabase sends Support.getUUID() as the image name.
							Support.setUserUUID();
							imageToUpload = Base64.encodeToString(image, Base64.DEFAULT);

							Support.saveCroppedImage(bitmap);
							fullPath = Support.getTempImageLocation();

							// Network and disk work goes off the UI thread; the order matters,
							// since the server reply sets the new avatar URL, which is then saved
							// to preferences and finally reloaded into the background view.
							new Thread(new Runnable() {
								@Override
								public void run() {
									changeImageUrlInDatabase();
									Support.uploadFile(fullPath, user.getUsername());

									SharedPreferences pref = getSharedPreferences(
											"LineApp", MODE_PRIVATE);
									SharedPreferences.Editor editor = pref
											.edit();
									editor.putString("userResponse",
											user.saveData());
									editor.commit();

									loadProfileImageBackground();

								}
							}).start();

						}

					}
				}
			}
		}
	}

	/**
	 * Runs on a worker thread; tells the server the new image name and stores the URL it returns
	 * as the user's avatar.
	 */
	private void changeImageUrlInDatabase() {

		Log.d("account", "change image send data");
		// The timeouts live on httpParams, which is attached to the request; the client itself
		// gets an empty parameter set.
		HttpParams httpParams = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParams,
				timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		HttpClient httpclient;
		HttpParams p = new BasicHttpParams();
		httpclient = new DefaultHttpClient(p);
		HttpPost httppost;

		String url = "http://festival-app.example/festival_app/FestivalApp/changeProfileImage.php?"
				+ "username="
				+ Uri.encode(user.getUsername())
				+ "&image_name="
				+ Support.getUUID();
		httppost = new HttpPost(url);
		httppost.setParams(httpParams);
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = httpclient.execute(httppost,
					responseHandler);

			// Strips backslashes, quotes and all whitespace from the reply, e.g. "\"a\/b.jpg\"\n"
			// becomes a/b.jpg.
			responseBody = responseBody.replace("\\", "");
			responseBody = responseBody.replace("\"", "");
			responseBody = responseBody.replaceAll("\\s", "");

			Log.d("account", "responsebody = " + responseBody);
			user.setAvatarUrl(responseBody);
		} catch (IOException e) {
		}
	}

	/**
	 * Resolves a content URI to a file path through the media DATA column; getColumnIndexOrThrow
	 * throws if the provider has no such column, and only the first row is returned.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	// method to set the profile picture on the correct location
	private void setProfileImageMainThread() {
		// Must run on the UI thread; it shows the bitmap loaded by loadProfileImage and then
		// clears the hand-off field.
		userProfileImage = (ImageView) findViewById(R.id.userProfilePictureButton);
		userProfileImage.setImageBitmap(profileImage);
		profileImage = null;

		userProfileImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Set before the picker opens so that, if the activity is rebuilt meanwhile,
				// onCreate does not reload the old image and genres.
				changedImage = true;

				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent,
						"Select Picture"), SELECT_PICTURE_EDIT);

			}
		});
	}

	// method to load the profile picture (TO AVOID SPEND A LONG TIME IN THE
	// MAIN THREAD)
	private void loadProfileImage() {
		ImageLoader loader = new ImageLoader(this);

		// Blocking fetch through the image cache, which is why this method is meant for a worker
		// thread; the UI is only touched when a bitmap came back.
		profileImage = loader.getBitmap(user.getAvatarUrl());

		Log.d("account", "loadProfileImage user.getAvatarUrl() = "
				+ user.getAvatarUrl());

		if (profileImage != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setProfileImageMainThread();
				}
			});
		}
	}

	/**
	 * UI-thread half of the background-image hand-off: shows the bitmap and releases the field.
	 */
	private void setProfileImageBackgroundMainThread() {
		userProfileImageBackground = (ImageView) findViewById(R.id.userProfilePictureBackground);
		userProfileImageBackground.setImageBitmap(profileImageBackground);
		profileImageBackground = null;
	}

	private void loadProfileImageBackground() {
		// Skipped while a new photo is being picked, or when no user could be restored.
		if (!changedImage && user != null) {
			ImageLoader loader = new ImageLoader(this);


			profileImage = loader.getBitmap(user.getAvatarUrl());

			// Both fields hold the same bitmap; only profileImageBackground is cleared once it is
			// shown.
			profileImageBackground = profileImage;

			if (profileImageBackground == null) {
				Log.d("account", "profileImageBackground == null ");
			}

			if (profileImageBackground != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setProfileImageBackgroundMainThread();
					}
				});
			}
		}
	}

	/**
	 * Same hand-off as loadProfileImageBackground, but with a bitmap the caller already has, so
	 * nothing is fetched.
	 */
	private void loadProfileImageBackgroundChange(Bitmap newImage) {
		profileImageBackground = newImage;

		if (profileImageBackground != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setProfileImageBackgroundMainThread();
				}
			});
		}
	}

	/**
	 * Touches a view, so callers on worker threads wrap it in runOnUiThread.
	 */
	private void changeColorGray() {
		EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
		passwordAccountTextfield.setTextColor(Color.parseColor("#555555"));
	}

	/**
	 * True and false give the success and error text colours of the password field; like
	 * changeColorGray it must run on the UI thread.
	 */
	private void changeColor(boolean correct) {
		EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
		if (correct) {
			passwordAccountTextfield.setTextColor(Color.parseColor("#00aa00"));
		} else {
			passwordAccountTextfield.setTextColor(Color.parseColor("#aa0000"));
		}
	}

	/**
	 * Step 0 handler, run on a worker thread: sends the MD5 of the typed old password and moves to
	 * step 1 only if Support.checkLoginResponse accepts the reply.
	 */
	private void checkOldPassword(String oldPassword) {
		// Empty input shows a popup and leaves passwordStep untouched, so the next click checks
		// again.
		if (oldPassword.length() >= 1) {
			EditText text = (EditText) findViewById(R.id.passwordAccountTextfield);
			String oldPasswordMD5 = Support.md5(oldPassword);

			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpClient httpclient;
			HttpParams p = new BasicHttpParams();
			httpclient = new DefaultHttpClient(p);
			HttpPost httppost;

			// The hash goes in the query string; the username is URI-encoded while the hex hash
			// needs no encoding.
			String url = "http://festival-app.example/festival_app/FestivalApp/checkOldPassword.php?"
					+ "username="
					+ Uri.encode(user.getUsername())
					+ "&password="
					+ oldPasswordMD5;
			httppost = new HttpPost(url);
			httppost.setParams(httpParams);
			try {
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				final String responseBody = httpclient.execute(httppost,
						responseHandler);

				if (Support.checkLoginResponse(responseBody)) {
					Log.d("changePassword", "old password is correct");
					// Change color of password field to green

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							changeColor(true);
						}
					});

					// Clears the typed old password and prompts for the new one before the step
					// changes.
					changePasswordHint("type new password");

					passwordStep = 1;
				} else {
					passwordStep = 0;
					Log.d("changePassword", "old password is incorrect");
					// Change color of password field to red
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							changeColor(false);
						}
					});

					createPopupMessage("Your old password is incorrect",
							"old password incorrect");

				}
			} catch (ClientProtocolException e) {
				createPopupMessage("You don't seem to have an internet connection. Please connect to the internet and try again.",
						"Connection error");
			} catch (IOException e) {
				createPopupMessage("You don't seem to have an internet connection. Please connect to the internet and try again.",
						"Connection error");
			}
		} else {
			createPopupMessage("No old password insert", "No password");
		}
	}

	/**
	 * Step 1 handler, run on a worker thread: keeps the typed text as newPassword and moves to
	 * step 2; empty input stays in step 1.
	 */
	private void changePasswordText() {
		EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
		String password_value = passwordAccountTextfield.getText().toString();

		if (password_value.length() < 1) {
			createPopupMessage("No password insert", "No password");
			// Red color
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					changeColor(false);
				}
			});
		} else {
			// The field text was already read above, so clearing it here for the retype prompt
			// loses nothing.
			changePasswordHint("retype new password");
			newPassword = password_value;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					changeColor(true);
				}
			});

			passwordStep = 2;
		}

	}

	/**
	 * Step 2 handler: an empty retype stays in step 2, a mismatch goes back to step 0 and asks for
	 * the old password again, and a match is hashed and sent to the server.
	 */
	private void changePassword() {
		EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
		String retype_password_value = passwordAccountTextfield.getText()
				.toString();
		if (retype_password_value.length() < 1) {
			createPopupMessage("No password inserted", "No password");
			passwordStep = 2;
			// Red color
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					changeColor(false);
				}
			});

		} else if (!retype_password_value.equals(newPassword)) {
			createPopupMessage("The password doesn't match", "Warning");
			changePasswordHint("retype old password");
			passwordStep = 0;
			// Red color
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					changeColor(false);
				}
			});
		} else {

			// Write to database
			Log.d("changePassword", "write to database()");
			String newPasswordMD5 = Support.md5(retype_password_value);

			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpClient httpclient;
			HttpParams p = new BasicHttpParams();
			httpclient = new DefaultHttpClient(p);
			HttpPost httppost;

			String url = "http://festival-app.example/festival_app/FestivalApp/changePassword.php?"
					+ "username="
					+ Uri.encode(user.getUsername())
					+ "&password="
					+ newPasswordMD5;
			httppost = new HttpPost(url);
			httppost.setParams(httpParams);
			try {
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				try {
					final String responseBody = httpclient.execute(httppost,
							responseHandler);
					// Only this exact reply counts as success; any other text resets to step 0
					// without changing the stored user.
					if (responseBody.equals("password changed")) {
						passwordStep = 0;
						createPopupMessage("Your password is changed",
								"Password changed");
						changePasswordHint("type old password");
						// The locally kept hash is updated and persisted so that a user restored
						// by loadUserAgain carries the new password.
						user.setPassword(newPasswordMD5);

						SharedPreferences pref = getSharedPreferences(
								"LineApp", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("userResponse", user.saveData());
						editor.commit();
						// Set back to gray
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								changeColorGray();
							}
						});
					} else {
						createPopupMessage("Your password is not changed",
								"Password not changed");
						passwordStep = 0;

						// Red color
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								changeColor(false);
							}
						});
					}
				} catch (ClientProtocolException e) {
					createPopupMessage("Your password is not changed", "Password not changed");
				}
			} catch (IOException e) {
				createPopupMessage("Your password is not changed", "Password not changed");
			}

		}
	}

	/**
	 * Safe to call from worker threads; it empties the password field and sets the prompt text on
	 * the UI thread.
	 */
	private void changePasswordHint(final String text) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
				passwordAccountTextfield.setText("");
				passwordAccountTextfield.setHint(text);

			}
		});
	}

	/**
	 * Wraps Support.createWarning in runOnUiThread so worker threads can show popups; it needs
	 * context to have been set in onCreate.
	 */
	private void createPopupMessage(final String message, final String header) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Support.createWarning(message, header, context);
			}
		});
	}

	/**
	 * Applies the Helvetica asset font to the account labels, the password field and the email
	 * texts.
	 */
	private void setFonts() {
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/Helvetica.ttf");

		TextView title = (TextView) findViewById(R.id.titleLabel);
		title.setTypeface(face);

		TextView textLabelUsername = (TextView) findViewById(R.id.textLabelUsername);
		textLabelUsername.setTypeface(face);

		TextView textViewLineups = (TextView) findViewById(R.id.textViewLineups);
		textViewLineups.setTypeface(face);

		TextView textViewFavorites = (TextView) findViewById(R.id.textViewFavorites);
		textViewFavorites.setTypeface(face);

		TextView textLabelLineups = (TextView) findViewById(R.id.textLabelLineups);
		textLabelLineups.setTypeface(face);

		TextView textLabelFavorites = (TextView) findViewById(R.id.textLabelFavorites);
		textLabelFavorites.setTypeface(face);

		TextView textLabelPassword = (TextView) findViewById(R.id.textLabelPassword);
		textLabelPassword.setTypeface(face);

		EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
		passwordAccountTextfield.setTypeface(face);

		TextView textViewEmailUpdate = (TextView) findViewById(R.id.textViewEmailUpdate);
		textViewEmailUpdate.setTypeface(face);

		TextView textViewEmailCheck = (TextView) findViewById(R.id.textViewEmailCheck);
		textViewEmailCheck.setTypeface(face);

	}

	/**
	 * Fetches all genres on a worker thread, then builds their rows on the UI thread; the second
	 * step only starts after getGenres has returned.
	 */
	private void loadGenres() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getGenres();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						try {
							setGenres();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();

	}

	/**
	 * Inflates one selectable row per genre; a null jArrayGenres after a failed fetch adds
	 * nothing.
	 */
	private void setGenres() throws JSONException {
		Log.d("genres", "setGenres");
		LinearLayout genreLayout = (LinearLayout) findViewById(R.id.genreLayoutEditAccount);

		for (int i = 0; jArrayGenres != null && i < jArrayGenres.length(); i++) {

			final JSONObject jObj = jArrayGenres.getJSONObject(i);

			View genreItem = getLayoutInflater().inflate(R.layout.fp_select_item, null);

			// The row's tag holds the genre id as a string; the click listener parses it back to
			// an int.
			genreItem.setTag(jObj.getString("id"));

			TextView genreText = (TextView) genreItem.findViewById(R.id.selectTextView);
			genreText.setTag(jObj.getString("id"));
			genreText.setText(jObj.getString("name"));

			genreLayout.addView(genreItem);

			setAddGenreOnclickListener(genreItem);
		}
	}

	/**
	 * Clicking a genre saves it for the user on a worker thread and toggles the genre list;
	 * addGenreToUser then restarts this activity.
	 */
	private void setAddGenreOnclickListener(View genreItem) {

		final ScrollView genreLayout = (ScrollView) findViewById(R.id.genreScrollViewEditAccount);

		genreItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Integer.parseInt throws NumberFormatException if the id tag is not a decimal
				// number.
				final int genreId = Integer.parseInt((String) v.getTag());
				new Thread(new Runnable() {
					@Override
					public void run() {
						addGenreToUser(genreId);
					}
				}).start();

				// INVISIBLE hides the list but keeps its space in the layout.
				if (genreLayout.getVisibility() == View.VISIBLE) {
					genreLayout.setVisibility(View.INVISIBLE);
				} else {
					genreLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void getGenres() {
		Log.d("genres", "getGenres");
		HttpParams httpParams = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParams,
				timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		HttpClient httpclient;
		HttpParams p = new BasicHttpParams();
		httpclient = new DefaultHttpClient(p);
		HttpPost httppost;

		String url = "http://festival-app.example/festival_app/FestivalApp/getGenres.php";

		httppost = new HttpPost(url);
		httppost.setParams(httpParams);
		// Reset first so that a failed request leaves null rather than a previous list.
		jArrayGenres = null;
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = httpclient.execute(httppost, responseHandler);
			Log.d("genres", "responseBody = " + responseBody);

			jArrayGenres = new JSONArray(responseBody);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The genre button only shows or hides the scroll view holding the list built by setGenres.
	 */
	private void setGenreFilterButton() {
		final ImageButton selectGenres = (ImageButton) findViewById(R.id.imageButtonGenreSelectEditProfile);
		final ScrollView genreLayout = (ScrollView) findViewById(R.id.genreScrollViewEditAccount);
		selectGenres.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("genre", "onclickie");
				if (genreLayout.getVisibility() == View.VISIBLE) {
					genreLayout.setVisibility(View.INVISIBLE);
				} else {
					genreLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void setUserGenres() {

		// Falls back to the static holder once more, since the field may still be null here.
		if (user == null) {
			user = FestivalOverviewActivity.user;
		}

		if (user != null) {

			// The id is copied before the thread starts, so the worker does not read user itself.
			final int id = user.getUserId();

			new Thread(new Runnable() {
				@Override
				public void run() {
					jArray = getUserGenres(id);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							createUserGenres(jArray);
						}
					});
				}
			}).start();

		}

	}

	/**
	 * Returns the user's genres as a JSON array, or null on any network or parse failure; the
	 * local jArray hides the field of the same name.
	 */
	private JSONArray getUserGenres(int id) {
		JSONArray jArray = null;
		HttpParams httpParams = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParams,
				timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		HttpClient httpclient;
		HttpParams p = new BasicHttpParams();
		httpclient = new DefaultHttpClient(p);
		HttpPost httppost;

		String url = "http://festival-app.example/festival_app/FestivalApp/getGenresPerUser.php?userId="
				+ id;

		httppost = new HttpPost(url);
		httppost.setParams(httpParams);
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = httpclient.execute(httppost, responseHandler);

			jArray = new JSONArray(responseBody);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jArray;
	}

	/**
	 * Spreads the user's genres over two table rows: even indices go to row 1, odd to row 2, so
	 * five genres give three and two.
	 */
	private void createUserGenres(JSONArray jArray) {
		TableRow tableRow1 = (TableRow) findViewById(R.id.tableRowUserGenre1);
		TableRow tableRow2 = (TableRow) findViewById(R.id.tableRowUserGenre2);

		JSONObject jObj;

		try {
			Log.d("userGenres", "createUserGenres = " + jArray);
			for (int i = 0; jArray != null && i < jArray.length(); i++) {
				View textView = getLayoutInflater().inflate(
						R.layout.fp_user_genre_text_remove, null);
				TextView genreTextView = (TextView) textView
						.findViewById(R.id.userGenreTextView);
				ImageButton removeGenre = (ImageButton) textView
						.findViewById(R.id.imageButtonRemoveGenre);
				// The listener is set before the tag, which is fine because the tag is only read
				// when the button is clicked.
				setOnClickListenerRemoveGenre(removeGenre);

				jObj = jArray.getJSONObject(i);

				genreTextView.setText(jObj.getString("name"));
				removeGenre.setTag(jObj.getString("id"));

				if (i % 2 == 0) {
					tableRow1.addView(textView);
				} else {
					tableRow2.addView(textView);
				}
			}
		} catch (JSONException e) {
			Log.d("UserGenre", "Error in catch: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Removal is sent on a worker thread, while the view is removed at once without waiting for
	 * the server.
	 */
	private void setOnClickListenerRemoveGenre(ImageButton button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				new Thread(new Runnable() {
					@Override
					public void run() {
						deleteGenreFromUser(Integer.parseInt((String) v.getTag()));

					}
				}).start();

				// Removes the button's parent from its grandparent, i.e. the inflated genre item
				// from its table row.
				ViewGroup vg = (ViewGroup) v.getParent().getParent();

				vg.removeView((View) v.getParent());
			}
		});
	}

	/**
	 * Posts userId and genreId as a form body; the reply is only logged, and failures are dropped.
	 */
	private void deleteGenreFromUser(int genreId) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				"http://festival-app.example/public_html/festival_app/FestivalApp/removeGenreFromUser.php");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userId", "" + user.getUserId()));
			nameValuePairs.add(new BasicNameValuePair("genreId", "" + genreId));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			Log.d("post", "genreId = " + response);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// Reached on every path, since both exception types are caught above, so the connection
		// manager is always shut down.
		httpclient.getConnectionManager().shutdown();
	}

	/**
	 * Same form post as deleteGenreFromUser, but afterwards this activity is started again and the
	 * current one finished, so all genre lists are rebuilt.
	 */
	private void addGenreToUser(int genreId) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				"http://festival-app.example/public_html/festival_app/FestivalApp/saveUserGenre.php");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userId", ""+ user.getUserId()));
			nameValuePairs.add(new BasicNameValuePair("genreId", "" + genreId));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			Log.d("post", "userId = " + user.getUserId());
			Log.d("post", "genreId = " + genreId);
			Log.d("post", "response = " + response);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		httpclient.getConnectionManager().shutdown();

		Intent i = new Intent(this, FestivalEditAccount.class);
		startActivity(i);
		finish();

	}

	/**
	 * Second entry point to the photo picker, set up like the click listener on the profile
	 * picture.
	 */
	private void setOnclickListenerChangePhoto() {
		ImageButton changePhoto = (ImageButton) findViewById(R.id.imageButtonChangePhoto);
		changePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				changedImage = true;

				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent,
						"Select Picture"), SELECT_PICTURE_EDIT);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user must be resolved before any loader below reads it.
		user = FestivalOverviewActivity.user;
		if (user == null) {
			loadUserAgain();
		}
		Log.d("Oncreate", "OnCreate");
		setContentView(R.layout.fp_edit_account);
		// Stored before any worker thread might call createPopupMessage.
		context = this;

		// When the activity is rebuilt while a photo is being picked, both the image and the
		// genres are left alone.
		if (!changedImage) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadProfileImageBackground();
				}
			}).start();
		}

		setOnclicklistenerEditPasswordButton();
		setOnclickListenerDoneButton();

		TextView textView = (TextView) findViewById(R.id.titleLabel);
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Bariol_Regular.otf");
		textView.setTypeface(face);

		if (!changedImage) {
			loadGenres();
			setGenreFilterButton();
			setUserGenres();
		}

		setOnclickListenerChangePhoto();

		// Reset last, so both checks above see the value from before this creation.
		changedImage = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d("ON restart", "On restart");
		if (FestivalPlannerActivity.user == null) {
			Intent i = new Intent(this, FestivalPlannerActivity.class);
			startActivity(i);
		}
	}

	// method to check if email update is 0 or 1
	private void checkUserEmailUpdate() {
		// Only 1 means opted in; any other value shows the "no" state.
		if (user.getEmail_update() == 1) {
			((ImageButton) findViewById(R.id.imageButtonAccountCheck))
			.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textViewEmailCheck)).setText("yes");
		} else {
			((ImageButton) findViewById(R.id.imageButtonAccountCheck))
			.setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.textViewEmailCheck)).setText("no");
		}
	}

	/**
	 * Sends the opt-in value to the server on a worker thread; only the exact reply "email_update
	 * changed" counts as success, and network errors are silent.
	 */
	private void changeEmailUpdate(final int value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpParams httpParams = new BasicHttpParams();
				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParams,
						timeoutConnection);
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
				HttpClient httpclient;
				HttpParams p = new BasicHttpParams();
				httpclient = new DefaultHttpClient(p);
				HttpPost httppost;

				String url = "http://festival-app.example/festival_app/FestivalApp/changeEmailupdate.php?"
						+ "username="
						+ Uri.encode(user.getUsername())
						+ "&email_update=" + value;
				httppost = new HttpPost(url);
				httppost.setParams(httpParams);
				try {
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					final String responseBody = httpclient.execute(httppost,
							responseHandler);

					if (responseBody.equals("email_update changed")) {
						Log.d("account", "email_update changed");
					} else {
						createPopupMessage(
								"email update could not be changed",
								"email update not changed");
						Log.d("account", "email_update not changed");
					}

				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}

			}
		}).start();
	}

	private void setOnclickListenerEmailButton() {
		ImageButton emailButton = (ImageButton) findViewById(R.id.imageButtonEmailButton);
		emailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {


				ImageButton emailCheckImage = (ImageButton) findViewById(R.id.imageButtonAccountCheck);
				TextView emailCheckText = (TextView) findViewById(R.id.textViewEmailCheck);
				// The current state is read from the label text rather than from the user object.
				if (emailCheckText.getText().toString().equals("no")) {

					emailCheckImage.setVisibility(View.VISIBLE);
					emailCheckText.setText("yes");

					// The screen and user are updated straight away; a failed request shows a
					// popup but does not undo them.
					changeEmailUpdate(1);

					user.setEmail_update(1);
				} else {

					emailCheckImage.setVisibility(View.INVISIBLE);
					emailCheckText.setText("no");

					changeEmailUpdate(0);

					user.setEmail_update(0);
				}

			}
		});
	}

	/**
	 * Shows the current user's name; user must not be null.
	 */
	private void loadUsername() {
		TextView username = (TextView) findViewById(R.id.textLabelUsername);
		username.setText(user.getUsername());
	}

	/**
	 * Reads the field on the UI thread and hands it to the handler for the current passwordStep on
	 * a new worker thread; the handlers change the step afterwards.
	 */
	private void setOnclicklistenerEditPasswordButton() {
		ImageButton editPasswordButton = (ImageButton) findViewById(R.id.imageButtonEditPassword);
		editPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
				final String PasswordTextValue = passwordAccountTextfield.getText().toString();

				switch (passwordStep) {

				case 0:
					// Check old password
					new Thread(new Runnable() {
						@Override
						public void run() {
							checkOldPassword(PasswordTextValue);
						}
					}).start();
					break;
				case 1:
					// check password text
					new Thread(new Runnable() {
						@Override
						public void run() {
							changePasswordText();
						}
					}).start();
					break;
				case 2:
					// check password if equal with first entered password
					new Thread(new Runnable() {
						@Override
						public void run() {
							changePassword();
						}
					}).start();
					break;

				}
			}
		});
	}

	/**
	 * Returns to the planner screen with the "fromAccount" extra set to true and closes this
	 * screen.
	 */
	private void setOnclickListenerLogoutButton() {
		ImageButton logoutButton = (ImageButton) findViewById(R.id.logoutButton);
		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(FestivalEditAccount.this,
						FestivalPlannerActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("fromAccount", true);
				i.putExtras(b);
				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * Goes back to the account screen and closes this one.
	 */
	private void setOnclickListenerDoneButton() {
		ImageButton doneButton = (ImageButton) findViewById(R.id.imageButtonDoneEditing);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(FestivalEditAccount.this,
						FestivalAccount.class);
				startActivity(i);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the account screen and finishes this one; super is still called for every
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(this, FestivalAccount.class);
			startActivity(i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
