/*
 * Runs the first registration step. It checks the username, password, repeated password, email,
 * avatar and gender fields, copies them into the static userReg1 list, and then asks a remote PHP
 * endpoint on a background thread whether the username is already taken. If the name is free, it
 * opens FestivalRegister2Activity and closes itself. The avatar must be picked first:
 * onActivityResult decodes the chosen picture, saves a cropped thumbnail through Support and sets
 * fullPath, and checkAllinputFields refuses to pass while fullPath is still null.
 */
package com.velravia.festivalplanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velravia.library.BetterActivity;
import com.velravia.library.Support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class FestivalRegisterActivity extends BetterActivity implements ContentHandler {
	
	/**
	 * Holds this activity so the Runnables posted from the background thread can pass it to
	 * Support.createWarning.
	 */
	private Context context;
	
	private static final int SELECT_PICTURE = 1;
	private static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
	private static final String FACEBOOK_PERMISSION = "publish_stream";

	private static final int THUMBNAIL_SIZE = 60;

	private ProgressDialog dialog;
	/**
	 * Base64 text of the 240x240 JPEG thumbnail, filled by onActivityResult each time a picture
	 * decodes.
	 */
	private String imageToUpload;
	
	private boolean postOnFacebook;
	
	private boolean checkUsername;
	
	/**
	 * The gender is not kept in a field; checkAllinputFields reads it from which of these two
	 * check images is VISIBLE.
	 */
	ImageView femaleCheck;
	ImageView maleCheck;
	
	/**
	 * Stays null until a picked image decodes, which blocks validation. After that it points at
	 * the temporary file written by Support.saveCroppedImage.
	 */
	private String fullPath = null;
	
	private String errorString;
	
	private String imageName;
	private String imageExtension;

	/**
	 * Static, so the next registration activity can read it after this one finishes. The index
	 * order is fixed by checkAllinputFields: 0 username, 1 password, 2 email, 3 gender, 4 image
	 * name, 5 extension, 6 full path.
	 */
	public static ArrayList<String> userReg1;
	
	
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.fp_register);

	Log.d("OnCreate", "OnCreate");

	// Replaced on every onCreate, so values from an earlier run of this screen are dropped.
	userReg1 = new ArrayList<String>();
	
	context = this;

	
	//handler button on click
	ImageButton nextStepButton = (ImageButton) findViewById(R.id.registerNextStepButton);
	nextStepButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(checkAllinputFields()){
				
				EditText username = (EditText) findViewById(R.id.registerUsernameTextfield);
				String usernameText = username.getText().toString();

				// The server check runs only after every local check has passed, so no network
				// request is made for input that is incomplete.
				checkUsernameStart(usernameText);

			} else {
				Log.d("register", "not all input field are filled ");
			}
		}
	});
	//choose gender
	
	//find resources
	final ImageButton maleButton = (ImageButton) findViewById(R.id.registerMaleButton);
	maleCheck = (ImageView) findViewById(R.id.registerMaleCheckImage);
	
	final ImageButton femaleButton = (ImageButton) findViewById(R.id.registerFemaleButton);
	femaleCheck = (ImageView) findViewById(R.id.registerFemaleCheckImage);
	
	//click on male
	maleButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//visible male, unvisible female
			maleCheck.setVisibility(View.VISIBLE);
			femaleCheck.setVisibility(View.INVISIBLE);
			
			//change graphic buttons
			maleButton.setImageResource(R.drawable.button_male_active);
			femaleButton.setImageResource(R.drawable.button_female_inactive);
		}
	
	});
	
	//click on female
	femaleButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//unvisible male, visible female
			maleCheck.setVisibility(View.INVISIBLE);
			femaleCheck.setVisibility(View.VISIBLE);
			
			maleButton.setImageResource(R.drawable.button_male_inactive);
			femaleButton.setImageResource(R.drawable.button_female_active);
		}
	});
		
	//choose avatar on click
	final ImageButton selectAvatarButton = (ImageButton) findViewById(R.id.selectAvatarImageButton);
	selectAvatarButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// The request code SELECT_PICTURE is what lets onActivityResult tell this result apart
			// from others.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"),SELECT_PICTURE);

		}
	});

	setFonts();
}

//checks if all the input fiels are filled in
private boolean checkAllinputFields(){
	
	// The checks are nested, so only the first failing one shows a warning and the method returns
	// false without looking at later fields.
	boolean valid = false;
	
	//check username
	EditText username = (EditText) findViewById(R.id.registerUsernameTextfield);
	if(username.getText().length() < 1){
		Support.createWarning("No username entered", "No username", this);
	} else {
		
		// The username and password each need at least 5 characters, for example "anna" (4) is
		// refused and "annab" is accepted. The email is only checked for being non-empty.
		if(username.getText().length() < 5){
			Support.createWarning("The usernam must be at least 5 characters long", "Username to short", this);
		} else {
			//check password
			EditText password = (EditText) findViewById(R.id.registerPasswordTextfield);
			if(password.getText().length() < 1){
				Support.createWarning("No password entered", "No password", this);
			} else {
				
				if(password.getText().length() < 5){
					Support.createWarning("The password must be at least 5 characters long", "password to short", this);
				} else {

					
					//check password again
					EditText passwordAgain = (EditText) findViewById(R.id.registerPasswordAgainTextfield);
					if(passwordAgain.getText().length() < 1){
						Support.createWarning("No second password entered", "No second password", this);
					} else {

						if(!passwordAgain.getText().toString().equals(password.getText().toString())){
							Support.createWarning("The passwords do not match", "Passwords do not match", this);
						} else {
							
							//check email
							EditText email = (EditText) findViewById(R.id.registerEmailTextfield);
							if(email.getText().length() < 1){
								Support.createWarning("No email entered", "No email", this);
							} else {
								
								//check avatar
								if(fullPath == null){
									Support.createWarning("No image selected", "No image.", this);
								} else {
								
									//check gender
									String gender;
								   // If the male check is visible, it wins; otherwise the female
								   // check is tested, and if neither is visible, validation stops.
								   if(maleCheck.getVisibility() == View.VISIBLE){
									   gender = "m";
								   } else 
								   if(femaleCheck.getVisibility() == View.VISIBLE){
									   gender = "f";
								   } else {
									   Support.createWarning("No gender selected", "No gender", this);
									   return valid;
								   }
								
								   //passed all the checks, add to userReg1 and continu the the register proces
									userReg1.clear();
									userReg1.add(username.getText().toString());
									userReg1.add(password.getText().toString());
									userReg1.add(email.getText().toString());
									userReg1.add(gender);
									
									// Must run before the two adds below, because it fills
									// imageName and imageExtension from fullPath.
									setImageName();
									userReg1.add(imageName);
									userReg1.add(imageExtension);
									userReg1.add(fullPath);
									
									valid = true;
								}
							}
						}
					}
				}
			}
		}
	}
	
	return valid;
}

private void checkUsernameStart(final String username){
	// The blocking HTTP call runs off the main thread; all UI work it triggers is sent back
	// through runOnUiThread.
	new Thread(new Runnable() {
	     public void run() {
	    	 checkUsername(username);
	     }  
	}).start();
}

private void checkUsername(String username){
	
	Log.d("username", "username1 = " + username);

	final HttpParams httpParams = new BasicHttpParams();
	// Both timeouts are 10000 ms (10 seconds), one for connecting and one for waiting on data.
	final int timeoutConnection = 10000;
	HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);			
	final int timeoutSocket = 10000;
	HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
	
	
	
	// The client is built with empty parameters; the timeouts above reach the request through
	// httppost.setParams instead.
	HttpParams p = new BasicHttpParams();
	final HttpClient httpclient = new DefaultHttpClient(p);
	// Uri.encode escapes the username, so characters such as spaces or '&' cannot break the query
	// string.
	final String url = "http://www.festival-planner.example/festival_app/FestivalApp/checkUserName.php?username=" + Uri.encode(username);
	HttpPost httppost = new HttpPost(url);

	httppost.setParams(httpParams);

	try {
		Log.d("username", "in try check");
		
		// Create a response handler
		final ResponseHandler<String> responseHandler = new BasicResponseHandler();
		// BasicResponseHandler returns the body as a String and throws HttpResponseException, an
		// IOException, for error status codes. Those end in the connection warning below.
		final String responseBody = httpclient.execute(httppost, responseHandler); 
		Log.d("username", "username responseBody = " + responseBody.toString());
		
		char firstChar = responseBody.charAt(0);
		Log.d("username", "first char = " + firstChar);
		if(firstChar == 't'){
			Log.d("username", "trueeeeeeeee");
		} else {
			Log.d("username", "falseeeeeeee");
		}
		
		
		Boolean check = Boolean.valueOf(responseBody);
		Log.d("username", "username check = " + check);

		
		// Only the first character decides the result. For example, a body of "true" means the
		// name is taken and shows a warning, while "false" or any other leading character moves
		// on.
		if(firstChar == 't'){
			runOnUiThread(new Runnable() {
				public void run() {
					// stuff to be done in UI Thread
					Log.d("username", "in true");

					Support.createWarning("The username allready exist", "Warning", context);
				
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					// stuff to be done in UI Thread
					Log.d("username", "in else");

					//go to next activity
					Intent i = new Intent(FestivalRegisterActivity.this, FestivalRegister2Activity.class);
					startActivity(i);
					// Finishing removes this screen from the back stack; the entered data goes on
					// through the static userReg1 rather than the Intent.
					finish();
				}
			});
		}
	} catch (IOException e) {
		runOnUiThread(new Runnable() {
			public void run() {
				Support.createWarning("You don't seem to have an internet connection. Please connect to the internet and try again.", "Connection error", context);
			}
		});
	}
}

//sets fonts in activity
private void setFonts(){
	//Helvetica
	Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
	
	//username EditText
	EditText registerUsernameTextfield = (EditText) findViewById(R.id.registerUsernameTextfield);
	registerUsernameTextfield.setTypeface(face);
	
	//password EditText
	EditText registerPasswordTextfield = (EditText) findViewById(R.id.registerPasswordTextfield);
	registerPasswordTextfield.setTypeface(face);
	
	//password again EditText
	EditText registerPasswordAgainTextfield = (EditText) findViewById(R.id.registerPasswordAgainTextfield);
	registerPasswordAgainTextfield.setTypeface(face);
	
	//email EditText
	EditText registerEmailTextfield = (EditText) findViewById(R.id.registerEmailTextfield);
	registerEmailTextfield.setTypeface(face);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// The avatar is only processed for the picker request and when the Intent carries a content
	// Uri; otherwise fullPath keeps its earlier value.
	if (requestCode == SELECT_PICTURE) {
		if (null != data) {
			if (data.getData() != null) {
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
		            String[] filePathColumn = { MediaStore.Images.Media.DATA };

		            Cursor cursor = getContentResolver().query(selectedImage,
		                    filePathColumn, null, null, null);
		            // The DATA column gives a file path on disk. If the query returns no row,
		            // filePath stays null and the decode below produces no bitmap, so nothing
		            // changes.
		            boolean found = cursor != null && cursor.moveToFirst();
		            
		            Log.d("photo", "photo4");

		            String filePath = found ? cursor.getString(0) : null;
		            if (cursor != null) {
		                cursor.close();
		            }
		            
		            Log.d("photo", "photo5");
		            
	                BitmapFactory.Options op = new BitmapFactory.Options();
	                // A sample size of 2 decodes at half width and height. For example, a
	                // 2000x1500 photo loads as 1000x750 before cropping.
	                op.inSampleSize = 2;
	                Log.d("photo", "imageFilePath = " + filePath);

	                Bitmap original = BitmapFactory.decodeFile(filePath, op);
	                Log.d("photo", "photo6");
	                if (original != null) {
	                	// Scales and center-crops the bitmap to a 240x240 square, which is then
	                	// shown, encoded and saved.
	                	Bitmap thumbnail = ThumbnailUtils.extractThumbnail(original, 240, 240);
	                    ImageView img = (ImageView) findViewById(R.id.avatarImageView);
	                    img.setImageBitmap(thumbnail);
	                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	                    
		    	        imageToUpload = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

		    			Support.setUserUUID();
		    			Support.saveCroppedImage(thumbnail);

		    			// fullPath is set only after the thumbnail has been saved, so the path it
		    			// holds always names the cropped file.
		    			fullPath = Support.getTempImageLocation();
	                }

				}
			}
		}
	}
	
	super.onActivityResult(requestCode, resultCode, data);

}


private void setImageName(){
	// Takes the last path segment and splits it at dots. For example, "/sdcard/tmp/avatar.jpg"
	// gives imageName "avatar" and imageExtension "jpg", while "a.b.jpg" gives "a" and "b".
	String[] bits = fullPath.split("/");
	String[] nameAndExtension = bits[bits.length - 1].split("\\.");
	imageName = nameAndExtension[0];
	imageExtension = nameAndExtension[1];
}

/**
 * Looks up the DATA column for a content Uri through managedQuery and returns the file path from
 * the first row.
 */
public String getRealPathFromURI(Uri contentUri) {
	String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
			.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

private void uploadData(){
	
	dialog.cancel();

}

/**
 * Every ContentHandler callback below has an empty body, so a SAX parse using this activity as its
 * handler leaves the activity's state unchanged.
 */
@Override
public void characters(char[] arg0, int arg1, int arg2) throws SAXException {
	
}

@Override
public void endDocument() throws SAXException {
	
}

@Override
public void endElement(String arg0, String arg1, String arg2)
		throws SAXException {
	
}

@Override
public void endPrefixMapping(String arg0) throws SAXException {
	
}

@Override
public void ignorableWhitespace(char[] arg0, int arg1, int arg2)
		throws SAXException {
	
}

@Override
public void processingInstruction(String arg0, String arg1)
		throws SAXException {
	
}

@Override
public void setDocumentLocator(Locator arg0) {
	
}

@Override
public void skippedEntity(String arg0) throws SAXException {
	
}

@Override
public void startDocument() throws SAXException {
	
}

@Override
public void startElement(String arg0, String arg1, String arg2,
		Attributes arg3) throws SAXException {
	
}

@Override
public void startPrefixMapping(String arg0, String arg1) throws SAXException {
	
}

}
