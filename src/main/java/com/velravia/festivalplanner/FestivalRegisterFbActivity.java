/*
 * Collects a Facebook-based user's festival preferences and posts them, together with the profile
 * fields, to the registration service. The preferences are up to three genres, one location type
 * and one attendance count. onCreate builds three pop-up picker lists. Genre and location choices
 * are fetched over HTTP on a background thread, and their rows are then inflated on the UI thread;
 * attendance rows come from a fixed array. Selections live in genreSelectedItems, location and
 * attend, and chosen genres are mirrored into three slot layouts tagged "empty" or "hasContent".
 * The done button validates the input into userReg1, then runs sendDataToServer on a worker
 * thread, which reports back through runOnUiThread.
 */
package com.velravia.festivalplanner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velravia.library.BetterActivity;
import com.velravia.library.Support;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FestivalRegisterFbActivity extends BetterActivity{
	 
	 /**
	  * The three genre slot text views; removeDeselectedGenreLayout matches a genre against their
	  * displayed text, checking slot 1 first.
	  */
	 TextView textViewGenre1;
	 TextView textViewGenre2;
	 TextView textViewGenre3;
	 
	 RelativeLayout genre1Layout;
	 RelativeLayout genre2Layout;
	 RelativeLayout genre3Layout;
	 
	 ArrayList<RelativeLayout> genreLayouts;
	 
	 ScrollView genreScrollView;
	 /**
	  * Every inflated genre row, in the order the server returned them.
	  */
	 ArrayList<View> genreSelectItems;
	 /**
	  * Rows currently chosen, at most three. A row counts as chosen when its tag (the genre name)
	  * equals a member's tag, so checks go by name rather than by view identity.
	  */
	 ArrayList<View> genreSelectedItems;
	 
	 ScrollView locationsScrollView;
	 ArrayList<View> locationItems;
	 /**
	  * Current location choice, or "" when nothing is chosen; the location listener compares it
	  * with the tapped row's text to decide whether to toggle off.
	  */
	 String location = "";
	
	 ScrollView attendScrollView;
	 ArrayList<View> attendItems;
	 /**
	  * Fixed attendance options; checkInputFields sends "more than 4" as "5".
	  */
	 String[] attends = {"1","2","3","4","more than 4"};
	 String attend = "";
	 
	 /**
	  * Filled by checkInputFields: index 0 is the attendance value and index 1 the location text,
	  * and sendDataToServer reads them in that order.
	  */
	 ArrayList<String> userReg1;
	 
	 private ProgressDialog dialog;
	 
	 /**
	  * Parsed server responses. The loader thread writes them, and setGenres and setLocationTypes
	  * read them on the UI thread only after both fetches finish; null means the fetch failed.
	  */
	 private JSONArray jArrayGenres;
     private JSONArray jArrayLocations;
	 
	 /**
	  * Delete buttons of the three slots; setGenreLayoutText stores the shown genre name in each
	  * button's tag.
	  */
	 ImageButton removeButton1;
	 ImageButton removeButton2;
	 ImageButton removeButton3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The lists are created before any view setup because setAttends, called below, already
		// adds rows to attendItems.
		genreSelectItems = new ArrayList<View>();
		genreSelectedItems = new ArrayList<View>();
		genreLayouts = new ArrayList<RelativeLayout>();
		userReg1 = new ArrayList<String>();
		locationItems= new ArrayList<View>();
		attendItems= new ArrayList<View>();
		location = new String();
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.fp_register2); 
	    
	    // Slot lookup must follow setContentView, since findViewById returns null before a layout
	    // is set.
	    setGenreLayouts();
	    
	    setAttends();
	    
	   
	    genreScrollView = (ScrollView)findViewById(R.id.genreScrollViewEditAccount);
	    ImageButton selectGenres = (ImageButton)findViewById(R.id.buttonSelectGenres);
	    selectGenres.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// These listeners read locationsScrollView and attendScrollView, which are
				// assigned further down; that works because no click can arrive before onCreate
				// returns. Each picker button hides the other two lists and toggles its own, so at
				// most one list is shown.
				locationsScrollView.setVisibility(View.INVISIBLE);
				attendScrollView.setVisibility(View.INVISIBLE);
				
				if(genreScrollView.getVisibility() == View.VISIBLE){
					genreScrollView.setVisibility(View.INVISIBLE);
				}else{
					genreScrollView.setVisibility(View.VISIBLE);
				}		
			}   	
	    });
	    
	    locationsScrollView = (ScrollView)findViewById(R.id.locationsScrollView);
	    ImageButton selectLocation = (ImageButton)findViewById(R.id.buttonSelectLocations);
	    selectLocation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				attendScrollView.setVisibility(View.INVISIBLE);
				genreScrollView.setVisibility(View.INVISIBLE);
				
				if(locationsScrollView.getVisibility() == View.VISIBLE){
					locationsScrollView.setVisibility(View.INVISIBLE);
				}else{
					locationsScrollView.setVisibility(View.VISIBLE);
				}	
				
				
			}
	    });
	    
	    attendScrollView = (ScrollView)findViewById(R.id.attendScrollView);
	    ImageButton selectAttend = (ImageButton)findViewById(R.id.buttonSelectAttend);
	    selectAttend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				locationsScrollView.setVisibility(View.INVISIBLE);
				genreScrollView.setVisibility(View.INVISIBLE);
				
				if(attendScrollView.getVisibility() == View.VISIBLE){
					attendScrollView.setVisibility(View.INVISIBLE);
				}else{
					attendScrollView.setVisibility(View.VISIBLE);
				}	
			}
	    });
	    
	    
	    
	    ImageButton buttonDone = (ImageButton)findViewById(R.id.buttonDoneRegistration);
	    buttonDone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// checkInputFields also fills userReg1, so it must run before sendDataToServer.
				// Disabling the button stops a second tap from starting another request, and
				// showRegistrationError enables it again.
				if(checkInputFields()){
					v.setEnabled(false);
					new Thread(new Runnable(){
						@Override
					    public void run(){
			               try {
							sendDataToServer();
						} catch (JSONException e) {
							e.printStackTrace();
							// A JSONException here comes from getString on a profile field that is
							// absent from the stored Facebook JSON.
							showRegistrationError("Your Facebook profile lacks data needed for the registration.", "Error");
						}
			            }
				    }).start();		
				}
			}
	    });
	    
	    //background thread get the genres and locations to show on screen
	    new Thread(new Runnable(){
			@Override
		    public void run(){
                // Both requests run one after the other on this thread, keeping network calls off
                // the UI thread, while the row inflation below must run on it. Both setters share
                // one try, so a JSONException in setGenres skips setLocationTypes.
                getGenres();
        	    getLocationTypes();
                //UI thread show them on screen
        	    runOnUiThread(new Runnable(){
        	    @Override
        	     public void run(){
        	    	try {
						setGenres();
						setLocationTypes();
					} catch (JSONException e) {
						e.printStackTrace();
					}
        	     }});
            }
	    }).start();
	    
	    setFonts();
	}
	
	/**
	 * Each row gets the genre name as its own tag, which the selection checks compare, and the id
	 * as its text view's tag, which createGenreGetString sends. A missing "name" or "id" throws
	 * and stops the loop, leaving the earlier rows in place.
	 */
	private void setGenres() throws JSONException{
		if(jArrayGenres == null) return;
		LinearLayout genreLayout = (LinearLayout)findViewById(R.id.genreLayout);
		for(int i =0; i < jArrayGenres.length(); i++){	
		   JSONObject  jObj = jArrayGenres.getJSONObject(i);
		   
	       View genreItem = getLayoutInflater().inflate(R.layout.fp_select_item, null);	   
		   genreItem.setTag(jObj.getString("name"));
		   TextView genreText = (TextView)genreItem.findViewById(R.id.selectTextView); 
		   genreText.setTag(jObj.getString("id"));
		   genreText.setText(jObj.getString("name"));
		   genreLayout.addView(genreItem);
		   
		   setOnClickListenerSelectItemGenre(genreItem);
		   genreSelectItems.add(genreItem);
		}
	}
	 
	 /**
	  * Posts to the genre endpoint and parses the body as a JSONArray. Any network or parse
	  * failure leaves jArrayGenres null, which setGenres treats as nothing to show.
	  */
	 private void getGenres(){

		HttpParams httpParameters = new BasicHttpParams();
		// Both limits are in milliseconds, so a stalled connect or read gives up after 10 s. The
		// params are attached to the request, not to the client built from the empty p.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		//Set the default socket timeout (SO_TIMEOUT) 
		//in     milliseconds which is the timeout for waiting for data. 
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 

		final HttpParams p = new BasicHttpParams();
		final HttpClient httpclient = new DefaultHttpClient(p);
		final String url = "http://festival-planner.example/festival_app/FestivalApp/getGenres.php";
		final HttpPost httppost = new HttpPost(url);

		httppost.setParams(httpParameters);

		this.jArrayGenres = null;

		try {

			final ResponseHandler<String> responseHandler = new BasicResponseHandler();

			String responseBody = httpclient.execute(httppost, responseHandler); 

			this.jArrayGenres = new JSONArray(responseBody);


		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
				e.printStackTrace();
		}
		
		
	}
	 
	 /**
	  * Toggle listener for a genre row. An unchosen row is added, shown in the first empty slot
	  * and highlighted while fewer than three are chosen. Otherwise the removal steps run; for an
	  * unchosen row when three are already picked, they match nothing and only reset its
	  * background.
	  */
	 private void setOnClickListenerSelectItemGenre(View genreItem){
		 genreItem.setOnClickListener(new View.OnClickListener() {    
		    public void onClick(View v) {
                RelativeLayout selectLayout = (RelativeLayout)v.findViewById(R.id.selectLayout);
		    	TextView genreText = (TextView)genreItem.findViewById(R.id.selectTextView);
		    	if(checkInGenreSelectedList(v) == false && genreSelectedItems.size() < 3){
		    		setGenreLayoutText((String)genreText.getText());
		    		genreSelectedItems.add(v);
		    		selectLayout.setBackgroundResource(R.color.backgroundSelectSelected);
		    	}else{
		    		RemoveFromGenreSelectedList(v);
		    		removeDeselectedGenreLayout((String)genreText.getText());
		    		selectLayout.setBackgroundResource(R.color.backgroundSelect);
		    	}
		    	
		    	// After the third pick the list closes itself: with two chosen, tapping a third
		    	// makes the size 3 and hides genreScrollView.
		    	if(genreSelectedItems.size() > 2){ //auto dismiss the popup list
		    		genreScrollView.setVisibility(View.INVISIBLE);
		    	}
		    }    
		 }); 
	 }
	 
	 /**
	  * Membership is decided by tag equality, so two rows carrying the same name count as one.
	  */
	 private boolean checkInGenreSelectedList(View selected){
		 for(int i = 0; i < genreSelectedItems.size(); i++){
		    View v = genreSelectedItems.get(i);
			if(v.getTag().equals(selected.getTag())){
				return true;
			}
		 }
		return false;
	 }
	 
	 /**
	  * Works for both a genre row and a slot delete button, since both carry the genre name as
	  * their tag.
	  */
	 private void RemoveFromGenreSelectedList(View selected){
		 for(int i = 0; i < genreSelectedItems.size(); i++){
			 View v = genreSelectedItems.get(i);
		     if(v.getTag().equals(selected.getTag())){
			     genreSelectedItems.remove(i);	
		     }
		 }
	 }
	 
	 
     // find the three genre slots and hook up their remove buttons
	 private void setGenreLayouts(){
	   genre1Layout = (RelativeLayout)findViewById(R.id.genre1Layout);
	   genre1Layout.setTag("empty");
	   
	   genre2Layout = (RelativeLayout)findViewById(R.id.genre2Layout);
	   genre2Layout.setTag("empty");
	   
	   genre3Layout = (RelativeLayout)findViewById(R.id.genre3Layout);
	   genre3Layout.setTag("empty");
    
	   textViewGenre1 = (TextView)genre1Layout.findViewById(R.id.genre1text);
	   textViewGenre2 = (TextView)genre2Layout.findViewById(R.id.genre2Text);
	   textViewGenre3 = (TextView)genre3Layout.findViewById(R.id.genre3Text);
	   
	   removeButton1 = (ImageButton)findViewById(R.id.genre1DeleteButton);
	   removeButton2 = (ImageButton)findViewById(R.id.genre2DeleteButton);
	   removeButton3 = (ImageButton)findViewById(R.id.genre3DeleteButton);
	   
	   setOnclickListenerGenreRemoveButton(removeButton1);
	   setOnclickListenerGenreRemoveButton(removeButton2);
	   setOnclickListenerGenreRemoveButton(removeButton3);
	 }
	 
	 //show the selected genre in the first empty genre slot
	 private void setGenreLayoutText(String text){
		 // Slots fill in the order 1, 2, 3. With slot 1 filled and slot 2 emptied by a removal,
		 // the next pick lands in slot 2. If all three are full nothing changes, which the
		 // caller's size limit of three prevents.
		 if(genre1Layout.getTag().equals("empty")){
			genre1Layout.setTag("hasContent");
			TextView textView = (TextView)genre1Layout.findViewById(R.id.genre1text); 
			textView.setText(text);
			removeButton1.setTag(text);
			removeButton1.setVisibility(View.VISIBLE);
		    
		 }else if(genre2Layout.getTag().equals("empty")){
				genre2Layout.setTag("hasContent");
				TextView textView = (TextView)genre2Layout.findViewById(R.id.genre2Text); 
				textView.setText(text);
				removeButton2.setTag(text);
				removeButton2.setVisibility(View.VISIBLE);
		 }else if (genre3Layout.getTag().equals("empty")){
				genre3Layout.setTag("hasContent");
				TextView textView = (TextView)genre3Layout.findViewById(R.id.genre3Text);			
				textView.setText(text);
				removeButton3.setTag(text);
				removeButton3.setVisibility(View.VISIBLE);
		}
	   }
	 
	 /**
	  * Clears the first slot whose text equals the genre and marks it "empty" so
	  * setGenreLayoutText can reuse it.
	  */
	 private void removeDeselectedGenreLayout(String genre){

		 if(textViewGenre1.getText().equals(genre)){
			 textViewGenre1.setText("");
			 removeButton1.setVisibility(View.INVISIBLE);
			 genre1Layout.setTag("empty");
		 }else if(textViewGenre2.getText().equals(genre)){
			 removeButton2.setVisibility(View.INVISIBLE);
			 textViewGenre2.setText("");
			 genre2Layout.setTag("empty");
		 }else if(textViewGenre3.getText().equals(genre)){
			 removeButton3.setVisibility(View.INVISIBLE);
			 textViewGenre3.setText("");
		     genre3Layout.setTag("empty");
		 }
	 }
	 
	 /**
	  * Resets the highlight of the chosen row whose displayed name equals the button's tag. It
	  * must run before RemoveFromGenreSelectedList, which drops that row from the very list
	  * scanned here.
	  */
	 private void changeBackgroundColorDeselected(ImageButton button){
		 for(int i = 0; i < genreSelectedItems.size(); i++){
			 View v = genreSelectedItems.get(i);
			 TextView textView = (TextView)v.findViewById(R.id.selectTextView); 
			 if((textView.getText()).equals(button.getTag())){
			     RelativeLayout selectLayout = (RelativeLayout)v.findViewById(R.id.selectLayout);
			     selectLayout.setBackgroundResource(R.color.backgroundSelect);
			 }
		 }
	 }
	 
	 
	 private void setOnclickListenerGenreRemoveButton(final ImageButton button){
		 button.setOnClickListener(new View.OnClickListener(){
			 public void onClick(View v) {  
				 // The slot is the button's direct parent, so the tag reset below repeats what
				 // removeDeselectedGenreLayout already did for the matching slot.
				 RelativeLayout genreLayout = (RelativeLayout)button.getParent();  
				 removeDeselectedGenreLayout((String) button.getTag()); 
				 genreLayout.setTag("empty");
				 changeBackgroundColorDeselected(button);
				 // v is the delete button itself; its tag holds the genre name, so the tag
				 // comparison removes the matching row.
				 RemoveFromGenreSelectedList(v);
			 }
		 });	 
	 }
	
	 private void enableGenreRemoveButtons(boolean bool){
		 removeButton1.setEnabled(bool);
		 removeButton2.setEnabled(bool);
		 removeButton3.setEnabled(bool);
	 }
	 
	 private void setLocationLayouts(){
	 }
	 
	 /**
	  * Same request pattern as getGenres, filling jArrayLocations or leaving it null on any
	  * failure.
	  */
	 private void getLocationTypes(){
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			//Set the default socket timeout (SO_TIMEOUT) 
			//in     milliseconds which is the timeout for waiting for data. 
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 

			final HttpParams p = new BasicHttpParams();
			final HttpClient httpclient = new DefaultHttpClient(p);
			final String url = "http://festival-planner.example/festival_app/FestivalApp/getLocationTypes.php";
			final HttpPost httppost = new HttpPost(url);
			httppost.setParams(httpParameters);
			this.jArrayLocations = null;
			
			try {
				
				final ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = httpclient.execute(httppost, responseHandler); 
				this.jArrayLocations = new JSONArray(responseBody);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (JSONException e) {
					e.printStackTrace();
			}	
		 }
	 
	 /**
	  * Location rows carry only the name, as both tag and text; that text is what ends up in the
	  * location field and the request.
	  */
	 private void setLocationTypes() throws JSONException{
         if(jArrayLocations == null) return;
         LinearLayout genreLayout = (LinearLayout)findViewById(R.id.locationsLayout);
		 for(int i =0; i < jArrayLocations.length(); i++){	
			   JSONObject  jObj = jArrayLocations.getJSONObject(i);    
			   View genreItem = getLayoutInflater().inflate(R.layout.fp_select_item, null);	   
			   genreItem.setTag(jObj.getString("name"));
			   TextView genreText = (TextView)genreItem.findViewById(R.id.selectTextView); 
			   genreText.setText(jObj.getString("name"));
			   genreLayout.addView(genreItem);
			   
			   setOnClickListenerSelectLocationType(genreItem);
			   locationItems.add(genreItem);
			}
	 }
	 
	 
	 /**
	  * Single-choice toggle. Tapping the current choice clears it and the shown text. Tapping
	  * another row resets every row background, highlights the new one, shows its text and closes
	  * the list; with "A" chosen, tapping "B" sets location to "B".
	  */
	 private void setOnClickListenerSelectLocationType(View genreItem){
		 genreItem.setOnClickListener(new View.OnClickListener() {    
		    public void onClick(View v) {
                RelativeLayout selectLayout = (RelativeLayout)v.findViewById(R.id.selectLayout);
		    	TextView textView = (TextView)v.findViewById(R.id.selectTextView); 
		    	TextView chosenText = (TextView)findViewById(R.id.locationText);
				if(location.equals(textView.getText())){
					selectLayout.setBackgroundResource(R.color.backgroundSelect);
					location = "";
					chosenText.setText("");
				}else{
					deselectAllItemsInList(locationItems);
			    	location = (String)textView.getText();
			    	selectLayout.setBackgroundResource(R.color.backgroundSelectSelected);
			    	chosenText.setText(textView.getText());
			    	locationsScrollView.setVisibility(View.INVISIBLE);
				}
		    }    
		 });
	 }
	
	 /**
	  * Attendance rows are built from the fixed attends array at startup, so this list needs no
	  * network fetch.
	  */
	 private void setAttends(){
         LinearLayout attendLayout = (LinearLayout)findViewById(R.id.attendLayout);
		 for(int i =0; i < attends.length; i++){	   
			   View genreItem = getLayoutInflater().inflate(R.layout.fp_select_item, null);	   
			   TextView genreText = (TextView)genreItem.findViewById(R.id.selectTextView); 
			   genreText.setText(attends[i]);
			   attendLayout.addView(genreItem);
			   
			   setOnClickListenerAttends(genreItem);
			   attendItems.add(genreItem);
		 }
	 }
	 
	 
	 /**
	  * Same single-choice rule as the location list, keeping the chosen option in attend.
	  */
	 private void setOnClickListenerAttends(View genreItem){
		 
		 
		 genreItem.setOnClickListener(new View.OnClickListener() {    
		    public void onClick(View v) {
                RelativeLayout selectLayout = (RelativeLayout)v.findViewById(R.id.selectLayout);
		    	TextView textView = (TextView)v.findViewById(R.id.selectTextView); 
		    	TextView chosenText = (TextView)findViewById(R.id.attendText);
		    	
				if(attend.equals(textView.getText())){
					selectLayout.setBackgroundResource(R.color.backgroundSelect);
					attend = "";
					chosenText.setText("");
					
				}else{
					deselectAllItemsInList(attendItems);
			    	attend = (String)textView.getText();
			    	selectLayout.setBackgroundResource(R.color.backgroundSelectSelected);
			    	chosenText.setText(textView.getText());
			    	attendScrollView.setVisibility(View.INVISIBLE);
				}
		    }    
		 });
	 }

	 private void deselectAllItemsInList(ArrayList<View> list){
		 for(int i = 0; i < list.size(); i++){
			 // Each entry is cast to RelativeLayout, so the root view of fp_select_item must be
			 // one.
			 RelativeLayout genreItem = (RelativeLayout)list.get(i);
			 RelativeLayout selectLayout = (RelativeLayout)genreItem.findViewById(R.id.selectLayout);
			 selectLayout.setBackgroundResource(R.color.backgroundSelect);
		 }
	 }
	 
	 /**
	  * Requires at least one genre plus non-empty attendance and location texts, read back from
	  * the views rather than from the attend and location fields. On success userReg1 is rebuilt;
	  * "more than 4" with location "Hotel" gives ["5", "Hotel"]. When it returns false, userReg1
	  * is left untouched.
	  */
	 private boolean checkInputFields(){
  	 	if((genreSelectedItems.size() >= 1)){
 		   TextView attendText = (TextView)findViewById(R.id.attendText);
	       if((attendText.getText().length() >= 1)){
	    	   TextView locationText = (TextView)findViewById(R.id.locationText);
		       if((locationText.getText().length() >= 1)){
		    	    String attend = (String)attendText.getText();
	      		    if(attend.equals("more than 4")) attend = "5";
		    	    userReg1.clear();
		    	    userReg1.add(attend);
		    	    userReg1.add((String)locationText.getText());
		    	    return true;
		        }
		   }
	    }
	 	return false;
	 }
	 
	 /**
	  * Adds one numbered parameter per chosen genre from its id tag. With ids 4 and 9 chosen in
	  * that order it returns "&genre0=4&genre1=9", and "" when none is chosen.
	  */
	 private String createGenreGetString(){
		 String genresGetVariables = "";
		 for(int i = 0; i < genreSelectedItems.size(); i++)
		 {
			 View v = genreSelectedItems.get(i);
			 TextView textView = (TextView)v.findViewById(R.id.selectTextView);
			 genresGetVariables += "&genre"+i+ "="+ textView.getTag();
		 }  
		return genresGetVariables;
	 }
	 
		/**
		 * Returns the key stored in the "FestivalPlanner" preferences under the name
		 * Support.getRegistrationKey() gives, or "" when none is stored. The value comes from
		 * preferences, not from the GCMRegistrar call's return value.
		 */
		private String getRegistrationKey(){
			GCMRegistrar.getRegistrationId(this);
			SharedPreferences pref = getSharedPreferences("FestivalPlanner", MODE_PRIVATE);
			String registrationKey = pref.getString(Support.getRegistrationKey(), "");
			Log.d("login", "getRegistrationKey in REGISTER FACEBOOK  = "+registrationKey);
			
			return registrationKey;
		}
		
		/**
		 * Safe to call from the worker thread because the dialog is created on the UI thread; it
		 * is kept in dialog so later code can cancel it.
		 */
		public void showProgressDialog( final String text,final String title) {
			runOnUiThread(new Runnable() {
				public void run() {
					dialog = ProgressDialog.show(FestivalRegisterFbActivity.this, title,
							text, true);
				}
			});
		}
		
	 // encode a value for use in the query string
	 private static String urlEncode(String value){
		 // A null value becomes the literal text "null" in the query; if UTF-8 were unsupported,
		 // the raw value would be returned.
		 if(value == null) return "null";
		 try {
			 return URLEncoder.encode(value, "UTF-8");
		 } catch (UnsupportedEncodingException e) {
			 return value;
		 }
	 }
		
	 /**
	  * Runs on the worker thread started by the done button and needs userReg1 already filled by
	  * checkInputFields. All registration data travels in the query string of a POST that has no
	  * body.
	  */
	 private void sendDataToServer() throws JSONException{

		
		 showProgressDialog("Please Wait...", "Registering new user");

		 final String uuid = getRegistrationKey();
		
		 Log.d("registration", "registration send data");
			
		 HttpParams httpParameters = new BasicHttpParams();
		 int timeoutConnection = 10000;
		 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

		 //Set the default socket timeout (SO_TIMEOUT) 
		 //in     milliseconds which is the timeout for waiting for data. 
		 int timeoutSocket = 10000;
		 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 

		 final HttpParams p = new BasicHttpParams();
		 final HttpClient httpclient = new DefaultHttpClient(p);
		 Log.d("responseBodyFb  1 = ", FestivalPlannerActivity.responseBodyFb);
		 // The stored profile JSON must contain username, email, id, first_name, last_name,
		 // birthday and gender. getString throws JSONException for any missing one, and the caller
		 // turns that into an error message.
		 final JSONObject jsonFb = new JSONObject(FestivalPlannerActivity.responseBodyFb);
		 Log.d("facebook", "id= "+jsonFb.getString("id"));

		 // Gender is mapped through getGender and genre ids come from createGenreGetString; the
		 // other profile and preference values pass through urlEncode.
		 final String url ="http://festival-planner.example/festival_app/FestivalApp/registerUserFb.php?username="+urlEncode(jsonFb.getString("username"))+"&email="+urlEncode(jsonFb.getString("email"))+"&fb_id="+urlEncode(jsonFb.getString("id"))+ "&firstname="+urlEncode(jsonFb.getString("first_name")) +
				 "&lastname="+urlEncode(jsonFb.getString("last_name"))+"&date_of_birth=" +  urlEncode(jsonFb.getString("birthday")) + "&gender="+ getGender(jsonFb.getString("gender")) +"&avatar_url=http://graph.facebook.com/"+urlEncode(jsonFb.getString("id"))+
				 "/picture?type=large&amount_attend="+urlEncode(userReg1.get(0))+"&location_type="+urlEncode(userReg1.get(1)) + createGenreGetString() + "&uuid=" + urlEncode(uuid);
		
		 Log.d("registration", "url = "+url);
		 
		 final HttpPost httppost = new HttpPost(url);

		 httppost.setParams(httpParameters);

		 try { 
				  final ResponseHandler<String> responseHandler = new BasicResponseHandler();
				  final String responseBody = httpclient.execute(httppost, responseHandler); 
				  Log.d("registration", "responseBody = "+responseBody);
				  // Success means whatever Support.checkLoginResponse accepts. On success the
				  // dialog is cancelled here; on failure it is cancelled inside
				  // showRegistrationError.
				  boolean checkLogin = Support.checkLoginResponse(responseBody);
				  if(checkLogin == true){
					  Log.d("registration", "checklogin == true");
					  if(dialog != null){
						  dialog.cancel();
					  }
					  runOnUiThread(new Runnable() {
							 public void run() {
								 Log.d("registration", "create user 1 ");
								 // The User is built from the same response body and stored in the
								 // static FestivalPlannerActivity.user before the overview screen
								 // starts. finish then removes this screen from the back stack.
								 User user = new User(responseBody);
								 Log.d("registration", "create user 2 ");
								 FestivalPlannerActivity.user = user;
								 Log.d("registration", "create user 3 ");
								 Intent i = new Intent(FestivalRegisterFbActivity.this, FestivalOverviewActivity.class);
								 startActivity(i);
								 finish();
							 }
					        });
					
				  }else{
					  Log.d("registration", "registration not succeeded!!! ");
					  showRegistrationError("The registration did not succeed. Please try again.", "Error");
				  }
		    } catch (ClientProtocolException e) {
				// Both connection failures, timeouts included, show the shared no-connection text.
				showRegistrationError(FestivalRegister2Activity.NO_CONNECTION, "Connection error");
			} catch (IOException e) {
				showRegistrationError(FestivalRegister2Activity.NO_CONNECTION, "Connection error");
			}
	 }
	 
	 
		
	/**
	 * Posted to the UI thread because its callers run on the worker thread. It also re-enables the
	 * done button so the user can retry.
	 */
	private void showRegistrationError(final String message, final String title){
		runOnUiThread(new Runnable() {
			public void run() {
				dialog.cancel();
				findViewById(R.id.buttonDoneRegistration).setEnabled(true);
				Support.createWarning(message, title, FestivalRegisterFbActivity.this);
			}
		});
	}

	/**
	 * Any value other than "male" is sent as "f".
	 */
	private String getGender(String gender){
		if(gender.equals("male")) return "m";
		return "f";
	}
	 
	 private void showProgressDialog(){
			runOnUiThread(new Runnable() {
	            public void run() {
	            	dialog = ProgressDialog.show(FestivalRegisterFbActivity.this, "registrating new account",
        				    "Please wait...", true);
	            }
	         });
		 }
	
	/**
	 * Applies the bundled Helvetica face to the slot, choice and done labels.
	 */
	private void setFonts() {
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/Helvetica.ttf");
		TextView genre1text = (TextView)findViewById(R.id.genre1text);
		genre1text.setTypeface(face);
		TextView genre2Text = (TextView)findViewById(R.id.genre2Text);
		genre2Text.setTypeface(face);
		TextView genre3Text = (TextView)findViewById(R.id.genre3Text);
		genre3Text.setTypeface(face);
		TextView locationText = (TextView)findViewById(R.id.locationText);
		locationText.setTypeface(face);
		
		TextView attendText = (TextView)findViewById(R.id.attendText);
		attendText.setTypeface(face);
	    TextView doneTextView = (TextView)findViewById(R.id.doneTextView);
		doneTextView.setTypeface(face);
	}
	 
 }
