/*
 * Activity for the signed-in user's account screen: it shows the avatar over a greyscale, blurred
 * copy of it, plus the username, credits, genre tags and how many timetable entries are saved, and
 * it wires buttons for editing, logout, purchases and navigation. onCreate builds the screen and
 * starts worker threads for the slow network and image work; those threads hand their results back
 * through runOnUiThread, either directly or via changePasswordHint and createPopupMessage. All
 * methods share the user object taken from FestivalPlannerActivity's static field. The password
 * change is a three-click state machine held in passwordStep (0 checks the old password, 1 records
 * the new one, 2 confirms and sends it), and each step runs its HTTP call on its own thread.
 * Choosing a new picture comes back through onActivityResult, which crops and shows the image,
 * then saves it and uploads it in the background.
 */
package com.velravia.festivalplanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.velravia.library.BetterActivity;
import com.velravia.library.Support;
import com.fedorvlasov.lazylist.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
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
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

public class FestivalAccount extends BetterActivity {

	/**
	 * Read once when the activity is created, so a later reassignment of the static field does not
	 * change this reference; onRestart checks the static field itself.
	 */
	public User user = FestivalPlannerActivity.user; 
	ImageView userProfileImage;
	ImageView userProfileImageBackground;
	private Bitmap profileImage;
	private Bitmap profileImageBackground;
	private String imageToUpload;
	/**
	 * Request code passed to startActivityForResult by the avatar click handler and matched again
	 * in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;
	/**
	 * Written by the genre worker thread and read by the UI-thread runnable it posts afterwards.
	 */
	private JSONArray jArray;
	/**
	 * Set at the start of onCreate and used by createPopupMessage as the owner of warning dialogs.
	 */
	private Context context;
	private String imageExtension;
	private String imageName;
	/**
	 * Set on the UI thread before the upload thread starts, and read by that thread.
	 */
	private String fullPath = null;
	/**
	 * Holds the first entry of the new password between step 1 (changePasswordText) and step 2
	 * (changePassword).
	 */
	private String newPassword;
	/**
	 * Password-change stage: 0 means verify the old password, 1 means take the new one, 2 means
	 * retype and submit. Worker threads advance or reset it.
	 */
	int passwordStep = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled picker leaves everything unchanged.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == SELECT_PICTURE) {
				Uri selectedImageUri = data.getData();
				Bitmap bitmap = null;
				try {
					// If decoding fails, the exception is only printed, bitmap stays null, and the
					// whole update below is skipped.
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
				} catch (IOException e2) {
					e2.printStackTrace();
				}

				if(bitmap != null){
					// Scales and centre-crops to a 240x240 square. For example, a 1200x800 photo
					// is scaled so its short side becomes 240 (360x240), and then the middle 240
					// columns are kept.
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, 240, 240);
					userProfileImage.setImageBitmap(bitmap);
					// Already on the UI thread here, so the greyscale and blur work runs
					// synchronously before the view update is posted.
					loadProfileImageBackgroundChange(bitmap);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte [] byte_arr = baos.toByteArray();
					// Base64.DEFAULT inserts line breaks into the encoded JPEG, which is encoded
					// at quality 100.
					imageToUpload = Base64.encodeToString(byte_arr, Base64.DEFAULT);

					// The UUID must be set before the worker thread calls
					// changeImageUrlInDatabase, because that call reads Support.getUUID() as the
					// image_name.
					Support.setUserUUID();
					Support.saveCroppedImage(bitmap);
					// The cropped image is saved first so that the temporary path returned here
					// points at the file the thread uploads.
					fullPath = Support.getTempImageLocation();

					// The database update and the file upload run one after the other on the same
					// thread, so the new URL is requested before the upload starts.
					new Thread(new Runnable() {
						public void run() {
							changeImageUrlInDatabase();
							Support.uploadFile(fullPath,user.getUsername());
						}
					}).start();
				}



			}
			break;
		}
	}

	/**
	 * Runs on a worker thread. It posts the username and the current UUID, then stores the
	 * server's reply as the new avatar URL after removing backslashes, double quotes and all
	 * whitespace. For example, a body of "a\/b.jpg" in quotes, followed by a newline, becomes
	 * a/b.jpg.
	 */
	private void changeImageUrlInDatabase(){
		HttpParams httpParameters = new BasicHttpParams();
		Log.d("account","change image send data");

		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());

		String url = "http://festival-api.example/festival_app/FestivalApp/changeProfileImage.php" + "?username=" + user.getUsername() + "&image_name=" + Support.getUUID();
		HttpPost httppost = new HttpPost(url);
		// The 10-second timeouts are attached to the request, not to the client, which was built
		// with fresh default parameters.
		httppost.setParams(httpParameters);

		// Response handler
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws for non-2xx statuses. That exception is an IOException,
			// so a server error also ends in the connection-error popup, and the avatar URL stays
			// unchanged.
			String response = httpclient.execute(httppost, responseHandler);
			response = response.replace("\\", "");
			response = response.replace("\"", "");
			String newAvatarUrl = response.replaceAll("\\s","");
			Log.d("account","responsebody = " + newAvatarUrl);
			user.setAvatarUrl(newAvatarUrl);
		} catch (IOException e) {
			createPopupMessage("You don't seem to have an internet connection. Please connect to the internet and try again.", "Connection error");
		}

	}

	/**
	 * Queries the content URI for its DATA column and returns the value from the first row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Must run on the UI thread. It hands the fetched bitmap to the view and then drops the
	 * field's reference, and it makes the avatar open a picture chooser whose result comes back
	 * with SELECT_PICTURE.
	 */
	private void setProfileImageMainThread(){
		userProfileImage = (ImageView) findViewById(R.id.userProfilePictureButton);
		userProfileImage.setImageBitmap(profileImage);
		profileImage  = null;

		userProfileImage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);

				startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
			}
		});
	}

	/**
	 * ImageLoader.getBitmap fetches the image synchronously, so this is meant for a worker thread.
	 * The view is updated only when a bitmap was obtained.
	 */
	private void loadProfileImage(){
		ImageLoader imgLoader = new ImageLoader(this);
		profileImage = imgLoader.getBitmap(user.getAvatarUrl());
		Log.d("account", "loadProfileImage user.getAvatarUrl() = " + user.getAvatarUrl());
		if (profileImage != null){
			runOnUiThread(new Runnable() {
				public void run() {
					setProfileImageMainThread();
				} 
			});	
		}
	}

	private void setProfileImageBackgroundMainThread(){
		userProfileImageBackground = (ImageView) findViewById(R.id.userProfilePictureBackground);
		userProfileImageBackground.setImageBitmap(profileImageBackground);
		profileImageBackground  = null;
	}

	/**
	 * Started from onCreate's background thread. It loads the same avatar URL, converts it to
	 * black and white, blurs it with argument 5, and posts the result to the background view. A
	 * failed load is only logged.
	 */
	private void loadProfileImageBackground(){
		ImageLoader imgLoader = new ImageLoader(this);
		profileImageBackground = imgLoader.getBitmap(user.getAvatarUrl());
		if(profileImageBackground == null){
			Log.d("account", "profileImageBackground == null ");
		}
		if (profileImageBackground != null){
			profileImageBackground = Support.convertColorIntoBlackAndWhiteImage(profileImageBackground);
			profileImageBackground = Support.convertImageToBlurImage(profileImageBackground, 5);
			runOnUiThread(new Runnable() {
				public void run() {
					setProfileImageBackgroundMainThread();
				} 
			});	
		}
	}

	/**
	 * Same processing as loadProfileImageBackground, but it uses a bitmap that is already in
	 * memory (the newly picked picture) instead of fetching the avatar URL.
	 */
	private void loadProfileImageBackgroundChange(Bitmap newImage){

		profileImageBackground = newImage;
		profileImageBackground = Support.convertColorIntoBlackAndWhiteImage(profileImageBackground);
		profileImageBackground = Support.convertImageToBlurImage(profileImageBackground, 5);

		if (profileImageBackground != null){
			runOnUiThread(new Runnable() {
				public void run() {
					setProfileImageBackgroundMainThread();
				} 
			});	
		}
	}

	/**
	 * Step 0 of the password change, run on a worker thread. Empty input gives a popup and no
	 * request. Otherwise the MD5 of the input is sent, and Support.checkLoginResponse decides the
	 * outcome: success clears the field, changes the hint and moves passwordStep from 0 to 1,
	 * while failure resets it to 0.
	 */
	private void checkOldPassword(String oldPassword){
		if(oldPassword.length() >= 1){
			EditText passwordAccountTextfield = (EditText)findViewById(R.id.passwordAccountTextfield);

			String oldPasswordMD5 = Support.md5(oldPassword);
			HttpParams httpParameters = new BasicHttpParams();




			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());

			String url = "http://festival-api.example/festival_app/FestivalApp/checkOldPassword.php" + "?username=" + user.getUsername() + "&password=" + oldPasswordMD5;
			HttpPost httppost = new HttpPost(url);
			httppost.setParams(httpParameters);

			// Response handler
			try {
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = httpclient.execute(httppost, responseHandler);


				if(Support.checkLoginResponse(response)){
					Log.d("changePassword", "old password is correct");
					changePasswordHint("type new password");
					passwordStep++;
				}else{
					passwordStep = 0;
					Log.d("changePassword", "old password is incorrect");
					createPopupMessage("Your old password is incorrect", "old password incorrect");
				}



			} catch (ClientProtocolException e) {

			} catch (IOException e) {
				createPopupMessage("You don't seem to have an internet connection. Please connect to the internet and try again.", "Connection error");
			}
		}else{
			createPopupMessage("No old password insert", "No password");
		}
	}

	/**
	 * Step 1: reads the field's current text. Empty text gives a popup and leaves the step at 1;
	 * otherwise the text is kept in newPassword, the field is cleared for retyping, and the step
	 * becomes 2.
	 */
	private void changePasswordText(){
		EditText passwordAccountTextfield = (EditText)findViewById(R.id.passwordAccountTextfield);
		String password_value = passwordAccountTextfield.getText().toString();
		if(password_value.length() < 1){
			createPopupMessage("No password insert", "No password");
		}else{
			changePasswordHint("retype new password");
			newPassword = password_value;
			passwordStep++;
		}
	}

	/**
	 * Step 2: compares the retyped text with newPassword. Empty text or a mismatch keeps the step
	 * at 2, so the next click retries the confirmation; for example, "abc" followed by "abd" shows
	 * the mismatch warning and clears the field. On a match the MD5 hash is sent, and only the
	 * exact reply "password changed" resets the flow to step 0.
	 */
	private void changePassword() {

		EditText passwordAccountTextfield = (EditText)findViewById(R.id.passwordAccountTextfield);
		String retype_password_value = passwordAccountTextfield.getText().toString();

		if(retype_password_value.length() < 1){
			createPopupMessage("No password insert", "No password");
			passwordStep = 2;
		}else if (!retype_password_value.equals(newPassword)){
			createPopupMessage("The password doesn't match", "Warning");
			changePasswordHint("retype new password");
			passwordStep = 2;
		}else{
			Log.d("changePassword", "write to database()");

			String newPasswordMD5 = Support.md5(retype_password_value);
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());

			String url = "http://festival-api.example/festival_app/FestivalApp/changePassword.php" + "?username=" + user.getUsername() + "&password=" + newPasswordMD5;
			HttpPost httppost = new HttpPost(url);
			httppost.setParams(httpParameters);

			try {
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = httpclient.execute(httppost, responseHandler);

				if(response.equals("password changed")){
					passwordStep = 0;
					createPopupMessage("Your password is changed", "Password changed");
					changePasswordHint("type old password");
				}else{
					createPopupMessage("Your password is not changed", "Password not changed");
					passwordStep = 2;
				}
			} catch (ClientProtocolException e) {

			} catch (IOException e) {
				createPopupMessage("Your password is not changed", "Password not changed");
			}
		}
	}

	/**
	 * Safe to call from worker threads, because the field update is posted to the UI thread.
	 * Clearing the text also removes the value the user just typed.
	 */
	private void changePasswordHint(final String text){
		runOnUiThread(new Runnable() {
			public void run() {
				EditText passwordAccountTextfield = (EditText)findViewById(R.id.passwordAccountTextfield);
				passwordAccountTextfield.setText("");
				passwordAccountTextfield.setHint(text);
			} 
		});	
	}

	/**
	 * Lets worker threads show warnings: the dialog is built on the UI thread using the context
	 * saved in onCreate.
	 */
	private void createPopupMessage(final String message, final String header){
		runOnUiThread(new Runnable() {
			public void run() {
				Support.createWarning(message, header, context);
			} 
		});		
	}




	private void setFonts(){
		Typeface Helvetica = Typeface.createFromAsset(getAssets(),"fonts/Helvetica.ttf");
		TextView title = (TextView) findViewById(R.id.titleLabel);
	}

	/**
	 * The user id is captured on the UI thread; the fetch runs on a new thread, which then posts
	 * createUserGenres with the result, and that result may be null.
	 */
	private void setUserGenres(){
		final int id = user.getUserId();
		Thread t = new Thread(new Runnable() {
			public void run() {
				jArray = getUserGenres(id);
				runOnUiThread(new Runnable() {
					public void run() {
						createUserGenres(jArray);
					}
				});
			}
		});
		t.start();
	}

	/**
	 * On success, the raw response is cached in the "LineApp" preferences under "JSON" +
	 * "getGenresPerUser.php?userId=" + id (for example, "JSONgetGenresPerUser.php?userId=42" for
	 * id 42). On network failure, the cached copy is parsed if one exists, and null is returned
	 * otherwise.
	 */
	private JSONArray getUserGenres(int id){

		JSONArray jArray = null;

		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());

		String url = "http://festival-api.example/festival_app/FestivalApp/getGenresPerUser.php" + "?userId=" + id;
		HttpPost httppost = new HttpPost(url);
		httppost.setParams(httpParameters);

		try {
			// Call to server and catch response
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = httpclient.execute(httppost, responseHandler);

			// Parsing happens before the cache write, so a malformed response is neither cached
			// nor replaced by the cached copy: the JSONException handler below just returns null.
			jArray = new JSONArray(response);

			// store response in preferences as offline fallback
			SharedPreferences settings = getSharedPreferences("LineApp",MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("JSON" + "getGenresPerUser.php?userId=" + id, response);
			editor.commit();
			Log.d("overview", "overview2");
		} catch (ClientProtocolException e) {
			SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE);
			if(!pref.getString("JSON" +"getGenresPerUser.php?userId=" + id,"").contentEquals("")){
				try {
					jArray = new JSONArray(pref.getString("JSON" +"getGenresPerUser.php?userId=" + id,""));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (ConnectTimeoutException e) {
			SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE);
			if(!pref.getString("JSON" +"getGenresPerUser.php?userId=" + id,"").contentEquals("")){
				try {
					jArray = new JSONArray(pref.getString("JSON" +"getGenresPerUser.php?userId=" + id,""));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (IOException e) {
			SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE);
			if(!pref.getString("JSON" +"getGenresPerUser.php?userId=" + id,"").contentEquals("")){
				try {
					jArray = new JSONArray(pref.getString("JSON" +"getGenresPerUser.php?userId=" + id,""));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jArray;
	}

	/**
	 * Lays the genre names out across two table rows, putting even indices in the first row and
	 * odd indices in the second. For example, five genres put indices 0, 2 and 4 in row one and 1
	 * and 3 in row two. A bad entry stops the loop, but the views already added stay.
	 */
	private void createUserGenres(JSONArray jArray) {
		TableRow tableRow1 = (TableRow) findViewById(R.id.tableRowUserGenre1);
		TableRow tableRow2 = (TableRow) findViewById(R.id.tableRowUserGenre2);

		// no genres available (offline without cached response)
		if (jArray == null) {
			return;
		}

		try{
			Log.d("userGenres","createUserGenres = " + jArray);
			for (int i = 0; i < jArray.length(); i++) {
				View v = getLayoutInflater().inflate(R.layout.fp_user_genre_text, null);
				TextView textView = (TextView) v.findViewById(R.id.userGenreTextView);
				textView.setText(jArray.getJSONObject(i).getString("name")); 
				if(i % 2 == 0){
					tableRow1.addView(v);
				}else{
					tableRow2.addView(v);
				}
			}

		} catch (JSONException e) {
			Log.d("UserGenre", "Error in catch: " + e);
			e.printStackTrace();
		}	

	}

	private void setOnclickEditProfile(){
		ImageView editProfile = (ImageView) findViewById(R.id.imageButtonProfileTwitter);
		int width = editProfile.getWidth();
		Log.d("button", "width =  " + width);
	}

	/**
	 * Shows the number of stored timetable entries. A missing preference counts as 0.
	 */
	private void setMyLineUpsCount(){
		TextView amountFavorites = (TextView) findViewById(R.id.textViewFavorites);
		try {
			ArrayList<String> myLineUps;
			myLineUps = getMyLatestTimetableArrayList();
			Log.d("myLineups", "MyLineups count = " + myLineUps.size());
			amountFavorites.setText(""+myLineUps.size());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Turns each element into its string form. If the stored value cannot be parsed, the JSON
	 * source is null and an empty list is returned.
	 */
	public ArrayList<String> getMyLatestTimetableArrayList() throws JSONException{
		JSONArray myTimetableJSON = getMyLatestTimetableArrayJson();
		ArrayList<String> list = new ArrayList<String>();
		if (myTimetableJSON != null) { 
			int len = myTimetableJSON.length();
			for (int i=0;i<len;i++){ 
				list.add(myTimetableJSON.get(i).toString());
			} 
			return list;
		}else{
			return list;
		}
	}

	/**
	 * Reads the "FestivalApp" preferences file, which is separate from the "LineApp" file used
	 * elsewhere here. A missing key gives an empty array, and unparsable content gives null.
	 */
	public JSONArray getMyLatestTimetableArrayJson(){
		SharedPreferences pref = getSharedPreferences("FestivalApp", MODE_PRIVATE);
		JSONArray jArray = null;
		if(pref.contains("myLatestTimetable")){
			String response = pref.getString("myLatestTimetable", "");
			try {
				jArray = new JSONArray(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			jArray = new JSONArray();
		}
		return jArray;
	}

	private void setOnClickListenerEdit(){
		ImageView buttonEdit = (ImageView)findViewById(R.id.imageViewButtonTopBarEdit);
		buttonEdit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(FestivalAccount.this, FestivalEditAccount.class);
				startActivity(i);
			}
		}); 
	}

	/**
	 * The positive and neutral buttons pass the amount (1 or 3) and this activity to MenuMarket
	 * through its static fields before starting it; passing 0 to overridePendingTransition turns
	 * off the transition animation.
	 */
	private void showInAppDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Purchase credit(s)?")
		.setCancelable(true)
		.setPositiveButton("1 Credit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MenuMarket.amount = 1;
				MenuMarket.account = FestivalAccount.this;
				Intent i = new Intent(FestivalAccount.this, MenuMarket.class);
				startActivity(i);
				overridePendingTransition(0, 0);
			}
		})
		.setNeutralButton("3 Credits", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MenuMarket.amount = 3;
				MenuMarket.account = FestivalAccount.this;
				Intent i = new Intent(FestivalAccount.this, MenuMarket.class);
				startActivity(i);
				overridePendingTransition(0, 0);
			}

		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.setTitle("Purchase Credits");
		alert.setIcon(R.drawable.icon);
		alert.show();
	}

	private void setInAppListener(){
		ImageButton inApp = (ImageButton)findViewById(R.id.imageButtonProfileBuyMore);
		inApp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showInAppDialog();
			}
		});
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fp_manage_account);
		// Set before any thread starts, so popups raised by workers already have a context.
		context = this;
		// The backdrop fetch blocks on image loading, so it runs off the UI thread while the rest
		// of the screen is set up synchronously.
		Thread t = new Thread() {
			public void run() {
				loadProfileImageBackground();
			}
		};
		t.start();
		loadUsername();
		loadCredits();
		setOnclickListenerDoneButton();
		setOnclickListenerLogoutButton();
		setFonts();
		setUserGenres();
		setOnclickEditProfile();
		setMyLineUpsCount();
		setOnClickListenerEdit();
		setInAppListener();
	}

	/**
	 * If the shared user has been cleared while this activity was stopped, the app returns to
	 * FestivalPlannerActivity. This activity itself is not finished.
	 */
	@Override
	public void onRestart(){
		super.onRestart();
		if(FestivalPlannerActivity.user == null){
			Intent i = new Intent(this, FestivalPlannerActivity.class);
			startActivity(i);
		}
	}

	/**
	 * An email_update value of 1 shows the check icon and the label "yes"; any other value hides
	 * the icon and shows "no". The email button later reads that label as the current state.
	 */
	private void checkUserEmailUpdate(){
		if(user.getEmail_update() == 1){
			ImageButton checkImage = (ImageButton)findViewById(R.id.imageButtonAccountCheck);
			checkImage.setVisibility(ImageButton.VISIBLE);
			TextView emailCheckText = (TextView)findViewById(R.id.textViewEmailCheck);
			emailCheckText.setText("yes");
		}else{
			ImageButton checkImage = (ImageButton)findViewById(R.id.imageButtonAccountCheck);
			checkImage.setVisibility(ImageButton.INVISIBLE);
			TextView emailCheckText = (TextView)findViewById(R.id.textViewEmailCheck);
			emailCheckText.setText("no");
		}
	}

	/**
	 * Sends userId, password and the credit amount as a form-encoded POST. The response is only
	 * logged and every exception is ignored, so the local credit change in addCredits stays even
	 * if this request fails. No custom timeouts are set here.
	 */
	private void addCreditsThread(String _amount){
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://festival-api.example/public_html/festival_app/FestivalApp/addCredits.php");

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("userId", "" + user.getUserId()));
			nameValuePairs.add(new BasicNameValuePair("password", "" + user.getPassword()));
			nameValuePairs.add(new BasicNameValuePair("credits", _amount));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			//Execute and get the response.
			HttpResponse response = httpclient.execute(httppost);
			Log.d("post","response = " + response);

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Updates the local credits first (for example, "2" plus 3 becomes "5"), saves the user under
	 * "userResponse" in the "LineApp" preferences, and refreshes the label on the UI thread. Only
	 * amounts of 1 or 3 are then sent to the server. A non-numeric credits string makes parseInt
	 * throw before anything changes.
	 */
	public void addCredits(int amount){
		int _credits = Integer.parseInt(user.getCredits());
		_credits = _credits + amount;
		user.setCredits("" + _credits);
		SharedPreferences pref = getSharedPreferences("LineApp",0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("userResponse", user.saveData());
		editor.commit();
		runOnUiThread(new Runnable() {
			public void run() {
				loadCredits();
			}
		});

		if(amount == 1){
			new Thread(new Runnable() {
				public void run() {
					addCreditsThread("1");
				}
			}).start();
		}else if (amount == 3){
			new Thread(new Runnable() {
				public void run() {
					addCreditsThread("3");
				}
			}).start();
		}		
	}

	/**
	 * Runs on its own thread with 30-second timeouts. Only the exact reply "email_update changed"
	 * counts as success; any other reply, or an IOException other than ClientProtocolException,
	 * raises a popup.
	 */
	private void changeEmailUpdate(final int value) {
		Thread t = new Thread(new Runnable() {
			public void run() {

				HttpParams httpParameters = new BasicHttpParams();

				// Set the timeout in milliseconds until a connection is established.
				// The default value is zero, that means the timeout is not used.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());

				String url = "http://festival-api.example/festival_app/FestivalApp/changeEmailupdate.php" + "?username=" + user.getUsername() + "&email_update=" + value;
				HttpPost httppost = new HttpPost(url);
				httppost.setParams(httpParameters);

				// Response handler
				try {
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = httpclient.execute(httppost, responseHandler);

					if(response.equals("email_update changed")){
						Log.d("account", "email_update changed");
					}else{
						createPopupMessage("email update could not be changed","email update not changed");
						Log.d("account", "email_update not changed");
					}

				} catch (ClientProtocolException e) {

				} catch (IOException e) {
					createPopupMessage("email update could not be changed","email update not changed");
				}
			}
		});
		t.start();
	}

	/**
	 * Uses the label text as the toggle state: "no" switches to 1 and anything else to 0. The
	 * icon, label and user object change immediately and are not reverted if the server call
	 * fails.
	 */
	private void setOnclickListenerEmailButton(){
		final ImageButton emailButton = (ImageButton)findViewById(R.id.imageButtonEmailButton);
		emailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ImageButton emailCheckImage = (ImageButton)findViewById(R.id.imageButtonAccountCheck);
				TextView emailCheckText = (TextView)findViewById(R.id.textViewEmailCheck);

				if(emailCheckText.getText().toString().equals("no")){
					emailCheckImage.setVisibility(ImageButton.VISIBLE);
					emailCheckText.setText("yes");
					changeEmailUpdate(1);
					user.setEmail_update(1);
				}else{
					emailCheckImage.setVisibility(ImageButton.INVISIBLE);
					emailCheckText.setText("no");
					changeEmailUpdate(0);
					user.setEmail_update(0);
				}
			}
		});
	}

	private void loadUsername(){
		TextView username = (TextView)findViewById(R.id.titleLabel);
		username.setText(user.getUsername());

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Bariol_Regular.otf");  
		username.setTypeface(font);
	}

	private void loadCredits(){
		TextView credits=(TextView)findViewById(R.id.TextViewProfileAmountCredits);
		credits.setText(user.getCredits());
	}

	/**
	 * Each click starts a thread for the current passwordStep. Step 0 uses the text captured on
	 * the UI thread at click time, while steps 1 and 2 read the field again inside their methods.
	 */
	private void setOnclicklistenerEditPasswordButton(){
		ImageButton editPasswordButton = (ImageButton)findViewById(R.id.imageButtonEditPassword);
		editPasswordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				EditText passwordAccountTextfield = (EditText)findViewById(R.id.passwordAccountTextfield);
				final String PasswordTextValue = passwordAccountTextfield.getText().toString();
				switch (passwordStep) {
				case 0:
					Thread checkthread = new Thread(new Runnable() {
						public void run() {
							checkOldPassword(PasswordTextValue);
						}
					});
					checkthread.start();

					break;
				case 1:
					Thread changeText = new Thread(new Runnable() {
						public void run() {
							changePasswordText();
						}
					});
					changeText.start();


					break;
				case 2:
					Thread changePassword = new Thread(new Runnable() {
						public void run() {
							changePassword();
						}
					});
					changePassword.start();
					break;
				default:
					break;
				}


			}
		});
	}

	/**
	 * Returns to FestivalPlannerActivity with the extra "fromAccount" set to true, then finishes
	 * this activity.
	 */
	private void setOnclickListenerLogoutButton(){
		final ImageButton logoutButton = (ImageButton)findViewById(R.id.ImageButtonLeaveAccount);
		logoutButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(FestivalAccount.this, FestivalPlannerActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("fromAccount" , true);
				i.putExtras(b);
				startActivity(i);
				finish();
			}
		});
	}

	private void setOnclickListenerDoneButton(){
		final ImageButton doneButton = (ImageButton)findViewById(R.id.imageButtonAccountDone);
		doneButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(FestivalAccount.this, FestivalOverviewActivity.class);
				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * Back starts the overview activity and finishes this one; the key event is still passed on to
	 * the superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent(this, FestivalOverviewActivity.class);
			startActivity(i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
