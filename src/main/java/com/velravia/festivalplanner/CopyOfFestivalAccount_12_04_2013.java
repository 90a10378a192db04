/*
 * Account screen that shows the current user's name, avatar and a grayscale, blurred copy of the
 * avatar as background. It lets the user pick a new avatar, toggle email updates and change the
 * password, and it leads back to the overview or login screen. Network calls run on plain threads
 * as HttpClient POSTs with 30-second timeouts. Their results reach the UI only through
 * runOnUiThread, via createPopupMessage and changePasswordHint. Password change is a three-step
 * state machine on passwordStep: check the old password, enter the new one, then retype it. The
 * screen reads and mutates the User held by FestivalPlannerActivity.user.
 */
package com.velravia.festivalplanner;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.velravia.library.BetterActivity;
import com.velravia.library.Support;
import com.fedorvlasov.lazylist.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CopyOfFestivalAccount_12_04_2013 extends BetterActivity {

	
	/**
	 * Holds the password entered in step 1 until step 2 compares the retyped value against it.
	 */
	private String newPassword;
	/**
	 * Request code passed to startActivityForResult for the image chooser and matched in
	 * onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;
	/**
	 * Base64 text of the picked image's JPEG bytes, filled in onActivityResult.
	 */
	private String imageToUpload;
	private String imageExtension;
	private String imageName;

	/**
	 * Refers to the same User object as the static FestivalPlannerActivity.user at construction,
	 * so the avatar URL and email flag set here are seen through that field.
	 */
	public User user = FestivalPlannerActivity.user;
	
	/**
	 * Hand-off from the loader thread to the UI thread; setProfileImageMainThread clears it once
	 * the view holds the bitmap.
	 */
	private Bitmap profileImage;
	private Bitmap profileImageBackground;
	
    ImageView userProfileImage;
	ImageView userProfileImageBackground;
	
	private String fullPath = null;
	
    /**
     * 0 expects the old password, 1 the new password, 2 the retype; the edit-password click
     * handler reads it to choose which step runs.
     */
    int passwordStep = 0;
    /**
     * Set to this activity in onCreate; createPopupMessage passes it to Support.createWarning.
     */
    private Context context;
	
	/**
	 * Handles the chooser result. The picked image is cut to a 240x240 thumbnail, shown, turned
	 * into the background, encoded, saved through Support, and then sent to the server on a worker
	 * thread.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == RESULT_OK) { 
	        if (requestCode == SELECT_PICTURE) { 
	            Uri selectedImageUri = data.getData(); 
	            Bitmap bm = null;
	           
	            
	            // A failed load only prints the stack trace and leaves bm null, so nothing below
	            // runs.
	            try {
					bm = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
	            if(bm != null) {
	            	// extractThumbnail scales and center-crops to exactly 240x240, whatever the
	            	// source aspect ratio.
	            	bm = ThumbnailUtils.extractThumbnail(bm, 240, 240);
	            	userProfileImage.setImageBitmap(bm);
	            	// The background is derived from the same thumbnail, so foreground and
	            	// background always show the same picture.
	            	loadProfileImageBackgroundChange(bm);
		            ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object   
		            byte[] byteArrayImage = baos.toByteArray();  
	
		            // Base64.DEFAULT wraps the output into lines, so the string contains newline
		            // characters.
		            imageToUpload = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
		            
		            // Runs before the worker thread starts, because that thread reads
		            // Support.getUUID() for the image_name parameter.
		            Support.setUserUUID();
		            
		            Support.saveCroppedImage(bm);
		            // fullPath is read by the worker thread, so it has to be assigned before
		            // start().
		            fullPath = Support.getTempImageLocation();
					
					  new Thread(new Runnable() { public void
					  run() {
					  // The database update and the upload run in sequence on one thread. The
					  // upload still runs when changeImageUrlInDatabase hit a connection error,
					  // because that error is caught inside it.
					  changeImageUrlInDatabase(); //change the url in the online database
					  //upload and change the image on the server
					  Support.uploadFile(fullPath, user.getUsername());
					  
					  }
					  }).start();
					 
	            }
	            
	        } 
	    } 
	}
	
	/**
	 * Blocking network call, used only from a worker thread. It posts username and
	 * Support.getUUID() as query parameters, strips backslashes, double quotes and all whitespace
	 * from the reply, and stores the result as the avatar URL. For example, a body of
	 * "\"a\/b.jpg\"\n" becomes a/b.jpg.
	 */
	private void changeImageUrlInDatabase() {
		
	    	Log.d("account","change image send data");
		
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			
		    HttpClient httpclient = new DefaultHttpClient(httpParams);
		    String url = "http://appserver.example/planner_app/FestivalApp/changeProfileImage.php?" + "username=" + user.getUsername() + "&image_name=" + Support.getUUID();

		    HttpPost httppost = new HttpPost(url);
		    
			try {
				ResponseHandler<String> responseHandler=new BasicResponseHandler();
				String responseBody = httpclient.execute(httppost, responseHandler);
				
				
				 responseBody = responseBody.replace("\\", "");
				 responseBody = responseBody.replace("\"", "");
				 responseBody = responseBody.replaceAll("\\s","");
				
				Log.d("account","responsebody = " + responseBody);
				user.setAvatarUrl(responseBody);
			} catch (IOException e) {
				// On a network error the avatar URL stays unchanged, and the popup is posted to
				// the UI thread.
				createPopupMessage("You don't seem to have an internet connection. Please connect to the internet and try again.", "Connection error");
			}
		    
	  }
	     
	/**
	 * Looks up the DATA column for a content URI. With an empty result, moveToFirst returns false
	 * and getString throws.
	 */
	public String getRealPathFromURI(Uri contentUri) { 
	    String[] proj = { MediaStore.Images.Media.DATA }; 
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null); 
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
	    cursor.moveToFirst(); 
	    return cursor.getString(column_index); 
	} 
	
	  /**
	   * Must run on the UI thread. The avatar becomes clickable only here, so choosing a new
	   * picture is possible only after the first avatar load returned a bitmap.
	   */
	  private void setProfileImageMainThread() {
		  userProfileImage = (ImageView) findViewById(R.id.userProfilePictureButton);
		  userProfileImage.setImageBitmap(profileImage);
		  profileImage = null;
		  
		  userProfileImage.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		      	    Intent intent = new Intent(); 
		      	    intent.setType("image/*"); 
		      	    intent.setAction(Intent.ACTION_GET_CONTENT); 
		      	    // The chosen image comes back to onActivityResult with request code
		      	    // SELECT_PICTURE.
		      	    startActivityForResult(Intent.createChooser(intent, "Select Picture"),SELECT_PICTURE); 
		      }
		  });
		  
	  }
	    
	  /**
	   * Called from the worker thread started in onCreate. The bitmap is fetched there, and only
	   * the view update is posted to the UI thread; a null result posts nothing.
	   */
	  private void loadProfileImage() { 
		ImageLoader imgLoader = new ImageLoader(this);
		profileImage =  imgLoader.getBitmap(user.getAvatarUrl());
		  
		Log.d("account","loadProfileImage user.getAvatarUrl() = " + user.getAvatarUrl());
	    if(profileImage != null) {
	    	  
        	  runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	setProfileImageMainThread();
	                }
	            });
        	  
        	 
	    	
	    } 
	}
	  
	  
	  
	  /**
	   * UI-thread half of the background load; it releases the field once the view holds the
	   * bitmap.
	   */
	  private void setProfileImageBackgroundMainThread() {
		  userProfileImageBackground = (ImageView) findViewById(R.id.userProfilePictureBackground);
		  userProfileImageBackground.setImageBitmap(profileImageBackground);
		  profileImageBackground = null;
		  
	  }
	  
	  /**
	   * Fetches the avatar again with a new ImageLoader, then converts it to black and white and
	   * blurs it with parameter 5 before posting it to the view.
	   */
	  private void loadProfileImageBackground() { 
		ImageLoader imgLoader = new ImageLoader(this);
		profileImageBackground = imgLoader.getBitmap(user.getAvatarUrl());
		  //load profile image background
		  if(profileImageBackground == null)
	            Log.d("account","profileImageBackground == null ");
		  
	       
	    if(profileImageBackground != null) {
		    profileImageBackground = Support.convertColorIntoBlackAndWhiteImage(profileImageBackground);
		  	profileImageBackground = Support.convertImageToBlurImage(profileImageBackground, 5);
        			  runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	setProfileImageBackgroundMainThread();
		                }
		            });
	    } 
	}
	  /**
	   * Same conversion as loadProfileImageBackground, but on an already chosen bitmap. The null
	   * check comes after the conversions, so it only guards their result.
	   */
	  private void loadProfileImageBackgroundChange(final Bitmap newImage) { 
		  profileImageBackground = newImage;
		  //load profile image background
		  
		    profileImageBackground = Support.convertColorIntoBlackAndWhiteImage(profileImageBackground);
		  	profileImageBackground = Support.convertImageToBlurImage(profileImageBackground, 5);
		
	    if(profileImageBackground != null) {
        			  runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	setProfileImageBackgroundMainThread();
		                }
		            });
	    } 
	}
	
	/**
	 * Step 0, on a worker thread. Empty input shows a popup and keeps the step at 0. Otherwise it
	 * sends the username and the Support.md5 value of the input. The step advances to 1 when
	 * Support.checkLoginResponse accepts the reply and resets to 0 when it rejects it.
	 */
	private void checkOldPassword(String oldPassword) {
		if(oldPassword.length() < 1) {
			createPopupMessage("No old password insert", "No password");
			
		} else {
			EditText text = (EditText) findViewById(R.id.passwordAccountTextfield);
			 
			  String oldPasswordMD5 = Support.md5(oldPassword);
			  
			  HttpParams httpParams = new BasicHttpParams();
		      HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		   	  HttpConnectionParams.setSoTimeout(httpParams, 30000);
			  
			    HttpClient httpclient = new DefaultHttpClient(httpParams);
			    String url = "http://appserver.example/planner_app/FestivalApp/checkOldPassword.php?" + "username=" + user.getUsername() + "&password=" + oldPasswordMD5;

			    HttpPost httppost = new HttpPost(url);
			    
			    try {
					// Create a response handler
					ResponseHandler<String> responseHandler=new BasicResponseHandler();
					String responseBody = httpclient.execute(httppost,responseHandler);
			    
					 if(Support.checkLoginResponse(responseBody)) {
						Log.d("changePassword","old password is correct");
						changePasswordHint("type new password");
						passwordStep++;
					} else {
						//ERROR
						passwordStep = 0;
						Log.d("changePassword","old password is incorrect");
						createPopupMessage("Your old password is incorrect", "old password incorrect");
						
					}
			    } catch (ClientProtocolException e) {
			    } catch (IOException e) {
					// A network failure leaves passwordStep unchanged, so the next press repeats
					// the same step.
					createPopupMessage("You don't seem to have an internet connection. Please connect to the internet and try again.", "Connection error");
				  }
		}
	}
	
	/**
	 * Step 1. Non-empty input is kept in newPassword, the field is cleared with the retype hint,
	 * and the step moves to 2. Empty input leaves the step at 1.
	 */
	private void changePasswordText() {
		EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
		  String password_value = passwordAccountTextfield.getText().toString();
		  
		  if(password_value.length() < 1) {
			  createPopupMessage("No password insert", "No password");
			  
		  } else {
			   changePasswordHint("retype new password");
			   
			   newPassword = password_value;
			   passwordStep++;
		  }
	}
	
	/**
	 * Step 2. Empty or mismatching input keeps the step at 2. A match sends the Support.md5 value
	 * of the new password with the username.
	 */
	private void changePassword() {
	
		  EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
		  String retype_password_value = passwordAccountTextfield.getText().toString();
		  
		  if(retype_password_value.length() < 1) {
			  createPopupMessage("No password insert", "No password");
			  
			  passwordStep = 2;
			  
		  } else if(!retype_password_value.equals(newPassword)) {
			  createPopupMessage("The password doesn't match", "Warning");
			  //retype new password hint
			  
			   changePasswordHint("retype new password");
			   passwordStep = 2;
		  } else {
			  Log.d("changePassword","write to database()");
			  
			   String newPasswordMD5 = Support.md5(retype_password_value);
			  
				  HttpParams httpParams = new BasicHttpParams();
			      HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			   	  HttpConnectionParams.setSoTimeout(httpParams, 30000);
				  
				    HttpClient httpclient = new DefaultHttpClient(httpParams);
				    String url = "http://appserver.example/planner_app/FestivalApp/changePassword.php?" + "username=" + user.getUsername() + "&password=" + newPasswordMD5;

				    HttpPost httppost = new HttpPost(url);
    
	    try {
			// Create a response handler
			ResponseHandler<String> responseHandler=new BasicResponseHandler();
			final String responseBody = httpclient.execute(httppost, responseHandler);
	    
			 // The comparison is exact, so any extra whitespace or quotes in the reply count as
			 // failure and keep the step at 2.
			 if(responseBody.equals("password changed")) {
				passwordStep = 0;
				createPopupMessage("Your password is changed", "Password changed");
				changePasswordHint("type old password");
				
			} else {
				//ERROR
				createPopupMessage("Your password is not changed", "Password not changed");
				 
				passwordStep = 2;
			}
	    	
	    } catch (ClientProtocolException e) {
	    	
	    } catch (IOException e) {
	    	// passwordStep is still 2 here, so pressing again resends the same new password.
	    	createPopupMessage("Your password is not changed", "Password not changed");
	    } 
			}
	}

	/**
	 * Callable from any thread. Clearing the field and setting the hint happen on the UI thread;
	 * this is how each step shows the user the next expected input.
	 */
	private void changePasswordHint(final String text) {
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	//delete all text in the passwordtextfield
	        	 EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
	        	 passwordAccountTextfield.setText("");
	        	
	        	 passwordAccountTextfield.setHint(text);

	        }
	      });
		
	}
	
	/**
	 * Lets worker threads show a warning: Support.createWarning is posted to the UI thread with
	 * the context stored in onCreate.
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
	 * Applies the bundled Helvetica asset to the title, labels, counters, email texts and the
	 * password field.
	 */
	private void setFonts() {
		 Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
		   
		   TextView title = (TextView) findViewById(R.id.titleLabel);
		   title.setTypeface(myTypeface);
		   
		   TextView textLabelUsername = (TextView) findViewById(R.id.textLabelUsername);
		   textLabelUsername.setTypeface(myTypeface);
		   
		   TextView textViewLineups = (TextView) findViewById(R.id.textViewLineups);
		   textViewLineups.setTypeface(myTypeface);
		   TextView textViewFavorites = (TextView) findViewById(R.id.textViewFavorites);
		   textViewFavorites.setTypeface(myTypeface);
		
		   TextView textLabelLineups = (TextView) findViewById(R.id.textLabelLineups);
		   textLabelLineups.setTypeface(myTypeface);
		   TextView textLabelFavorites = (TextView) findViewById(R.id.textLabelFavorites);
		   textLabelFavorites.setTypeface(myTypeface);
		   
		   TextView textLabelPassword = (TextView) findViewById(R.id.textLabelPassword);
		   textLabelPassword.setTypeface(myTypeface);
		  
		   EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
		   passwordAccountTextfield.setTypeface(myTypeface);
		   
		   TextView textViewEmailUpdate = (TextView) findViewById(R.id.textViewEmailUpdate);
		   textViewEmailUpdate.setTypeface(myTypeface);
		   
		   TextView textViewEmailCheck = (TextView) findViewById(R.id.textViewEmailCheck);
		   textViewEmailCheck.setTypeface(myTypeface);
	  
	}
	
	
	/**
	 * Image loading starts on one background thread before the views are wired. The avatar and the
	 * background load one after the other on that thread, and each posts its own UI update.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fp_manage_account);
		context = this;

		new Thread(new Runnable() {
			public void run() {
				//load profileimage
				loadProfileImage();
				loadProfileImageBackground();
			}
		}).start();

		//load username
		loadUsername();
		
		//When user wants to edit the password
		setOnclicklistenerEditPasswordButton();

		//onclick listener email button
		setOnclickListenerEmailButton();
		
		//check if the user has emailupdate is true or false
		checkUserEmailUpdate();
		
		//when the user is done with this activity
		setOnclickListenerDoneButton();

		//log user out
		setOnclickListenerLogoutButton();
		
		//set font
		setFonts();

	}

	/**
	 * Only the value 1 counts as subscribed; any other value shows the unchecked state. The
	 * "yes"/"no" text set here is what the email button later reads as the current state.
	 */
	private void checkUserEmailUpdate() {
		if (user.getEmail_update() == 1) {
			ImageButton checkImage = (ImageButton) findViewById(R.id.imageButtonAccountCheck);
			checkImage.setVisibility(View.VISIBLE);
			TextView emailCheckText = (TextView) findViewById(R.id.textViewEmailCheck);
			emailCheckText.setText("yes");
		} else {
			ImageButton checkImage = (ImageButton) findViewById(R.id.imageButtonAccountCheck);
			checkImage.setVisibility(View.INVISIBLE);
			TextView emailCheckText = (TextView) findViewById(R.id.textViewEmailCheck);
			emailCheckText.setText("no");
		}

	}

	/**
	 * Sends 0 or 1 on its own thread. The caller has already updated the UI and the user flag, and
	 * a failure only shows a popup without reverting them.
	 */
	private void changeEmailUpdate(final int value) {
		new Thread(new Runnable() {
			public void run() {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 30000);

				HttpClient httpclient = new DefaultHttpClient(httpParams);
				String url = "http://appserver.example/planner_app/FestivalApp/changeEmailupdate.php?"
						+ "username=" + user.getUsername() + "&email_update="
						+ value;
				HttpPost httppost = new HttpPost(url);

				try {
					// Create a response handler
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
					createPopupMessage("email update could not be changed", "email update not changed");
				}
			}
		}).start();
		
	}
	
	private void setOnclickListenerEmailButton() {
		//email button
		ImageButton emailButton = (ImageButton) findViewById(R.id.imageButtonEmailButton);
			emailButton.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View arg0) {
					 ImageButton emailCheckImage = (ImageButton) findViewById(R.id.imageButtonAccountCheck);
					 TextView emailCheckText = (TextView) findViewById(R.id.textViewEmailCheck);
					  
					 // The toggle reads the label text, not user.getEmail_update(). For example, a
					 // label of "no" turns the check on, sends 1 and sets the flag to 1.
					 if(emailCheckText.getText().toString().equals("no")) {
						 emailCheckImage.setVisibility(View.VISIBLE);
						 emailCheckText.setText("yes");
						 //change email update in online database
						 changeEmailUpdate(1);
						 user.setEmail_update(1);
					 } 
					 else {
						 emailCheckImage.setVisibility(View.INVISIBLE);
						 emailCheckText.setText("no");
						 changeEmailUpdate(0);
						 user.setEmail_update(0);
					 }
				  
			 }
		});
		 
	
	}

	private void loadUsername() {
		//show username in the view
		TextView username = (TextView) findViewById(R.id.textLabelUsername);
		username.setText(user.getUsername());

	}

	/**
	 * Each press runs the current step on its own worker thread. The text captured here is passed
	 * only to step 0; steps 1 and 2 read the field again themselves.
	 */
	private void setOnclicklistenerEditPasswordButton() {
		ImageButton editPasswordButton = (ImageButton) findViewById(R.id.imageButtonEditPassword);
		editPasswordButton.setOnClickListener(new View.OnClickListener() {

		  public void onClick(View arg0) {
			  final EditText passwordAccountTextfield = (EditText) findViewById(R.id.passwordAccountTextfield);
			  final String PasswordTextValue = passwordAccountTextfield.getText().toString();
			  
			  // A passwordStep outside 0 to 2 makes the press do nothing.
			  switch(passwordStep) {
			  	    case 0:
			  			new Thread(new Runnable() {
			  	                @Override
			  	                public void run() {
			  	                	checkOldPassword(PasswordTextValue);
			  	                }
			  	        }).start();
			  			break;
			      case 1:
			    	  	new Thread(new Runnable() {
			  	                @Override
			  	                public void run() {
			  	                	changePasswordText();
			  	                }
			  	        }).start();
			    	  	break;
			      case 2:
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
	 * Opens FestivalPlannerActivity with fromAccount set to true in the extras, then closes this
	 * screen.
	 */
	private void setOnclickListenerLogoutButton() {
		// Capture our button from layout
		ImageButton logoutButton = (ImageButton) findViewById(R.id.logoutButton);
		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Go to login screen
				Intent i = new Intent(CopyOfFestivalAccount_12_04_2013.this,
						FestivalPlannerActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("fromAccount", true);
				i.putExtras(b);
				startActivity(i);
				// close this activity
				finish();
			}
		});
	}

	/**
	 * Opens FestivalOverviewActivity and closes this screen; no pending changes are awaited.
	 */
	private void setOnclickListenerDoneButton() {
		ImageButton doneButton = (ImageButton) findViewById(R.id.imageButtonAccountDone);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(CopyOfFestivalAccount_12_04_2013.this,
						FestivalOverviewActivity.class);
				startActivity(i);
				// close this activity
				finish();
			}
		});
	}

	/**
	 * Back opens the overview and finishes this screen; every key, including back, is still passed
	 * on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key returns to the overview
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent i = new Intent(this, FestivalOverviewActivity.class);
			startActivity(i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
