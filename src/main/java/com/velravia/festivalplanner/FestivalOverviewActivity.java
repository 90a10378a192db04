/*
 * Shows a scrolling list of festival events fetched from a web service, with a favorite toggle on
 * each event, a text search, a genre filter and a view limited to events in the user's personal
 * line-ups. Each load runs its HTTP request on a new background thread that fills a JSON array
 * field, then posts a UI-thread step that inflates one row per record into the shared event layout
 * and queues the row's image on an EventImageLoader. Event and genre responses are cached in the
 * "LineApp" preferences and reread when a request fails. Favorites are kept under
 * "myLatestTimetable" in the "FestivalApp" preferences as a JSON array of eventId/eventImageUrl
 * entries, and each change is also posted to the server. The flags myLatestLineupsFlag and
 * searchFlag record which mode the screen is in; they decide which rows are removed before a new
 * load and what the back key does.
 */
package com.velravia.festivalplanner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velravia.library.BetterActivity;
import com.velravia.library.ImageFunctions;
import com.velravia.library.ScrollViewListener;
import com.fedorvlasov.lazylist.ImageLoader;

import java.io.IOException;
import java.net.URLEncoder;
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

/**
 * Overview of the festivals.
 * The loadEvents() method fetches the events in the background and createEvents() builds the event views from the var jArray.
 */
public class FestivalOverviewActivity extends BetterActivity implements ScrollViewListener.OnScrollListener  {

	/**
	 * Static copy of FestivalPlannerActivity.user, taken in onCreate; background threads read it
	 * when posting favorite changes, and loadProfileImage reads its avatar URL.
	 */
	public static User user;
	/**
	 * Result of the last getEvents call; it is reset to null before each request and stays null
	 * when neither the response nor the cache parses, in which case createEvents adds no rows.
	 */
	private JSONArray jArray;
	/**
	 * Shared by the text search and the genre filter; unlike jArray it has no offline cache, so
	 * any failure leaves it null.
	 */
	private JSONArray jArraySearch;
	/**
	 * Filled by getGenres from the network or the cache; null means neither was available, and
	 * setGenres then adds nothing.
	 */
	private JSONArray jArrayGenres;
	/**
	 * Sent as the offset query parameter of the events request; onCreate resets it to 0, and while
	 * it is 0 createEvents starts a new eventsViewList instead of appending.
	 */
	private int offset;
	/**
	 * Sent as the offset of both the search and the genre filter requests; onCreate resets it to
	 * 0.
	 */
	private int searchoffset;
	/**
	 * Set by showProgressDialog and cancelled at the end of createEvents and createEventsSearch,
	 * so each load both shows and closes its own dialog.
	 */
	private ProgressDialog dialog;
	/**
	 * Rows currently in eventLayout that came from the overview load; removeAllEventsFromScreen
	 * detaches them and sets the list to null.
	 */
	private ArrayList<View> eventsViewList;
	/**
	 * Rows currently in eventLayout that came from a search or a genre filter;
	 * removeSearchEventsFromScreen detaches them and sets the list to null.
	 */
	private ArrayList<View> searchEventsViewList;
	/**
	 * Assigned only when the show-search button opens the search layout; the search button and the
	 * closing branch use it to hide the keyboard, so they rely on that having happened first.
	 */
	private InputMethodManager imm;
	private int lastViewBottom ;
	/**
	 * Shared by the overview, search and filter loads; it is created once and reused, so images
	 * queued by one load can still be loading when the next load queues more.
	 */
	private EventImageLoader loader;
	private EventImageLoader profileImageLoader;
	private EventImageLoader myLineupsEventsLoader;
	/**
	 * Genre rows added by setGenres, one per genre record.
	 */
	ArrayList<View> genreSelectItems;
	/**
	 * True while the screen shows only events that have a personal line-up; set by the line-up
	 * bar, cleared by search, filter, the back key and the empty-list alert.
	 */
	private boolean myLatestLineupsFlag=false;
	/**
	 * True while the rows in eventLayout come from a search or a genre filter rather than the
	 * overview.
	 */
	private boolean searchFlag =false;

	/**
	 * create Events for overview
	 */
	
	private void loadEvents(){
		// When called from the UI thread, runOnUiThread inside showProgressDialog runs at once, so
		// dialog is set before createEvents cancels it.
		showProgressDialog("Loading", "Please wait...");
		if(loader == null){
			loader = new EventImageLoader();
		}
		// The request runs on its own thread and only the view building is posted back, because
		// Android views may be touched only from the UI thread.
		new Thread(new Runnable(){
			@Override
			public void run() {
				getEvents();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						createEvents();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Create events for overview
	 */
	private void createEvents(){
		if(offset == 0 || myLatestLineupsFlag){	// used when showalleventswithlineup() use to remove the non-lineup events
			eventsViewList = new ArrayList<View>();
		}

		View v = null;
		
		// A null jArray (failed request and no cache) skips all rows; the dialog is still
		// cancelled below.
		if(jArray != null){
			LinearLayout eventLayout = (LinearLayout) findViewById(R.id.eventLayout);
			//print all events
			for(int i = 0; i < jArray.length(); i++){
				v = getLayoutInflater().inflate(R.layout.fp_event, null);
				TextView eventName = (TextView) v.findViewById(R.id.eventNameText);
				TextView eventLocationAndDate = (TextView) v.findViewById(R.id.eventLocationDateText);
				ImageButton eventImage =  (ImageButton) v.findViewById(R.id.eventDetailImage);
				// The row is attached before its fields are filled, so a record that throws
				// JSONException still leaves a row with the layout's default texts, and that row
				// is still added to eventsViewList.
				eventLayout.addView(v);
				ImageButton favorite_button = (ImageButton) v.findViewById(R.id.festival_favorite);
				// onclick listener for the favorite button for adding an festival as  favorite
				setOnclickListenerFavorite(favorite_button);
			
				// The two typefaces are created from assets again for every row.
				Typeface face = Typeface.createFromAsset(getAssets(),
						"fonts/Helvetica.ttf");
				Typeface bold = Typeface.createFromAsset(getAssets(),
						"fonts/HelveticaBold.ttf");
				eventName.setTypeface(bold);
				eventLocationAndDate.setTypeface(face);
				
				try {

					JSONObject jObj;
					jObj = jArray.getJSONObject(i);
					// Marks the button active when this id is found in the latest line-up list;
					// the id string must parse as an int.
					checkEventsFavorites(favorite_button, Integer.parseInt(jObj.getString("id")));
				
					// The image's tag is the event id that the click listener parses when opening
					// the detail screen.
					eventImage.setTag(jObj.getString("id"));
					setOnclickListenerEvent(eventImage,jObj.getString("image_url"));
										
					// The row's tag is the event id that showAllEventsWithMyLineup matches against
					// line-up entries.
					v.setTag(jObj.getString("id"));
					// Id and image URL are kept under resource-id keys because the button's plain
					// tag holds its "favorite"/"none" state; the keyed tags and the plain tag are
					// separate slots.
					favorite_button.setTag(R.string.eventId,jObj.getString("id"));
					favorite_button.setTag(R.string.eventImageUrl,jObj.getString("image_url"));
					eventName.setText(jObj.getString("title"));
					eventLocationAndDate.setText(jObj.getString("begin_date") + " - " + jObj.getString("city"));
					// Only queues the image; nothing is fetched until startLoading after the loop.
					loader.addImage(eventImage, jObj.getString("image_url"), false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				eventsViewList.add(v);
			}
			
			// One call starts the chain that loads every queued image in turn.
			loader.startLoading();
		}
		
		dialog.cancel();
	}
	

	



	/**
	 * Check events in myLatestLineups file (merged file of MyTimetable)
	 * @param button
	 * @param id
	 */
	private void checkEventsFavorites(ImageButton button,int id){
		//load file with events
		JSONArray myTimetableJSON = getMyLatestTimetableArrayJson();	
		JSONObject jsonObject  = null;

		try {
			// Both the JSON array and this string list come from the same preference, so they have
			// the same length and the same order.
			ArrayList<String> list =  getMyLatestTimetableArrayList() ;
			//check if event is in latest lineups file
			for(int i =0 ; i < myTimetableJSON.length() ; i++ ){
				// Each stored entry is kept as text and is parsed back into an object here.
				jsonObject = new JSONObject( list.get(i));	
				//if so set button active
				if(Integer.parseInt(jsonObject.getString("eventId")) == id  ){
					button.setBackgroundResource(R.drawable.button_fv_active);
					button.setTag("favorite");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		
		}
	}

	
	
	
	/**
	 * Set on click listener on the image of the festival
	 * @param eventImage image
	 * @param eventImageUrl eventImageUrl
	 */
	private void setOnclickListenerEvent(ImageButton eventImage,final String eventImageUrl ){
		
		eventImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {    

				// Opens FestivalDetailActivity with the id parsed from the clicked image's tag and
				// the image URL captured when the listener was set.
				Intent i = new Intent(FestivalOverviewActivity.this, FestivalDetailActivity.class);
				Bundle b = new Bundle();
				b.putInt("eventId",  Integer.parseInt((String) v.getTag()));
				b.putString("eventImageUrl", eventImageUrl);
				i.putExtras(b);
				startActivity(i);
			}
		});

	}

	
	/**
	 *  Set on click listener on the favorite button
	 * @param button
	 */
	private void setOnclickListenerFavorite(final ImageButton button ){

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {    
				Log.d("favorite", "eventId = " + v.getTag(R.string.eventId ));
				Log.d("favorite", "event image url  = " + v.getTag(R.string.eventImageUrl));
				// Id and URL are read from the keyed tags at click time, so they follow whatever
				// createEvents or createEventsSearch last stored on this button.
				int id = Integer.parseInt( (String) v.getTag(R.string.eventId));
				String url =  (String) v.getTag(R.string.eventImageUrl);

				// The plain tag is the favorite state: "favorite" means active, any other string
				// means inactive.
				if(((String) button.getTag()).equals("favorite")){

					// Unfavoriting an event that still has a stored personal timetable needs a
					// confirmation, and the dialog's YES button then does all of the removal.
					boolean empty = checkMyTimetableEmpty(id);
					if(!empty){
						Log.d("favorite", "timetable not empty it will be deleted");
						createWarningFavorite( id, button);
						// Returning here skips addEventToLatestList, so the line-up list stays
						// unchanged unless the user confirms.
						return;
					}else{						
						button.setBackgroundResource(R.drawable.button_fv );						
						button.setTag("none");		
						removeFavoriteFestival(id);
					}

				}else{	
					button.setBackgroundResource(R.drawable.button_fv_active );					
					button.setTag("favorite");
					addFavoriteFestival(id);
				}
				// addEventToLatestList toggles: it removes an existing entry for this id and
				// appends a missing one. For example, favoriting id 7 appends {"eventId":"7",...};
				// a later unfavorite with an empty timetable finds 7 and removes it.
				addEventToLatestList(id,url, button);
			}
		});

	}

	/**
	 * Add favorite to server
	 * @param festivalId festivalId
	 */
	private void addFavoriteFestival(final int festivalId) {
		// Runs without waiting for a result; the response is only logged and errors are caught
		// without action, so the button state already set on screen is never changed back.
		new Thread(new Runnable() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("http://planner-api.example/public_html/festival_app/FestivalApp/addUserFavoriteFestival.php");
				//Connect to server
				HttpResponse response;

				try {
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("userId", "" + user.getUserId()));
					nameValuePairs.add(new BasicNameValuePair("festivalId", "" + festivalId));
					// The body is form-encoded with the fields userId and festivalId.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					// Execute HTTP Post Request
					response = httpclient.execute(httppost);
					Log.d("post", "userId = " + user.getUserId() );
					Log.d("post", "festivalId = " + festivalId );
					Log.d("post", "response = " + response );
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
			}
		}).start();	
	}

	/**
	 * Remove favorite from server
	 * @param festivalId festivalid
	 */
	private void removeFavoriteFestival(final int festivalId) {

		// Same request shape as addFavoriteFestival but sent to the remove endpoint; failures are
		// likewise caught without action.
		new Thread(new Runnable() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("http://planner-api.example/public_html/festival_app/FestivalApp/removeUserFavoriteFestival.php");
				//Connect to server
				HttpResponse response;

				try {
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("userId", "" + user.getUserId()));
					nameValuePairs.add(new BasicNameValuePair("festivalId", "" + festivalId));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					// Execute HTTP Post Request
					response = httpclient.execute(httppost);
					Log.d("post", "userId = " + user.getUserId() );
					Log.d("post", "festivalId = " + festivalId );
					Log.d("post", "response = " + response );
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
			}
		}).start();
	}

	

	/**
	 * confirmation message, after clicken on favorite button when the latest list is not empty
	 * @param id
	 * @param button
	 */
	private void createWarningFavorite(final int id, final ImageButton button	){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm");
		builder.setMessage("Are you sure?");

		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d("favorite", "YES");
				// The stored timetable is deleted first, so a later checkMyTimetableEmpty for this
				// id returns true; then the line-up entry and the server favorite are removed and
				// the button is set inactive.
				deleteMyTimeTableFromPref(id);
				removeEventLatestList("" + id);
				removeFavoriteFestival(id);
				button.setBackgroundResource(R.drawable.button_fv );				
				button.setTag("none");
				dialog.dismiss();
			}
		});

		// NO only closes the dialog, so the favorite, its timetable and its line-up entry all stay
		// as they were.
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	
	}

	/**
	 * Delete mytimetable from pref
	 * @param id id
	 */
	private void deleteMyTimeTableFromPref(int id){
		Log.d("latestLineUps", "deleteMyTimeTableFromPref");
		SharedPreferences pref = getBaseContext().getSharedPreferences("FestivalApp", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();	

		// Each event's timetable has its own key, e.g. "myTimetable12" for id 12.
		editor.remove("myTimetable" + id);
		editor.commit();	
		Log.d("favorite", "deleteMyTimeTableFromPref with id: " + id);
	}


	/**
	 * Check if current mytimetable for event is empty or not
	 * @param id id
	 * @return true if it is empty false if not
	 */
	public boolean checkMyTimetableEmpty(int id){
		ArrayList<String> list = null;
		try {
			// A JSONException leaves list null, which makes this method return false.
			list =  getMyTimetableArrayList(id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Boolean flag = false;

		// True only for an empty list; a missing key, or a stored value that does not parse, also
		// gives an empty list through getMyTimetableArrayList.
		if(list != null){
			if(list.size() == 0){
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Get mytimeline for eventlist in arraylist(string) instead of json
	 * @param id id
	 * @return Returns mytimetable arraylist
	 * @throws JSONException json exception
	 */
	public ArrayList<String> getMyTimetableArrayList(int id) throws JSONException{
		JSONArray myTimetableJSON = getMyTimetableArrayJson(id);
		ArrayList<String> list = new ArrayList<String>();
		if(myTimetableJSON != null){
			int len = myTimetableJSON.length();
			for (int i=0; i<len; i++){ 
				// Each element is turned into its JSON text, so callers parse entries again with
				// new JSONObject.
				list.add(myTimetableJSON.get(i).toString());        
			}
			return list;
		}else{
			return list;
		}
	}
	
	/**
	 * Returns jsonarray of mytimetable in pref
	 * @param id eventId
	 * @return mytimetableJSONarray
	 */
	public JSONArray getMyTimetableArrayJson(int id){
		//load file with events
		SharedPreferences pref = getSharedPreferences("FestivalApp",MODE_PRIVATE);  
		JSONArray jArray = null;

		// A missing key gives an empty array, but a stored value that fails to parse gives null,
		// which getMyTimetableArrayList turns into an empty list.
		if(pref.contains("myTimetable"+id)){
			String responseBody = pref.getString("myTimetable" +id, "");
			try {
				jArray = new JSONArray(responseBody);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}else{
			Log.d("latestLineUps", "addEventToLatst1 " );
			jArray = new JSONArray();
		}
		return jArray;
	}

	/**
	 * Add event to latest list
	 * @param id eventId
	 * @param eventImageUrl eventImageUrl
	 * @param button button
	 */
	private void addEventToLatestList(int id, String eventImageUrl, ImageButton button){
		// The JSON array gives the loop bound, the string list gives the entries; both read the
		// same preference.
		JSONArray myTimetableJSON = getMyLatestTimetableArrayJson();	
		ArrayList<String> list = null;
		try {
			list =  getMyLatestTimetableArrayList() ;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		//check if event earlier in latest lineups file
		boolean exists  = false;
		for(int i =0 ; i < myTimetableJSON.length() ; i++ ){
			try {
				Log.d("favorite", "i =  " + i);
				Log.d("favorite", "myTimetableJSON.get(i) = " + myTimetableJSON.get(i));
				JSONObject jsonObject = new JSONObject(list.get(i));
				Log.d("favorite", "id = " +  id );
				Log.d("favorite", "jsonObject eventID = " + jsonObject.getString("eventId") );
				// already existing make value, true
				if(id == Integer.parseInt(jsonObject.getString("eventId"))){
					exists = true;
					removeEventLatestList(jsonObject.getString("eventId"));
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// event was not earlier in latest list
		if(!exists){

			JSONObject jsonObject= new JSONObject();	
			try {
				jsonObject.put("eventId", ""+ id);
				jsonObject.put("eventImageUrl", eventImageUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			myTimetableJSON.put(jsonObject);
			SharedPreferences pref = getSharedPreferences("FestivalApp",MODE_PRIVATE);  
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("myLatestTimetable" ,myTimetableJSON.toString()); 
			editor.commit();
		}
	}
	
	/**
	 *  Remove events from latest list
	 * @param eventId eventid
	 */
	public void removeEventLatestList(String eventId){
		Log.d("latestLineUps", "removeEventLatestList");
		Log.d("favorite", "eventId = " + eventId);
		try {
			ArrayList<String> list =  getMyLatestTimetableArrayList() ;
				
			for(int i = 0 ; i < list.size() ; i++ ){
				JSONObject jsonObject = new JSONObject(list.get(i));	
				Log.d("latestLineUps","removeEventLatestList id = " + jsonObject.get("eventId").toString());
				if(jsonObject.get("eventId").toString().equals(eventId)){
					// After the first match the index jumps to the end, so only the first entry
					// with this id is removed.
					list.remove(i);
					i=list.size();
					Log.d("latestLineUps", "removeEventLatestList id in if = " + eventId);
				}	
			}
		
		
			// The list is written back even when nothing matched.
			writeMyLatestTimetableToFile(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Write mytimetable arraylist to json
	 * @param myTimetable list with array
	 */
	public void writeMyLatestTimetableToFile(ArrayList<String> myTimetable){

		// Building the array from a list of strings stores each entry as a JSON string holding the
		// object's text, so the stored array can mix string and object elements; readers go
		// through getMyLatestTimetableArrayList and parse each entry's text, which works for both.
		JSONArray newJsonArray = new JSONArray(myTimetable);	

		//save timetable in pref
		SharedPreferences pref = getSharedPreferences("FestivalApp",MODE_PRIVATE);  
		SharedPreferences.Editor editor = pref.edit();
	
		editor.putString("myLatestTimetable" ,newJsonArray.toString()); 
		editor.commit();
	}

	/**
	 *  Walks through the objects of the json array without changing them
	 * @param jsonArray json
	 * @return always null
	 */
	private JSONArray removeEscpaeCharacter(JSONArray jsonArray){

	
		try {
			for(int i = 0 ; i < jsonArray.length() ;i++){

				JSONObject  object = jsonArray.getJSONObject(i);
				for(int j = 0; j < object.length(); j++){
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Create events for overview
	 */
	private void getEvents()
	{
		HttpParams httpParams = new BasicHttpParams();
		// Connect and socket timeouts of 10,000 ms each are placed on the request's parameters,
		// which replace the params of the request below.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		HttpParams p = new BasicHttpParams();
		HttpClient httpclient = new DefaultHttpClient(p);
	
		// Only the offset is sent; the server decides which slice of events it returns.
		String url = "http://planner-api.example/festival_app/FestivalApp/getEventsLimit2.php?offset=" +offset;
		HttpPost httppost = new HttpPost(url);
		httppost.setParams(httpParams);
		// Cleared first so that a failure with no cache leaves null instead of the previous
		// result.
		jArray = null;
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body for 2xx statuses and throws
			// HttpResponseException, a ClientProtocolException, otherwise, so an error status also
			// falls back to the cache.
			String responseBody = httpclient.execute(httppost, responseHandler);
			Log.d("overview", "responseBody = " + responseBody);
			// A body whose first object has fewer than two fields is neither shown nor cached, and
			// jArray stays null.
			if(checkResponseBody(responseBody)){
				Log.d("overview", "overview1");
				//Getting the JSON Array from the response
				jArray = new JSONArray(responseBody);	
				//write the festivals to the preference of the app, so it later can be loaded when offline
				SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE); 
				SharedPreferences.Editor editor = pref.edit();	
				editor.putString("JSONgetEventsLimit", responseBody);
				editor.commit();	
				Log.d("overview", "overview2");
			}
		} catch (ClientProtocolException e) {
			// Each failure branch parses the last cached response if one was stored; a cache that
			// fails to parse leaves jArray null.
			SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE);  
			if(!pref.getString("JSONgetEventsLimit","").contentEquals("")){
				try {
					jArray = new JSONArray(pref.getString("JSONgetEventsLimit",""));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (ConnectTimeoutException e){
			// if there is no connection, get the information from the local saved json array
			SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE);       
			if(!pref.getString("JSONgetEventsLimit","").contentEquals("")){
				try {
					jArray = new JSONArray(pref.getString("JSONgetEventsLimit",""));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (IOException e) {
			SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE);  
			if(!pref.getString("JSONgetEventsLimit","").contentEquals("")){
				try {
					jArray = new JSONArray(pref.getString("JSONgetEventsLimit",""));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check the first record of the response
	 * @param responseBody responsebody
	 * @return False if the first object has fewer than two fields, otherwise True (also when it can not be parsed)
	 */
	private boolean checkResponseBody(String responseBody){
		// check if reponseBody from host database is not null, prevents error records
		boolean succes = true;
		JSONObject jObj;
		try {
			// Examples: [{"id":"1","title":"A"}] has 2 fields and returns true; [{"error":"x"}]
			// has 1 and returns false; [] or text that is not JSON throws here and keeps the
			// initial true.
			JSONArray jArray = new JSONArray(responseBody);
			jObj = jArray.getJSONObject(0);
			Log.d("login", "login Length = " + jObj.length() );

			if( jObj.length() >= 2){

				succes = true;
			}else{
				succes = false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return succes;
	}

	

	private void setOptionsOnclickListener(ImageButton optionsImageButton ){
		optionsImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RelativeLayout parentLayout = (RelativeLayout) arg0.getParent().getParent();
				RelativeLayout optionsLayout = (RelativeLayout) parentLayout.findViewById(R.id.eventOptionsLayout);
				ImageButton eventImage = (ImageButton) parentLayout.findViewById(R.id.eventDetailImage);

				if(optionsLayout.getVisibility() == View.INVISIBLE){
					Log.d("onclickListener", "optionsLayout = GONE");
					optionsLayout.setVisibility(View.VISIBLE);
					AlphaAnimation alpha = new AlphaAnimation(1F, 0.1F);
					alpha.setDuration(100);
					alpha.setFillAfter(true); 
					eventImage.startAnimation(alpha);

				}else{
					Log.d("onclickListener", "optionsLayout = VISIBILITY");
					optionsLayout.setVisibility(View.INVISIBLE);
					AlphaAnimation alpha = new AlphaAnimation(0.1F, 1F);
					alpha.setDuration(100);
					alpha.setFillAfter(true); // Tell it to persist after the animation ends
					eventImage.startAnimation(alpha);
				}
			}
		});
	}
	
	private void loadProfileImage(){
		// A new loader each call; the avatar URL comes from the static user.
		profileImageLoader = new EventImageLoader();
		ImageView _imgView = (ImageView) findViewById(R.id.userProfilePictureButton);
		profileImageLoader.addImage(_imgView, user.getAvatarUrl(), false);
		profileImageLoader.startLoading();
	}
	
	/*
	 * Show the last 3 lineup images if available
	 */
	private void loadMyLatestLineups(){
		
		if(myLineupsEventsLoader.loadObjects != null ){
			myLineupsEventsLoader.loadObjects.clear();
		}
		try {
			ArrayList<String> list =  getMyLatestTimetableArrayList() ;
			int size = list.size();
			
			for(int i =0  ; i < size && i < 3; i++ ){
				int resource = 0;
				String s  =list.get(size - i - 1);
				JSONObject jsonObject = new JSONObject(s);	
				Log.d("myLatestLineups", "i = " + i);
				Log.d("myLatestLineups", "resourceId = " + resource);
				ImageView _imgView = (ImageView) findViewById(resource);
				myLineupsEventsLoader.addImage( _imgView,  jsonObject.getString("eventImageUrl"), false);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		myLineupsEventsLoader.startLoading();

	}
	
	
	/**
	 * Same rules as getMyTimetableArrayJson but for the shared "myLatestTimetable" key: a missing
	 * key gives an empty array and an unparsable value gives null.
	 */
	public JSONArray getMyLatestTimetableArrayJson(){
		//load file with events
		SharedPreferences pref = getSharedPreferences("FestivalApp",MODE_PRIVATE);  
		JSONArray jArray = null;

		if(pref.contains("myLatestTimetable")){
			String responseBody = pref.getString("myLatestTimetable", "");
			try {
				jArray = new JSONArray(responseBody);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}else{
			jArray = new JSONArray();
		}
		return jArray;
	}
	
	/**
	 * Returns each entry as JSON text, so a null array from a bad stored value yields an empty
	 * list.
	 */
	public ArrayList<String> getMyLatestTimetableArrayList() throws JSONException{
		JSONArray myTimetableJSON = getMyLatestTimetableArrayJson();
		ArrayList<String> list = new ArrayList<String>();
		if(myTimetableJSON != null){
			int len = myTimetableJSON.length();
			for (int i=0; i<len; i++){ 
				list.add(myTimetableJSON.get(i).toString());        
			}
			return list;
		}else{
			return list;
		}
	}
	
	/*
	 * Show events with line-up and hide events without personal line-up
	 */
	private void showAllEventsWithMyLineup() throws JSONException{
				
		// Search rows are removed and the overview rows rebuilt from the last jArray;
		// myLatestLineupsFlag is already true here, so createEvents starts a fresh eventsViewList.
		if(searchFlag){
			Log.d("search", "searchFlag = true");
			removeSearchEventsFromScreen();
			createEvents();
		}
		ArrayList<String> myLineupsEvents = getMyLatestTimetableArrayList();
		
		
		if(myLineupsEvents.size() != 0){

			String view_id ;
			//check if there is 1 my timetable item that is the same as the resource id
			for (int i = 0 ; i <eventsViewList.size(); i++ ){
				View view = eventsViewList.get(i);
				Log.d("myLatestLineups", "showAllEventsWithMyLineup 1 ");
				view_id =(String) view.getTag();
				Log.d("myLatestLineups", "view_id =  " + view_id );
				boolean flag = false;

				for( int j = 0 ; j < myLineupsEvents.size(); j++ ){

					if((new JSONObject(myLineupsEvents.get(j)).getString("eventId")).equals(view_id)){

						if(!flag){
							flag = true;
							Log.d("myLatestLineups", "showAllEventsWithMyLineup flag = true ");
						}
					}
				}
				// item not in my timeline
				if(!flag){
					Log.d("myLatestLineups", "removeView 1");
					((LinearLayout) view.getParent()).removeView(view);
					eventsViewList.remove(i);
					i--;
					Log.d("myLatestLineups", "removeView  2");	
				}
			}
			setNameLatestLineups("My line-ups");
		
		}else{
			// Called from a click, so the runnable runs at once; OK clears both flags and rebuilds
			// the whole screen through onCreate(null).
			runOnUiThread(new Runnable(){
				public void run() {
					AlertDialog alertDialog = new AlertDialog.Builder(FestivalOverviewActivity.this).create();
					alertDialog.setTitle("");
					alertDialog.setMessage("No personal line-ups created yet...");
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myLatestLineupsFlag=false;
							searchFlag=false;

							onCreate(null);
						}
					});
					alertDialog.show();
				}});
		}		
	}

	private void setNameLatestLineups(String text){

		TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
		titleLabel.setText(text);
	}
	
	
	/**
	 * Set layout for viewing mylineups
	 */
	private void setScreenMylineups(){
		RelativeLayout accountBar = (RelativeLayout) findViewById(R.id.accountBarLayout);
		// Hides the account bar and sets the scroll view's margins to zero so the list takes that
		// space.
		accountBar.setVisibility(View.INVISIBLE);
		ScrollViewListener eventScrollView = (ScrollViewListener) findViewById(R.id.eventScrollView);

		ViewGroup.LayoutParams params = eventScrollView.getLayoutParams();
		((ViewGroup.MarginLayoutParams) params).setMargins(0,0, 0, 0);
		eventScrollView.setLayoutParams(params);

	}

	/**
	 * Set searchbutton on screen(is located in searchLayout

	 */
	private void setSearchButtonOnClickListener(){
		ImageButton searchButton = (ImageButton) findViewById(R.id.searchButtonImageButton);
		final LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		final EditText edittext= (EditText) findViewById(R.id.searchEditText);

		searchButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) { 

				showProgressDialog("Loading", "Please wait...");

				try {
					// Clean-up order: search rows go first; in line-up mode the overview rows go
					// and the flag is cleared; in plain overview mode the overview rows go. After
					// the line-up branch the third check also runs, but eventsViewList is already
					// null, so it does nothing.
					if(searchFlag){
						removeSearchEventsFromScreen();
					}
					if(myLatestLineupsFlag){
						removeAllEventsFromScreen();
						myLatestLineupsFlag=false;
					}
					//normal screen, no mylineups or mylatestlineups
					if(!searchFlag && !myLatestLineupsFlag){
						removeAllEventsFromScreen();
					}
					// Set before loading so that back returns to the overview.
					searchFlag  = true;
					edittext.setSelected(false);
					// imm was set when the search layout was opened by the show-search button.
					imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
					
					ImageView myLatestLineupsButton = (ImageView) findViewById(R.id.lineupBar);
					myLatestLineupsButton.setVisibility(View.VISIBLE);
					loadEventsSearch();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				searchLayout.setVisibility(View.INVISIBLE);

			}
		});
	}

	

	/**
	 * Set showsearchbutton on screen(is located in searchLayout
	 */
	private void setShowSearchButtonOnCLickListener(){

		ImageButton showSearchButton = (ImageButton) findViewById(R.id.showSearchLayoutButton);
		final LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		final EditText edittext= (EditText) findViewById(R.id.searchEditText);
		

		showSearchButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) { 

				// Opening shows the search layout, hides the line-up bar and fetches the input
				// manager; closing hides the keyboard and shows the bar again.
				if(searchLayout.getVisibility() == View.INVISIBLE){
					searchLayout.setVisibility(View.VISIBLE);
					ImageView myLatestLineupsButton = (ImageView) findViewById(R.id.lineupBar);
					myLatestLineupsButton.setVisibility(View.GONE);
					imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				}else{

					imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
					ImageView myLatestLineupsButton = (ImageView) findViewById(R.id.lineupBar);
					myLatestLineupsButton.setVisibility(View.VISIBLE);
					searchLayout.setVisibility(View.INVISIBLE);
				}

			}
		});
	}

	/**
	 * Create threat to search festivals based on name
	 */
	private void loadEventsSearch(){
		// A fresh list is created before the thread starts, so createEventsSearch appends into it;
		// the callers have already removed the previous rows.
		searchEventsViewList = new ArrayList<View>();
		if(loader == null){
			loader = new EventImageLoader();
		}
		new Thread(new Runnable(){
			@Override
			public void run() {
				getEventsSearch();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						createEventsSearch();			
					}
				});

			}
		}).start();
	}

	/*
	 * Search festivals based on name
	 */
	private void getEventsSearch(){
		EditText searchEditText = (EditText) findViewById(R.id.searchEditText);
		// The search text is read from the EditText on the background thread.
		String search_string = searchEditText.getText().toString();
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		HttpParams p = new BasicHttpParams();
		HttpClient httpclient = new DefaultHttpClient(p);

		// The text is URL-encoded with the one-argument URLEncoder.encode; searchoffset is the
		// offset.
		String url = "http://planner-api.example/festival_app/FestivalApp/getEventsSearch.php?offset=" + searchoffset  + "&search_string=" + URLEncoder.encode(search_string);
		HttpPost httppost = new HttpPost(url);
		httppost.setParams(httpParams);
		// No cache exists for searches, so any failure leaves null and no rows are shown.
		jArraySearch = null;
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = httpclient.execute(httppost, responseHandler);
			Log.d("overview", "responseBody = " + responseBody);
			if(checkResponseBody(responseBody)){
				Log.d("overview", "overview1");
				//Getting the JSON Array from the response
				jArraySearch = new JSONArray(responseBody);	

				Log.d("overview", "overview2");
			}
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void createEventsSearch(){

		View v = null;
		
		// Mirrors createEvents but does not check favorites, so each favorite button keeps the
		// layout's default state, and rows go into searchEventsViewList.
		if(jArraySearch != null){

			LinearLayout eventLayout = (LinearLayout) findViewById(R.id.eventLayout);
			//print all events
			for(int i = 0; i < jArraySearch.length(); i++){
				v = getLayoutInflater().inflate(R.layout.fp_event, null);
				TextView eventName = (TextView) v.findViewById(R.id.eventNameText);
				TextView eventLocationAndDate = (TextView) v.findViewById(R.id.eventLocationDateText);
				ImageButton eventImage =  (ImageButton) v.findViewById(R.id.eventDetailImage);
				eventLayout.addView(v);
				ImageButton favorite_button = (ImageButton) v.findViewById(R.id.festival_favorite);
				// onclick listener for the favorite button for adding an festival as  favorite
				setOnclickListenerFavorite(favorite_button);
			
				Typeface face = Typeface.createFromAsset(getAssets(),
						"fonts/Helvetica.ttf");
				Typeface bold = Typeface.createFromAsset(getAssets(),
						"fonts/HelveticaBold.ttf");
				eventName.setTypeface(bold);
				eventLocationAndDate.setTypeface(face);
				
				try {

					JSONObject jObj;
					jObj = jArraySearch.getJSONObject(i);
				
					eventImage.setTag(jObj.getString("id"));
					setOnclickListenerEvent(eventImage,jObj.getString("image_url"));
					favorite_button.setTag(R.string.eventId,jObj.getString("id"));
					favorite_button.setTag(R.string.eventImageUrl,jObj.getString("image_url"));
					v.setTag(jObj.getString("id"));
					eventName.setText(jObj.getString("title"));
					eventLocationAndDate.setText(jObj.getString("begin_date") + " - " + jObj.getString("city"));
					loader.addImage(eventImage, jObj.getString("image_url"), false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				searchEventsViewList.add(v);
			}

			loader.startLoading();
		}
		// Closes the dialog opened by the search or filter click.
		dialog.cancel();
	}

	/**
	 *  Remove all loaded events in array eventsViewList from the screen
	 * @throws JSONException
	 */
	private void removeAllEventsFromScreen() throws JSONException{	
		
			// Each row is detached from its parent layout; the list is then set to null, so
			// repeated calls do nothing until createEvents builds a new one.
			if(eventsViewList != null){
				Log.d("search", "eventsViewList.size() = " + eventsViewList.size());
				for( int i = 0; i < eventsViewList.size(); i++ ){
					Log.d("search", "loop i = " + i);
					View view = eventsViewList.get(i);
					((LinearLayout) view.getParent()).removeView(view);
				}
					eventsViewList = null;
			}
		
		
	}
	
	

	
	/**
	 * Remove all loaded events from search in array searcheventsviewlist
	 */
	private void removeSearchEventsFromScreen(){
		// Unlike removeAllEventsFromScreen, this sets the list to null even when it was already
		// null.
		if(searchEventsViewList != null){
			for( int i = 0; i < searchEventsViewList.size(); i++ ){
				View view = searchEventsViewList.get(i);
				((LinearLayout) view.getParent()).removeView(view);

			}
		}
		searchEventsViewList = null;
	}
	
	/*
	 * Set genres on screen
	 */
	private void setGenres() throws JSONException{
		Log.d("genres", "setGenres");
		LinearLayout genreLayout = (LinearLayout) findViewById(R.id.genreLayoutEditAccount);
		View genreItem;
		JSONObject jObj;
		// Nothing is added when neither the request nor the cache produced genres.
		if(jArrayGenres == null){	// no network and no cached genres
			return;
		}
		// Each genre becomes a select item tagged with its id; a record that throws JSONException
		// stops the remaining genres, and loadGenres catches it.
		for(int i = 0 ; i < jArrayGenres.length(); i++){

			jObj = jArrayGenres.getJSONObject(i);		
			genreItem = getLayoutInflater().inflate(R.layout.fp_select_item, null);	
			genreItem.setTag(jObj.getString("id"));
			TextView genreText = (TextView) genreItem.findViewById(R.id.selectTextView);
			genreText.setTag( jObj.getString("id"));
			genreText.setText(jObj.getString("name"));
			genreLayout.addView(genreItem);
		
			// A click runs the genre filter with this item's tag as the genre id.
			setFilterButtonOnClickListener(genreItem);

			genreSelectItems.add(genreItem);
		}
	}
	
	
	/**
	 * Get genres from database and save to local variable jArrayGenres 
	 */
	private void getGenres(){
		Log.d("genres", "getGenres");
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		HttpParams p = new BasicHttpParams();
		HttpClient httpclient = new DefaultHttpClient(p);
	
		String url = "http://planner-api.example/festival_app/FestivalApp/getGenres.php";
		HttpPost httppost = new HttpPost(url);
		httppost.setParams(httpParams);
		jArrayGenres = null;
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// Unlike getEvents, the body is not checked with checkResponseBody before it is parsed
			// and cached.
			String responseBody = httpclient.execute(httppost, responseHandler);
			Log.d("genres", "responseBody = " + responseBody);
			//Getting the JSON Array from the response
			jArrayGenres = new JSONArray(responseBody);	
			// Cached under "JSONgetGenres" and reread below when a request fails.
			SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE); 
			SharedPreferences.Editor editor = pref.edit();	
			editor.putString("JSONgetGenres", responseBody);
			editor.commit();	
		} catch (ClientProtocolException e) {
			SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE);  
			if(!pref.getString("JSONgetGenres","").contentEquals("")){
				try {
					jArrayGenres = new JSONArray(pref.getString("JSONgetGenres",""));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (ConnectTimeoutException e){
			// if there is no connection, get the information from the local saved json array
			SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE);       
			if(!pref.getString("JSONgetGenres","").contentEquals("")){
				try {
					jArrayGenres = new JSONArray(pref.getString("JSONgetGenres",""));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (IOException e) {
			SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE);  
			if(!pref.getString("JSONgetGenres","").contentEquals("")){
				try {
					jArrayGenres = new JSONArray(pref.getString("JSONgetGenres",""));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	
	}
	/**
	 * Search festivals based on genre category
	 * @param search_string string to search
	 */
	private void getEventsFilter( String search_string){
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		HttpParams p = new BasicHttpParams();
		HttpClient httpclient = new DefaultHttpClient(p);

		// The genre id is appended without encoding; searchoffset is the offset, and results land
		// in jArraySearch like a text search.
		String url = "http://planner-api.example/festival_app/FestivalApp/getEventsFilterGenre.php?offset=" + searchoffset  + "&search_string=" + search_string;
		Log.d("genre", "FilterUrl = " +url );
		HttpPost httppost = new HttpPost(url);
		httppost.setParams(httpParams);
		jArraySearch = null;
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = httpclient.execute(httppost, responseHandler);
			Log.d("overview", "responseBody = " + responseBody);
			if(checkResponseBody(responseBody)){
				Log.d("overview", "overview1");
				//Getting the JSON Array from the response
				jArraySearch = new JSONArray(responseBody);	

				Log.d("overview", "overview2");
			}
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setFilterButtonOnClickListener( final View genreItem){
		final LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		genreItem.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) { 

				showProgressDialog("Loading", "Please wait...");

				try {
					// Same clean-up order as the search button, then the filter uses this item's
					// genre id; the keyboard is not touched here.
					if(searchFlag){
						removeSearchEventsFromScreen();
					}
					if(myLatestLineupsFlag){
						removeAllEventsFromScreen();
						myLatestLineupsFlag=false;
					}
					//normal screen, no mylineups or mylatestlineups
					if(!searchFlag && !myLatestLineupsFlag){
						removeAllEventsFromScreen();
					}
					searchFlag  = true;
					
					ImageView myLatestLineupsButton = (ImageView) findViewById(R.id.lineupBar);
					myLatestLineupsButton.setVisibility(View.VISIBLE);
				
				
					loadEventsFilter((String) genreItem.getTag());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				searchLayout.setVisibility(View.INVISIBLE);

			}
		});
	}
	
	
	/**
	 * Search event based on genre category
	 */
	private void loadEventsFilter( final String genreId){
		// A fresh search list is created before loading; createEventsSearch renders the filter
		// results.
		searchEventsViewList = new ArrayList<View>();
		if(loader == null){
			loader = new EventImageLoader();
		}
		new Thread(new Runnable(){
			@Override
			public void run() {
				getEventsFilter(genreId);
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						createEventsSearch();			
					}
				});

			}
		}).start();
	}
	

	private void loadGenres(){
		// Genres load on their own thread, at the same time as the events load started in
		// onCreate.
		new Thread(new Runnable(){
			@Override
			public void run() {
				getGenres();
				
				runOnUiThread(new Runnable(){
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

	private void setFonts(){
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Bariol_Regular.otf");
		TextView title = (TextView) findViewById(R.id.titleLabel);
		title.setTypeface(face);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate(null) is also called by the back key and the empty line-up alert; it reinflates
		// the layout and resets the lists, offsets and listeners, but keeps the existing loader
		// field.
		super.onCreate(savedInstanceState);
		user = FestivalPlannerActivity.user;
		setContentView(R.layout.fp_festival_overview);		//set the screen to the festival overview
		
		eventsViewList = new ArrayList<View>();
		searchEventsViewList = new ArrayList<View>();
		ScrollViewListener scrollView = (ScrollViewListener) findViewById(R.id.eventScrollView);
		// This activity receives scroll callbacks; onEndReached does nothing.
		scrollView.listener = this;
		genreSelectItems = new ArrayList<View>();

		
		ImageView editProfileButton = (ImageView) findViewById(R.id.userProfilePictureButton);
		editProfileButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View arg0) { 					
				Log.d("login", "registerButton pressed");
				Intent i = new Intent(FestivalOverviewActivity.this, FestivalAccount.class);
				startActivity(i);	
			}
		});
		
		ImageView myLatestLineupsButton = (ImageView) findViewById(R.id.lineupBar);
		myLatestLineupsButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				try {
					// The flag is set before the call so createEvents, if it runs, rebuilds the
					// list from scratch.
					myLatestLineupsFlag=true;
					showAllEventsWithMyLineup();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The layout is changed even when the empty-list alert was shown.
				setScreenMylineups();
			}
		});
		
		// initialize loaders
		myLineupsEventsLoader  = new EventImageLoader();
		offset = 0; //offset
		searchoffset = 0;
		//get events
		loadEvents();
		loadProfileImage();
		setFonts();

		setShowSearchButtonOnCLickListener();
		setSearchButtonOnClickListener();
		loadGenres();
		setGenreFilterButton();
	}
	
	@Override
	public void onRestart(){		
		super.onRestart();
		// When the login screen's user has been cleared, it is opened again; this activity is not
		// finished.
		if(FestivalPlannerActivity.user == null){
			
			Intent i = new Intent(this, FestivalPlannerActivity.class);
			startActivity(i);	
		}
	}
	
	/**
	 * Loads queued images one at a time: startLoading starts a thread that fetches the head item's
	 * bitmap, then posts setImageMainThread, which shows it, removes the head and starts the next
	 * thread. Three queued images therefore use three background threads in sequence.
	 */
	public class EventImageLoader{

		/**
		 * Created on the first addImage call with this activity as context.
		 */
		ImageLoader loader;
		/**
		 * Queue of pending images; the head is the one being fetched.
		 */
		public ArrayList<NewsImageObject> loadObjects;
		/**
		 * Bitmap handed from the background thread to the UI step; it may be null after a failed
		 * fetch.
		 */
		Bitmap bmd;
		boolean loading;	// a chain runs; set and cleared on the UI thread only

		private void setImageMainThread(){

			// Cleared first so that startLoading below can start the next thread.
			loading = false;
			if (loadObjects.size() > 0){
				// The head's view receives bmd, which is null after a failed fetch.
				loadObjects.get(0).newsImageView.setImageBitmap(bmd );
				loadObjects.remove(0);
				bmd = null;

				if (loadObjects.size() > 0){
					startLoading();
				}
			}
		}

		private void loadImageBackground(){
			if(loadObjects.size() > 0){
				// Fetches the bitmap on the background thread.
				bmd = loader.getBitmap(loadObjects.get(0).imageURL);

				if(bmd != null && loadObjects.size() > 0){
					if(loadObjects.size() > 0 ){
						// crop image 
						if(loadObjects.get(0).hasToCrop == true){
							// Cropped to a 450-pixel square only when requested; every caller here
							// passes false.
							bmd = ImageFunctions.cropBitmapSquare(bmd, 450);
						}
						runOnUiThread(new Runnable() {
							public void run() {
								setImageMainThread();
							}
						});
					}
				}else{
					// a failed image is passed on too, so that the next ones still load; a list emptied meanwhile ends the chain
					runOnUiThread(new Runnable() {
						public void run() {
							setImageMainThread();
						}
					});
				}
			}
		}

		/**
		 * Does nothing with an empty or missing queue, or while a chain runs; a running chain
		 * still picks up items added later, since it keeps going until the queue is empty.
		 */
		public void startLoading(){
			if(loadObjects != null){
				if(loadObjects.size() > 0 && !loading){
					loading = true;
					new Thread(new Runnable(){
						public void run() {
							loadImageBackground();
						}
					}).start();
				}
			}
		}

		/**
		 * Only queues the image; loading starts at the next startLoading.
		 */
		public void addImage( ImageView _newsImage, String _url, boolean _hasToCrop ){
			if(loadObjects == null){
				loadObjects = new ArrayList<NewsImageObject>();
			}
			if(loader == null){
				loader = new ImageLoader(FestivalOverviewActivity.this);
			}
			NewsImageObject _obj = new NewsImageObject();
			_obj.newsImageView = _newsImage;
			_obj.imageURL = _url;
			_obj.hasToCrop = _hasToCrop;
			loadObjects.add(_obj);
		}

		public class NewsImageObject{
			ImageView newsImageView;
			String imageURL;
			boolean hasToCrop;
		}
	}
	
	@Override
	public void onEndReached(int viewBottom) {
		
	}
	
	
	private void setGenreFilterButton(){
		ImageButton selectGenres = (ImageButton)findViewById(R.id.imageButtonGenreFilter);
		final LinearLayout genreLayout  = (LinearLayout) findViewById(R.id.genreLayoutEditAccount);
		
		selectGenres.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				Log.d("genre", "onclickie");
				if(genreLayout.getVisibility() == View.VISIBLE){
					genreLayout.setVisibility(View.INVISIBLE);
				}else{
					genreLayout.setVisibility(View.VISIBLE);
					
				}
				    
			}
		});
		
		
	}
	

	/**
	 * Check if back button is pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  
	  // In line-up or search mode back rebuilds the overview through onCreate(null) and consumes
	  // the key; otherwise the activity finishes and the key still goes to super.
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
		 
		  if(myLatestLineupsFlag){
			  Log.d("back", "myLatestLineupsFlag = true");
			  searchFlag = false;
			  myLatestLineupsFlag=false;
			  onCreate(null);
			  return true;
		  } else if(searchFlag){
			  myLatestLineupsFlag=false;
		 	  searchFlag = false;
			  onCreate(null);		
			  return true;
		  }else{
			  finish();
		  }
	  }
	  return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Show progress dialog
	 * @param title title
	 * @param text text 
	 */
	public void showProgressDialog(final String title, final String text){
		// Posted to the UI thread so background threads can call it too; the dialog field is
		// replaced without cancelling an earlier dialog.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				dialog = ProgressDialog.show(FestivalOverviewActivity.this, title, text, true);
			}
		});

	}
}
