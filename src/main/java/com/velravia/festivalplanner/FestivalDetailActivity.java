/*
 * Shows one festival's details fetched from the server and lets the user share the festival or
 * open its lineup, which is gated by credits. onCreate wires fonts and buttons. loadEvent then
 * fetches the event JSON on a worker thread, falling back to a copy cached in private shared
 * preferences, and createEvent fills the views on the UI thread. The lineup button runs
 * detectLineup off the UI thread: it caches the server reply, checks a per-event unlocked flag and
 * the user's credits, and then opens LineupActivity, charges a credit through removeCredit, or
 * defers to continueOffline when the request fails. The dialog field is shared by loading,
 * Facebook posting and their callbacks, and EventImageLoader fetches the background and profile
 * images one at a time.
 */
package com.velravia.festivalplanner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravia.library.BaseRequestListener;
import com.velravia.library.BetterActivity;
import com.velravia.library.FacebookConnector;
import com.velravia.library.SessionEvents;
import com.facebook.android.FacebookError;
import com.fedorvlasov.lazylist.ImageLoader;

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
import org.json.JSONObject;

public class FestivalDetailActivity extends BetterActivity {
	private static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
	private static final String FACEBOOK_PERMISSION = "publish_stream";
	private static final String FACEBOOK_PERMISSION_EMAIL = "email";
	private static final String FACEBOOK_PERMISSION_BIRTHDAY = "user_birthday";
	
	/**
	 * Read from FestivalPlannerActivity's static user when this activity instance is constructed,
	 * so a later replacement of that static is not seen here; onRestart checks the static, not
	 * this field.
	 */
	public User user = FestivalPlannerActivity.user;
	private EventImageLoader loader;
	/**
	 * Single progress-dialog slot shared by event loading and Facebook posting; code that
	 * dismisses it also sets it to null so that a second callback does not dismiss it again.
	 */
	private ProgressDialog dialog;
	private EventImageLoader profileImageLoader;
	private FacebookConnector facebookConnector;
	/**
	 * Created at most once per activity by the Facebook button and unregistered in onDestroy.
	 */
	private SessionEvents.AuthListener listener;
	/**
	 * Set just before facebookConnector.login() so that onActivityResult forwards only the login
	 * result to the Facebook SDK.
	 */
	private boolean postOnFacebook;
	
	/**
	 * Null until createEvent parses the first JSON object; the share buttons read its title.
	 */
	private JSONObject currentEvent;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The dialog and loader are created before super.onCreate; loadEvent later replaces dialog
		// with the progress dialog it shows.
		dialog = new ProgressDialog(this);
		loader = new EventImageLoader();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fp_festival_detail);
		ImageView goToLineup = (ImageView) findViewById(R.id.lineupBar);
		facebookConnector = new FacebookConnector(FACEBOOK_APPID, this, getApplicationContext(), new String[] {FACEBOOK_PERMISSION, FACEBOOK_PERMISSION_EMAIL, FACEBOOK_PERMISSION_BIRTHDAY});
		TextView textView =(TextView)findViewById(R.id.titleLabel);
		Typeface face=Typeface.createFromAsset(getAssets(), "fonts/Bariol_Regular.otf");
		textView.setTypeface(face);
		setFonts();
		setupButtons();
		setGoToLineupListener(goToLineup);
		setProfileImageOnClickListener();
		// Called on the UI thread, so showProgressDialog inside it runs its runnable immediately
		// and dialog is set before the worker thread starts.
		loadEvent();
		loadProfileImage();
	}
	


	/**
	 * Handles the result of a wall post: both success and Facebook error only log and close the
	 * posting dialog, switching to the UI thread because dialogs must be touched there.
	 */
	public class WallRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response, final Object state) {
			if (response != null){
				Log.d("Response", "Response: " + response);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null){
						dialog.dismiss();
						dialog = null;
					}
				}
			});
			}
		public void onFacebookError(final FacebookError error){
			Log.d("Error!?!", error.getMessage());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null){
						dialog.dismiss();
						dialog = null;
					}
				}
			});
		}
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		// When the static user is null, the entry activity is started; this activity is not
		// finished.
		if (FestivalPlannerActivity.user == null){
			Intent i = new Intent(this, FestivalPlannerActivity.class);
			startActivity(i);
		}
	}
	
	@Override
	protected void onDestroy(){
		// setupButtons registered this listener with SessionEvents; removing it here stops later
		// auth events from reaching this destroyed activity.
		SessionEvents.removeAuthListener(listener);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results that follow facebookConnector.login() are passed on; clearing the flag
		// keeps an unrelated later result from being forwarded.
		if (postOnFacebook){
			facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
			postOnFacebook = false;
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// finish() runs first and the key is still passed to super, which handles back the
			// same way.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	
	
	/**
	 * The network fetch runs on a worker thread and createEvent is posted back because it touches
	 * views.
	 */
	private void loadEvent(){
		showProgressDialog("Loading","Please wait...");
		if (loader == null){
			loader = new EventImageLoader();
		}
		new Thread(new Runnable(){
			@Override
			public void run(){
				final JSONArray array = getEvent();
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						createEvent(array);
					}
				});
			}
		}).start();
	}

	private JSONArray getEvent(){
		int id = getEventlId();
		HttpParams httpParams = new BasicHttpParams();
		// Both timeouts are 10000 ms; they are set on the request's params, while the client
		// itself is built with empty params.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		 HttpParams p = new BasicHttpParams();
		 HttpClient httpclient = new DefaultHttpClient(p);
		 String url = "http://festivalhost.example/festival_app/FestivalApp/getEventDetails.php?eventId=" + id;
		 HttpPost httppost = new HttpPost(url);
		 httppost.setParams(httpParams);
		 JSONArray jArray = null;
		
		try{
			 ResponseHandler<String> responseHandler = new BasicResponseHandler();
			 // BasicResponseHandler returns the body for 2xx statuses and otherwise throws
			 // HttpResponseException, a ClientProtocolException, so error statuses also take the
			 // cache fallback.
			 String responseBody = httpclient.execute(httppost, responseHandler);
			 Log.d("eventDetail", "responseBody = " + responseBody);
			 // The body is parsed before it is cached, so a body that is not a JSON array throws
			 // JSONException, is never stored, and the method returns null.
			 jArray = new JSONArray(responseBody);
			//Cache the event details for offline use
			 SharedPreferences pref = getSharedPreferences("LineApp", MODE_PRIVATE);
			 SharedPreferences.Editor editor = pref.edit();
			 // The cache key joins a fixed prefix, the script name and the id; for event 7 it is
			 // "JSONgetEventDetails.php?eventId=7", the same key the fallbacks below read.
			 editor.putString("JSON" + "getEventDetails.php?eventId=" + id, responseBody);
			 editor.commit();
			 Log.d("overview", "overview2");
		} catch (ClientProtocolException e ) {
			SharedPreferences pref = getSharedPreferences("LineApp", MODE_PRIVATE);
			// An empty string means no cached copy, which leaves jArray null so that createEvent
			// shows the connection error.
			if (!pref.getString("JSON" + "getEventDetails.php?eventId=" + id, "").contentEquals(""))
			try{
				jArray = new JSONArray(pref.getString("JSON" + "getEventDetails.php?eventId=" + id, ""));
			} catch (JSONException ex1){
				ex1.printStackTrace();
			}
		} catch (ConnectTimeoutException e){
			SharedPreferences pref = getSharedPreferences("LineApp", MODE_PRIVATE);
			if (!pref.getString("JSON" + "getEventDetails.php?eventId=" + id, "").contentEquals(""))
			try{
				jArray = new JSONArray(pref.getString("JSON" + "getEventDetails.php?eventId=" + id, ""));
			} catch (JSONException ex1){
				ex1.printStackTrace();
			}
		} catch (IOException e ){
			SharedPreferences pref = getSharedPreferences("LineApp", MODE_PRIVATE);
			if (!pref.getString("JSON" + "getEventDetails.php?eventId=" + id, "").contentEquals(""))
			try{
				jArray = new JSONArray(pref.getString("JSON" + "getEventDetails.php?eventId=" + id, ""));
			} catch (JSONException ex1){
				ex1.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null when neither the network nor the cache gave a parsable array.
		return jArray;
	}
	private void createEvent(JSONArray jArray){
		// With no data at all, the alert's Ok closes the activity because there is nothing to
		// show.
		if (jArray == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("You don't seem to have an internet connection. Please connect to the internet and try again.")
					.setCancelable(true)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.setTitle("Connection error");
			alert.setIcon(R.drawable.icon);
	    	alert.show();
		} else {
			try{
				// Only the first element is used; an empty array or a missing key throws
				// JSONException, which skips the remaining setters but still reaches the dialog
				// cancel below.
				currentEvent = jArray.getJSONObject(0);
				Log.d("detail", "JSON object = " + currentEvent);
				setTitle(currentEvent.getString("title"));
				setCity(currentEvent.getString("city"));
				setDate(currentEvent.getString("begin_date"));
				setDescription(currentEvent.getString("description"));
				setImage(currentEvent.getString("image_url"));
			} catch (JSONException e){
				e.printStackTrace();
			}
			Log.d("detail", "Canceling dialog...");
			// Closes the progress dialog that loadEvent opened.
			dialog.cancel();
			Log.d("detail", "dialog canceled");
		}
	}
	
	public int getEventlId(){
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 when "eventId" is absent, so a missing extra requests event 0.
		int eventId = extras.getInt("eventId");
		return eventId;
	}
	
	private void openLineup(){
		Intent i = new Intent(this, LineupActivity.class);
		Bundle b = new Bundle();
		b.putInt("eventId", getEventlId());
		// The image URL is passed through from this activity's own launch extras, not from the
		// loaded event JSON.
		b.putString("eventImageUrl", getIntent().getExtras().getString("eventImageUrl"));
		i.putExtras(b);
		startActivity(i);
	}
	
	/**
	 * Runs on a worker thread started by removeCredit and posts the user id, password and a fixed
	 * amount of 1 as form fields. The response is only logged and network exceptions are caught
	 * with no further action, so the local decrement made by removeCredit stays either way.
	 */
	private void removeCreditThread(){
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://festivalhost.example/public_html/festival_app/FestivalApp/removeCredits.php");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("userId", ""+user.getUserId()));
			nameValuePairs.add(new BasicNameValuePair("password", ""+user.getPassword()));
			nameValuePairs.add(new BasicNameValuePair("credits", "1"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			Log.d("post", "response = " + response);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	}
	
	public void removeCredit(){
		// Credits are kept as a string; "3" becomes "2" here, before the server call.
		int _credits = Integer.parseInt(user.getCredits());
		_credits --;
		user.setCredits("" + _credits);
		// The network call moves off the UI thread because removeCredit is invoked from a dialog
		// click.
		new Thread(new Runnable(){
			@Override
			public void run(){
				removeCreditThread();
			}
		}).start();
		SharedPreferences pref = getSharedPreferences("LineApp", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Persists the updated user under "userResponse" right away, without waiting for the
		// server reply.
		editor.putString("userResponse", user.saveData());
		editor.commit();
	}
	
	/**
	 * Offline fallback after detectLineup fails, deciding from the cached lineup reply alone. With
	 * no cached reply nothing happens at all; credits are never spent offline, and only an already
	 * unlocked lineup can open.
	 */
	private void continueOffline(){
		SharedPreferences pref = getSharedPreferences("LineApp", MODE_PRIVATE);
		String responseBody = pref.getString("JSON" + "LineupOnEventId.php?eventId=" + getEventlId(), "");
		if (!responseBody.equals("")){
			if (responseBody.equals("No result")){
				// When called from detectLineup's handlers this is already the UI thread, so the
				// runnable executes at once.
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						AlertDialog.Builder builder = new AlertDialog.Builder(FestivalDetailActivity.this);
						builder.setMessage("There is no lineup for this festival yet")
								.setCancelable(true)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.setTitle("Lineup");
						alert.setIcon(R.drawable.icon);
				    	alert.show();
					}
				});
			} else if (pref.getBoolean("" + getEventlId(), false)){
				Intent i = new Intent(FestivalDetailActivity.this, LineupActivity.class);
				Bundle b = new Bundle();
				b.putInt("eventId", getEventlId());
				b.putString("eventImageUrl", getIntent().getExtras().getString("eventImageUrl"));
				i.putExtras(b);
				startActivity(i);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(FestivalDetailActivity.this);
				builder.setMessage("You currently have no connection to the internet. Purchasing a lineup is not possible. Connect to the internet and try again.")
						.setCancelable(true)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.setTitle("Unlocking Lineup");
				alert.setIcon(R.drawable.icon);
		    	alert.show();
			}
		}
	}
	
	/**
	 * Runs on the worker thread started by the lineup button, so every dialog and activity start
	 * here is posted through runOnUiThread.
	 */
	private void detectLineup(){
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		HttpParams p = new BasicHttpParams();
		p.setParameter("user", "1");

		HttpClient httpclient = new DefaultHttpClient(p);
		String url = "http://www.festivalhost.example/festival_app/FestivalApp/getLineupOnEventId.php?eventId=" + getEventlId();
		HttpPost httppost = new HttpPost(url);
		httppost.setParams(httpParams);
		try{
			// Get the response
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			final String responseBody = httpclient.execute(httppost, responseHandler);
			SharedPreferences pref = getSharedPreferences("LineApp", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			//Cache the lineup response for offline use
			editor.putString("JSON" + "LineupOnEventId.php?eventId=" + getEventlId(), responseBody);
			editor.commit();
			Log.d("Response", "Response: " + responseBody);
			// The server signals an empty lineup with the literal text "No result" rather than
			// with an error status.
			if (responseBody.equals("No result")){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						AlertDialog.Builder builder = new AlertDialog.Builder(FestivalDetailActivity.this);
						builder.setMessage("There is no lineup for this festival yet")
								.setCancelable(true)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.setTitle("Lineup");
						alert.setIcon(R.drawable.icon);
				    	alert.show();
					}
				});
			} else if (pref.getBoolean("" + getEventlId(), false)){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Intent i = new Intent(FestivalDetailActivity.this, LineupActivity.class);
						Bundle b = new Bundle();
						b.putInt("eventId", getEventlId());
						b.putString("eventImageUrl", getIntent().getExtras().getString("eventImageUrl"));
						i.putExtras(b);
						startActivity(i);
					}
				});
			} else if (Integer.parseInt(user.getCredits()) > 0){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						AlertDialog.Builder builder = new AlertDialog.Builder(FestivalDetailActivity.this);
						builder.setMessage("Unlock the lineup for 1 credit?")
								.setCancelable(true)
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										SharedPreferences pref = getSharedPreferences("LineApp", MODE_PRIVATE);
										SharedPreferences.Editor editor = pref.edit();
										// The unlock flag is committed before removeCredit runs,
										// so the lineup stays unlocked whatever the server call
										// returns.
										editor.putBoolean("" + getEventlId(), true);
										editor.commit();
										removeCredit();
										// The click handler already runs on the UI thread, so
										// openLineup runs immediately.
										runOnUiThread(new Runnable(){
											@Override
											public void run(){
												openLineup();
											}
										});
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.setTitle("Unlock lineup?");
						alert.setIcon(R.drawable.icon);
				    	alert.show();
					}
				});
			} else {
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						AlertDialog.Builder builder = new AlertDialog.Builder(FestivalDetailActivity.this);
						builder.setMessage("You currently don't have enough credits to unlock this lineup. Go to your account to purchase more?")
								.setCancelable(true)
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										runOnUiThread(new Runnable(){
											@Override
											public void run(){
												// Opens the account screen and finishes this one, so
												// back does not return here.
												Intent i = new Intent(FestivalDetailActivity.this, FestivalAccount.class);
												startActivity(i);
												finish();
											}
										});
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.setTitle("Not enough credits");
						alert.setIcon(R.drawable.icon);
				    	alert.show();
					}
				});
			}
		} catch (ClientProtocolException e ) {
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					continueOffline();
				}
			});
		} catch (ConnectTimeoutException e) {
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					continueOffline();
				}
			});
		} catch (IOException e ){
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					continueOffline();
				}
			});
		}
		
	}

	private void setGoToLineupListener(ImageView gotoLineup){
		gotoLineup.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The request cannot run on the UI thread, so each tap starts its own worker
				// thread for detectLineup.
				new Thread(new Runnable(){
					@Override
					public void run(){
						detectLineup();
					}
				}).start();
			}
		});
	}
	
	public void showProgressDialog(final String title, final String text){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// ProgressDialog.show creates and displays the dialog in one call, and the true
				// flag makes it indeterminate; when called from the UI thread this runs
				// immediately.
				dialog = ProgressDialog.show(FestivalDetailActivity.this, title, text, true);
			}
		});
	}
	
	private void setFonts(){
		Typeface face=Typeface.createFromAsset(getAssets(), "fonts/Bariol_Regular.otf");
		Typeface helvetica=Typeface.createFromAsset(getAssets(), "fonts/HelveticaBold.ttf");
		TextView eventTitle = (TextView)findViewById(R.id.eventTitle);
		eventTitle.setTypeface(helvetica);
		TextView eventDate = (TextView)findViewById(R.id.eventDate);
		eventDate.setTypeface(face);
		TextView eventPlace = (TextView)findViewById(R.id.eventCity);
		eventPlace.setTypeface(face);
	}
	
	private void setTitle(String value){
		TextView textView = (TextView)findViewById(R.id.eventTitle);
		textView.setText(value);
	}
	
	private void setDate(String value){
		TextView textView = (TextView)findViewById(R.id.eventDate);
		textView.setText(value);
	}
	
	private void setCity(String value){
		TextView textView = (TextView)findViewById(R.id.eventCity);
		textView.setText(value);
	}
	
	private void setDescription(String value){
		TextView textView = (TextView)findViewById(R.id.eventDescription);
		textView.setText(value);
	}
	
	private void setImage(String value){
		ImageView imageView = (ImageView)findViewById(R.id.detailBackground);
		// Queues the background image and starts loading; the image appears once the worker thread
		// returns a bitmap.
		loader.addImage(imageView, value, true);
		loader.startLoading();
	}

	
	  /**
	   * Serial image queue in which each entry holds a target view and a URL. startLoading fetches
	   * the head entry's bitmap on a new thread, and setImageMainThread sets it on the UI thread,
	   * removes the entry and starts the next, so images load one after another in insertion
	   * order. One instance serves the event background and another the profile picture.
	   */
	  public class EventImageLoader{
	    	public ArrayList<NewsImageObject> loadObjects;
	    	/**
	    	 * Holds the bitmap between the worker thread that fetched it and the UI-thread
	    	 * runnable that applies it.
	    	 */
	    	Bitmap bmd;
	    	ImageLoader loader;

	    	/**
	    	 * Must run on the UI thread because it touches an ImageView; removing index 0 keeps
	    	 * the queue head paired with the bitmap just applied.
	    	 */
	    	private void setImageMainThread(){
	    		if (loadObjects.size() > 0){
	        		loadObjects.get(0).newsImageView.setImageBitmap(bmd);
	        		loadObjects.remove(0);
	        		bmd = null;
	        		if (loadObjects.size() > 0){
	        			startLoading();
	        		}
	    		}
	    	}	
	    	
			private void loadImageBackground(){
	    		if (loadObjects.size() > 0){
	    			// When getBitmap returns null nothing is posted, so the head entry stays
	    			// queued and later entries wait until startLoading is called again.
	    			bmd = loader.getBitmap(loadObjects.get(0).imageURL); 
	        		if (bmd != null){
	    				if (loadObjects.size() > 0){
	    					runOnUiThread(new Runnable(){
	    	    				public void run(){
	    	    					setImageMainThread();
	    	    				}
	    	    			});
	        			}
	        		}
	    		}
	    	}
	    	
	    	public void startLoading(){
	    		// Calling this before any addImage, or after the queue has drained, does nothing.
	    		if (loadObjects == null){
	    			return;
	    		} else if (loadObjects.size() <= 0){
	    			return;
	    		}
				Thread _loadingThread = new Thread (new Runnable(){
					public void run(){
						loadImageBackground();
				}});
				_loadingThread.start();
	    	}
	    	
	    	/**
	    	 * Creates the list and the ImageLoader on first use; adding an entry does not start
	    	 * loading, so callers call startLoading afterwards.
	    	 */
	    	public void addImage(ImageView _newsImage, String _url, boolean _hasToCrop){
	    		if (loadObjects == null){
	    			loadObjects = new ArrayList<NewsImageObject>();
	    		}
	    		if (loader == null){
	    			loader = new ImageLoader(FestivalDetailActivity.this);
	    		}
	    		NewsImageObject _obj = new NewsImageObject();
	    		_obj.newsImageView = _newsImage;
	    		_obj.imageURL = _url;
	    		_obj.hasToCrop = _hasToCrop;
	    		loadObjects.add(_obj);
	    	}
	    	
	    	public class NewsImageObject{
	    		ImageView newsImageView;
	    		boolean hasToCrop;
	    		String imageURL;
	    	}
	    }
	  
	  private void loadProfileImage(){
			profileImageLoader = new EventImageLoader();
			ImageView _imgView = (ImageView)findViewById(R.id.userProfilePictureButton);
			// The avatar URL comes from the shared user object and is queued with the crop flag
			// false.
			profileImageLoader.addImage(_imgView, user.getAvatarUrl(), false);
			profileImageLoader.startLoading();
		}
	
	  private void setProfileImageOnClickListener(){
			ImageView editProfileButton = (ImageView)findViewById(R.id.userProfilePictureButton);
			editProfileButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
					Log.d("login", "registerButton pressed");
					Intent i = new Intent(FestivalDetailActivity.this, FestivalAccount.class);
					startActivity(i);
					// Finishes this screen after starting the account screen.
					finish();
				}
			});
		}
	  
	  /**
	   * Linear scan over all installed applications that returns true on the first exact
	   * package-name match.
	   */
	  public boolean doesPackageExists(String targetPackage) {
		    PackageManager pm = getPackageManager();
		    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		    for (ApplicationInfo packageInfo : packages) {
		        if(packageInfo.packageName.equals(targetPackage)) {
		        return true;
		        }
		    }
		    return false;
	  }
	  
	  private void setupButtons(){
			ImageButton twitterButton = (ImageButton)findViewById(R.id.buttonTwitter);
			twitterButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0){
					// When the named package is installed the share intent targets it directly;
					// otherwise the system resolves ACTION_SEND among all apps.
					if (doesPackageExists("com.twitter.android")){
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						try {
							// The title comes from currentEvent, set by createEvent; a
							// JSONException leaves the text extra unset, but the share still
							// starts.
							shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out " + currentEvent.getString("title") + " in #LineApp for #iOS and #Android! @LineApp_app");
						} catch (JSONException e){
							e.printStackTrace();
						}
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, "LineApp");
						shareIntent.setPackage("com.twitter.android");
						startActivity(shareIntent);
					} else {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						try {
							shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out " + currentEvent.getString("title") + " in #LineApp for #iOS and #Android! @LineApp_app");
						} catch (JSONException e){
							e.printStackTrace();
						}
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, "LineApp");
						startActivity(shareIntent);
					}
				}
			});
			ImageButton fbButton = (ImageButton)findViewById(R.id.buttonFaceook);
			fbButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0){
					// With a valid session the post goes out at once; otherwise an auth listener
					// posts once login succeeds.
					if (facebookConnector.getFacebook().isSessionValid()){
						dialog = ProgressDialog.show(FestivalDetailActivity.this, "Sharing", "Posting on your wall...", true);
						WallRequestListener _wall = new WallRequestListener();
						try {
							facebookConnector.postMessageOnWall("Check out " + currentEvent.getString("title") + " in LineApp for iOS and Android!", _wall);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// Clears any leftover dialog before login so that dialog is null until
						// onAuthSucceed assigns a new one.
						if (dialog != null){
							dialog.dismiss();
							dialog = null;
						}
						// The listener is registered only once, and later taps reuse it.
						if (listener == null){
							listener = new SessionEvents.AuthListener() {
								public void onAuthSucceed() {
									dialog = ProgressDialog.show(FestivalDetailActivity.this, "Sharing", "Posting on your wall...", true);
									WallRequestListener _wall = new WallRequestListener();
									try {
										facebookConnector.postMessageOnWall("Check out " + currentEvent.getString("title") + " in LineApp for iOS and Android!", _wall);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								public void onAuthFail(String error) {
									Log.i("AUTH", error);
								}
							};
							SessionEvents.addAuthListener(listener);
						}
						// The flag is set before login so that onActivityResult forwards the login
						// result.
						postOnFacebook = true;
						facebookConnector.login();
					}
				}
			});
		}
	  }
