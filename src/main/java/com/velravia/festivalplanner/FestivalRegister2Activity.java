/*
 * Collects the second step of festival-planner account registration: up to three music genres, one
 * location type and an attendance count, then registers the account with the server. Genre and
 * location choices are fetched on a background thread in onCreate and turned into tappable rows on
 * the UI thread, while attendance rows come from a fixed array. Selections live in member fields
 * and in the three genre slots, whose tags read "empty" or "hasContent". On Done, checkInputFields
 * appends the attendance and location to the shared static userReg1 list, and sendDataToServer
 * builds the request from that list on a worker thread. On success it stores the returned user in
 * FestivalPlannerActivity.user and opens FestivalOverviewActivity.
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

public class FestivalRegister2Activity extends BetterActivity {

	ScrollView genreScrollView;
	RelativeLayout genre1Layout;
	RelativeLayout genre2Layout;
	RelativeLayout genre3Layout;
	TextView textViewGenre1;
	TextView textViewGenre2;
	TextView textViewGenre3;
	/**
	 * Every genre row created by setGenres, in server order; the rows' tags hold the genre name.
	 */
	ArrayList<View> genreSelectItems;
	/**
	 * Genre rows the user has picked, at most three, in the order picked; the index in this list
	 * becomes the genreN parameter number.
	 */
	ArrayList<View> genreSelectedItems;
    ArrayList<RelativeLayout> genreLayouts;
	ImageButton removeButton1;
	ImageButton removeButton2;
	ImageButton removeButton3;
    ScrollView locationsScrollView;
    ScrollView attendScrollView;
   
    /**
     * Location-type rows built by setLocationTypes; deselectAllItemsInList resets them all before
     * a new one is highlighted.
     */
    ArrayList<View> locationItems;
    ArrayList<View> attendItems;

    /**
     * Attendance choices shown as rows; checkInputFields sends "more than 4" as "5".
     */
    String[] attends = {"1", "2", "3", "4","more than 4"};
    /**
     * Currently chosen location-type name, or empty when none; a second tap on the same row clears
     * it.
     */
    String location = "";
    String attend = "";
    static final String NO_CONNECTION = "You don't seem to have an internet connection. Please connect to the internet and try again.";

    private ProgressDialog dialog;
    private JSONArray jArrayGenres;
    private JSONArray jArrayLocations;
    
    /**
     * The same list object that the first registration step fills; this screen reads entries 0 to
     * 6 and writes entries 7 and 8.
     */
    ArrayList<String> userReg1 = FestivalRegisterActivity.userReg1;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The lists are created before setContentView because setAttends, called just below,
		// already adds rows to attendItems.
		genreSelectItems = new ArrayList<View>();
		genreSelectedItems = new ArrayList<View>();
        genreLayouts = new ArrayList<RelativeLayout>();
        locationItems = new ArrayList<View>();
        attendItems = new ArrayList<View>();
        location = new String();
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fp_register2);
		
		// Both calls use findViewById, so they must come after setContentView.
		setGenreLayouts();
		setAttends();

		genreScrollView = (ScrollView) findViewById(R.id.genreScrollViewEditAccount);
		ImageButton selectGenres = (ImageButton) findViewById(R.id.buttonSelectGenres);
		selectGenres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opening one dropdown hides the other two, so only one of the three scroll views
				// is shown at a time.
				locationsScrollView.setVisibility(View.INVISIBLE);
                attendScrollView.setVisibility(View.INVISIBLE);

				if (genreScrollView.getVisibility() == View.VISIBLE) {
					genreScrollView.setVisibility(View.INVISIBLE);
				} else {
					genreScrollView.setVisibility(View.VISIBLE);
				}
			}
		});
        // The listeners above refer to this field and to attendScrollView, which are assigned
        // later in onCreate; this works because clicks only arrive after onCreate returns.
        locationsScrollView = (ScrollView) findViewById(R.id.locationsScrollView);
        ImageButton selectLocation = (ImageButton) findViewById(R.id.buttonSelectLocations);
        selectLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                attendScrollView.setVisibility(View.INVISIBLE);
                genreScrollView.setVisibility(View.INVISIBLE);

                if (locationsScrollView.getVisibility() == View.VISIBLE) {
                    locationsScrollView.setVisibility(View.INVISIBLE);
                } else {
                    locationsScrollView.setVisibility(View.VISIBLE);
                }
            }
        });

        attendScrollView = (ScrollView) findViewById(R.id.attendScrollView);
        ImageButton selectAttend = (ImageButton) findViewById(R.id.buttonSelectAttend);
        selectAttend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                locationsScrollView.setVisibility(View.INVISIBLE);
                genreScrollView.setVisibility(View.INVISIBLE);

                if (attendScrollView.getVisibility() == View.VISIBLE) {
                    attendScrollView.setVisibility(View.INVISIBLE);
                    Log.d("select", "attendScrollView.getVisibility() == View.VISIBLE");
                } else {
                    Log.d("select", "attendScrollView.getVisibility() == View.INVISIBLE");
                    attendScrollView.setVisibility(View.VISIBLE);
                }
            }
        });



        ImageButton buttonDone = (ImageButton) findViewById(R.id.buttonDoneRegistration);
        buttonDone.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                Log.d("register", "done button pressed");

                // The button is disabled so that a second tap cannot send a second registration;
                // showRegistrationError enables it again after a failure.
                if(checkInputFields()){
                    v.setEnabled(false);
                    // The request blocks on the network for up to the ten-second timeouts, so it
                    // runs on a worker thread instead of the UI thread.
                    new Thread(new Runnable() {
                        public void run() {

                            sendDataToServer();
                        }
                    }).start();
                    Log.d("register", "reg2 is ok");
                }

            }
        });

		// Both downloads run one after the other on one worker thread; the rows are then built on
		// the UI thread, because only that thread may add views.
		new Thread(new Runnable() {
			public void run() {

                getGenres();
                getLocationTypes();

				runOnUiThread(new Runnable() {
					public void run() {
                        try {
                            setGenres();
                            setLocationTypes();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
				});
			}
		}).start();

		setFonts();
	}
	
	/**
	 * Adds one row per downloaded genre to the genre list; does nothing if getGenres failed and
	 * left the array null.
	 */
	private void setGenres() throws JSONException {
		
		if(jArrayGenres == null) return;
		LinearLayout genreLayout = (LinearLayout) findViewById(R.id.genreLayout);
		for (int i = 0; i < jArrayGenres.length(); i++) {

			JSONObject jObj = jArrayGenres.getJSONObject(i);
			View genreItem = getLayoutInflater().inflate(R.layout.fp_select_item, null);
			// The row's tag holds the name, which checkInGenreSelectedList compares, while the
			// text view's tag holds the server id, which createGenreGetString sends.
			genreItem.setTag(jObj.getString("name"));

			TextView genreText = (TextView) genreItem.findViewById(R.id.selectTextView);
			genreText.setTag(jObj.getString("id"));
            genreText.setText(jObj.getString("name"));

			genreLayout.addView(genreItem);

			setOnClickListenerSelectItemGenre(genreItem);
			genreSelectItems.add(genreItem);
		}
	}

	/**
	 * Fetches the genre list as a JSON array, with 10-second connect and read timeouts. On a
	 * network error or bad JSON the field stays null, so no genre rows appear.
	 */
	private void getGenres(){
		
		HttpParams httpParams = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		HttpParams clientParams = new BasicHttpParams();
		HttpClient httpclient = new DefaultHttpClient(clientParams);
        
        String url = "http://app-host.example/festival_app/FestivalApp/getGenres.php";
		
		HttpPost httppost = new HttpPost(url);
		httppost.setParams(httpParams);
        // Reset before the request so that a failed call leaves null and not an older result.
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
	 * Makes a genre row toggle its selection and fill or clear one of the three slots at the top.
	 */
	private void setOnClickListenerSelectItemGenre(final View genreItem){

		Log.d("select", "Select1");
		
		genreItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				Log.d("select", "genreSelectedItems.size() = "+genreSelectedItems.size());
				
				RelativeLayout selectLayout = (RelativeLayout) v.findViewById(R.id.selectLayout);
				TextView genreText = (TextView) genreItem.findViewById(R.id.selectTextView);
				
				// A row is added only when it is not yet picked and fewer than three are picked.
				// All other taps take the else branch: with three picked, tapping a fourth row
				// removes nothing, finds no slot with its text and leaves it looking unselected.
				if(!checkInGenreSelectedList(v) && genreSelectedItems.size() < 3){
					
					setGenreLayoutText((String)genreText.getText());
					genreSelectedItems.add(v);
					selectLayout.setBackgroundResource(R.color.backgroundSelectSelected);
					
				} else {
					
					RemoveFromGenreSelectedList(v);
					removeDeselectedGenreLayout((String)genreText.getText());
					selectLayout.setBackgroundResource(R.color.backgroundSelect);
				}
				// Once the third genre is picked, the dropdown closes, since no more can be added.
				if(genreSelectedItems.size() > 2){
					
					genreScrollView.setVisibility(View.INVISIBLE);
				}
				
				
			}
		});
	}
	
	/**
	 * Matches by tag, which is the genre name, so any view tagged with that name is reported as
	 * picked.
	 */
	private boolean checkInGenreSelectedList(View selected){
		
		for(int i=0; i < genreSelectedItems.size(); i++){
			
			View v = genreSelectedItems.get(i);
			
			if(v.getTag().equals(selected.getTag())){
				
				Log.d("select", "select in list");
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Drops each entry in the picked list whose tag equals the given view's tag; the remove
	 * button's tag is also the genre name, so it works as an argument here too.
	 */
	private void RemoveFromGenreSelectedList(View selected){
		
		Log.d("select", "Remove Selected");
		Log.d("select", "Remove selected.gettag = "+selected.getTag());
		
		for(int i=0; i < genreSelectedItems.size(); i++){
			
			View v = genreSelectedItems.get(i);
			Log.d("select", "Remove v.gettag = "+v.getTag());
			if(v.getTag().equals(selected.getTag())){
				
				Log.d("select", "select Remove tag = "+v.getTag());
				genreSelectedItems.remove(i);
			}
		}
	}
	
	/**
	 * Finds the three genre slots and their remove buttons and marks every slot as empty; onCreate
	 * calls it once, after setContentView.
	 */
	private void setGenreLayouts(){
		
		// layout tags track whether a slot is "empty" or "hasContent"
		genre1Layout = (RelativeLayout) findViewById(R.id.genre1Layout);
		genre1Layout.setTag("empty");
		genre2Layout = (RelativeLayout) findViewById(R.id.genre2Layout);
		genre2Layout.setTag("empty");
		genre3Layout = (RelativeLayout) findViewById(R.id.genre3Layout);
		genre3Layout.setTag("empty");

		textViewGenre1 = (TextView) genre1Layout.findViewById(R.id.genre1text);
		textViewGenre2 = (TextView) genre2Layout.findViewById(R.id.genre2Text);
		textViewGenre3 = (TextView) genre3Layout.findViewById(R.id.genre3Text);
		
		removeButton1 = (ImageButton) findViewById(R.id.genre1DeleteButton);
		removeButton2 = (ImageButton) findViewById(R.id.genre2DeleteButton);
		removeButton3 = (ImageButton) findViewById(R.id.genre3DeleteButton);
		
		setOnclickListenerGenreRemoveButton(removeButton1);
		setOnclickListenerGenreRemoveButton(removeButton2);
		setOnclickListenerGenreRemoveButton(removeButton3);
	}
	
	/**
	 * Puts the name in the first slot still tagged "empty", searching 1 to 3. For example, with
	 * slot 1 full and slot 2 freed earlier, the next pick goes to slot 2. The slot's remove button
	 * is tagged with the same name so that it can find the row later.
	 */
	private void setGenreLayoutText(String text){
		
		if(genre1Layout.getTag().equals("empty")){
			
			Log.d("genre", "genre1Layout");
			genre1Layout.setTag("hasContent");
			TextView textView = (TextView) genre1Layout.findViewById(R.id.genre1text);
			textView.setText(text);
			removeButton1.setTag(text);
			removeButton1.setVisibility(View.VISIBLE);

		} else if(genre2Layout.getTag().equals("empty")){
			
			Log.d("genre", "genre2Layout");
			genre2Layout.setTag("hasContent");
			TextView textView = (TextView) genre2Layout.findViewById(R.id.genre2Text);
			textView.setText(text);
			removeButton2.setTag(text);
			removeButton2.setVisibility(View.VISIBLE);

		} else if(genre3Layout.getTag().equals("empty")){
			
			Log.d("genre", "genre3Layout");
			genre3Layout.setTag("hasContent");
			TextView textView = (TextView) genre3Layout.findViewById(R.id.genre3Text);
			textView.setText(text);
			removeButton3.setTag(text);
			removeButton3.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Clears the first slot whose text equals the genre name, hides its remove button and marks
	 * the slot empty so that setGenreLayoutText can reuse it.
	 */
	private void removeDeselectedGenreLayout(String genre){
		
		if(textViewGenre1.getText().equals(genre)){
			
			textViewGenre1.setText("");
			removeButton1.setVisibility(View.INVISIBLE);
			genre1Layout.setTag("empty");
			
		} else if (textViewGenre2.getText().equals(genre)){
			
			removeButton2.setVisibility(View.INVISIBLE);
			textViewGenre2.setText("");
			genre2Layout.setTag("empty");
			
		} else if (textViewGenre3.getText().equals(genre)){
			
			removeButton3.setVisibility(View.INVISIBLE);
			textViewGenre3.setText("");
			genre3Layout.setTag("empty");
		}
	}
	
	
	
	/**
	 * Resets the background of each picked row whose text equals the button's tag, so that a genre
	 * removed from its slot no longer looks selected in the dropdown.
	 */
	private void changeBackgroundColorDeselected(ImageButton button){
		
		Log.d("changeBackground", "text = "+button.getTag());
		Log.d("changeBackground", "genreSelectedItems.size() = "+genreSelectedItems.size());
		
		for(int i=0; i < genreSelectedItems.size(); i++){
			
			View v = genreSelectedItems.get(i);
			TextView textView = (TextView) v.findViewById(R.id.selectTextView);
			Log.d("changeBackground", "textView.getText() = "+textView.getText());
			if(textView.getText().equals(button.getTag())){
				
				Log.d("changeBackground", "text in loop = "+button.getTag());
				RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.selectLayout);
				layout.setBackgroundResource(R.color.backgroundSelect);
			}
		}
	}
	
	/**
	 * A slot's remove button clears that slot, restores the row's unselected color and then drops
	 * the row from the picked list, matched by the button's tag.
	 */
	private void setOnclickListenerGenreRemoveButton(final ImageButton button){
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The button's parent is taken to be the slot layout; the cast requires the parent
				// to be a RelativeLayout.
				RelativeLayout layout = (RelativeLayout) button.getParent();
				removeDeselectedGenreLayout((String)button.getTag());
				
				layout.setTag("empty");
				changeBackgroundColorDeselected(button);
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
     * Same request pattern as getGenres, but for location types; a failure leaves jArrayLocations
     * null.
     */
    private void getLocationTypes(){

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

        HttpParams clientParams = new BasicHttpParams();
        HttpClient httpclient = new DefaultHttpClient(clientParams);

        String url = "http://app-host.example/festival_app/FestivalApp/getLocationTypes.php";

        HttpPost httppost = new HttpPost(url);
        httppost.setParams(httpParams);
        jArrayLocations = null;

        try {

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            Log.d("genres", "responseBody = " + responseBody);
            jArrayLocations = new JSONArray(responseBody);

        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one row per location type. The row tag and the text are both the type's name, and no id
     * is kept, because the name itself is what gets sent.
     */
    private void setLocationTypes() throws JSONException {

        if(jArrayLocations == null) return;
        LinearLayout genreLayout = (LinearLayout) findViewById(R.id.locationsLayout);
        for (int i = 0; i < jArrayLocations.length(); i++) {

            JSONObject jObj = jArrayLocations.getJSONObject(i);
            View genreItem = getLayoutInflater().inflate(R.layout.fp_select_item, null);
            genreItem.setTag(jObj.getString("name"));

            TextView genreText = (TextView) genreItem.findViewById(R.id.selectTextView);
            genreText.setText(jObj.getString("name"));

            genreLayout.addView(genreItem);

            setOnClickListenerSelectLocationType(genreItem);
            locationItems.add(genreItem);
        }
    }

    /**
     * Tapping a location row makes it the single chosen location, or clears the choice if it was
     * already the one chosen.
     */
    private void setOnClickListenerSelectLocationType(final View genreItem){

        Log.d("select", "Select location");

        genreItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                RelativeLayout selectLayout = (RelativeLayout) v.findViewById(R.id.selectLayout);
                TextView textView = (TextView)v.findViewById(R.id.selectTextView);

                // This label's text is what checkInputFields reads and checks, not the location
                // field.
                TextView chosenText = (TextView) findViewById(R.id.locationText);

                if(location.equals(textView.getText())){

                    selectLayout.setBackgroundResource(R.color.backgroundSelect);
                    location = "";
                    chosenText.setText("");

                } else {

                    // Every row is reset first so that only the newly tapped row stays
                    // highlighted.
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
     * Builds the attendance rows from the fixed attends array; these need no network access, so
     * they are created directly in onCreate.
     */
    private void setAttends(){

        LinearLayout attendLayout = (LinearLayout) findViewById(R.id.attendLayout);
        for (int i = 0; i < attends.length; i++) {

            Log.d("select", "attend "+i+" = "+attends[i]);
            View genreItem = getLayoutInflater().inflate(R.layout.fp_select_item, null);

            TextView genreText = (TextView) genreItem.findViewById(R.id.selectTextView);
            genreText.setText(attends[i]);

            attendLayout.addView(genreItem);

            setOnClickListenerAttends(genreItem);
            attendItems.add(genreItem);
        }

        Log.d("select", "attendLayout getChildCount = "+attendLayout.getChildCount());
    }

    /**
     * Single-choice toggle like the location rows, but it writes to the attend field and the
     * attendText label.
     */
    private void setOnClickListenerAttends(final View genreItem){

        genreItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                Log.d("select", "Select attend");

                RelativeLayout selectLayout = (RelativeLayout) v.findViewById(R.id.selectLayout);
                TextView textView = (TextView)v.findViewById(R.id.selectTextView);

                TextView chosenText = (TextView) findViewById(R.id.attendText);

                if(attend.equals(textView.getText())){

                    selectLayout.setBackgroundResource(R.color.backgroundSelect);
                    attend = "";
                    chosenText.setText("");

                } else {

                    deselectAllItemsInList(attendItems);
                    attend = (String)textView.getText();
                    selectLayout.setBackgroundResource(R.color.backgroundSelectSelected);
                    chosenText.setText(textView.getText());
                    attendScrollView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * The cast requires each row's root view to be a RelativeLayout; only the background color
     * changes, and the stored choice is left alone.
     */
    private void deselectAllItemsInList(ArrayList<View> list){

        Log.d("deselect", "attendItems.size() = "+list.size());
        for(int i=0; i < list.size(); i++){

            Log.d("deselect", "list i  = "+i);
            RelativeLayout itemLayout = (RelativeLayout) list.get(i);
            RelativeLayout selectLayout = (RelativeLayout) itemLayout.findViewById(R.id.selectLayout);
            selectLayout.setBackgroundResource(R.color.backgroundSelect);
        }
    }

    /**
     * Returns false, sending nothing, unless at least one genre is picked and both labels have
     * text. On success it writes the attendance and location into userReg1 as a side effect.
     */
    private boolean checkInputFields(){

        if(genreSelectedItems.size() < 1) return false;

        TextView text = (TextView) findViewById(R.id.attendText);
        if(text.getText().length() < 1) return false;
        text = (TextView) findViewById(R.id.locationText);
        if(text.getText().length() < 1) return false;

        text = (TextView) findViewById(R.id.attendText);
        String attendString = (String) text.getText();
        // The server receives a number, so "more than 4" is sent as "5"; the choices from 1 to 4
        // are sent as they are.
        if(((String) text.getText()).equals("more than 4")) attendString = "5";

        // Cuts the list back to seven entries before appending, so that pressing Done again after
        // a failed attempt replaces entries 7 and 8 instead of adding more; subList throws if the
        // list has fewer than seven entries.
        userReg1.subList(7, userReg1.size()).clear();
        userReg1.add(attendString);
        text = (TextView) findViewById(R.id.locationText);
        userReg1.add((String)text.getText());

        return true;
    }

    /**
     * Builds one parameter per picked genre from the server id held in the text view's tag. For
     * example, picks with ids 3 and then 7 give "&genre0=3&genre1=7"; with no picks it returns an
     * empty string.
     */
    private String createGenreGetString(){

        String genresGetVariables = "";

        for(int i = 0; i < genreSelectedItems.size(); i++){

            View v = genreSelectedItems.get(i);
            TextView textView = (TextView) v.findViewById(R.id.selectTextView);

            String addString = "&genre"+i+"="+ textView.getTag();
            genresGetVariables = genresGetVariables + addString;
        }

        return genresGetVariables;
    }

    /**
     * URL-encodes a value as UTF-8; if the encoding were ever not supported, the raw value is
     * returned.
     */
    private static String encodeParam(String value){

        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Runs on the worker thread started by the Done button. It sends every field as a query
     * parameter, then either opens the overview screen or shows an error and enables Done again.
     */
    private void sendDataToServer(){

        String uuid = getRegistrationKey();

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

        HttpParams clientParams = new BasicHttpParams();
        HttpClient httpclient = new DefaultHttpClient(clientParams);

        // Entries 0 to 5, 7 and 8 of userReg1 go into the query; the password entry is sent as
        // Support.md5 of the trimmed text, and the genre ids are appended by createGenreGetString.
        String url = "http://app-host.example/festival_app/FestivalApp/registerUser.php?username="+encodeParam(userReg1.get(0).trim())+"&password="+
                Support.md5(userReg1.get(1).trim())+"&email="+encodeParam(userReg1.get(2).trim())+"&gender="+encodeParam(userReg1.get(3).trim())+
                "&image_name="+encodeParam(userReg1.get(4).trim())+"&image_extension="+encodeParam(userReg1.get(5).trim())+
                "&amount_attend="+encodeParam(userReg1.get(7).trim())+"&location_type="+encodeParam(userReg1.get(8).trim())+
                createGenreGetString()+"&uuid="+encodeParam(uuid);
        Log.d("registration", "sending registration request");

        // The dialog is posted to the UI queue before any later cancel is posted, so it already
        // exists when dialog.cancel runs.
        showProgressDialog();
        HttpPost httppost = new HttpPost(url);
        httppost.setParams(httpParams);

        try {

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            final String responseBody = httpclient.execute(httppost, responseHandler);
            Log.d("registration", "responseBody = "+responseBody);

            // The raw response is checked by Support.checkLoginResponse; if it passes, the same
            // text is used to build the User on the UI thread.
            if(Support.checkLoginResponse(responseBody)){

                // Entry 6 is passed together with the username to Support.uploadFile; this happens
                // on the worker thread, before the screen changes.
                Support.uploadFile(userReg1.get(6), userReg1.get(0));

                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.cancel();

                        User user = new User(responseBody);
                        FestivalPlannerActivity.user = user;
                        Intent i = new Intent(FestivalRegister2Activity.this, FestivalOverviewActivity.class);

                        startActivity(i);
                        // Closing this screen after starting the overview means Back does not
                        // return to the registration form.
                        finish();

                    }
                });
            } else {

                Log.d("registration", "registration not succeeded!!! ");
                // Any response that fails the check is reported as a name already in use.
                showRegistrationError("The username allready exist", "Warning");
            }

        } catch (ClientProtocolException e) {
            showRegistrationError(NO_CONNECTION, "Connection error");
        } catch (IOException e) {
            showRegistrationError(NO_CONNECTION, "Connection error");
        }

    }

    /**
     * ProgressDialog must be created on the UI thread, so the call is posted there; the dialog
     * field is set only once that runnable runs.
     */
    private void showProgressDialog(){

        runOnUiThread(new Runnable() {
            public void run() {
                dialog = ProgressDialog.show(FestivalRegister2Activity.this, "registrating new account", "Please wait...", true);
            }
        });
    }

    /**
     * Closes the progress dialog, enables Done again and shows the warning, all on the UI thread
     * because it is called from the worker thread.
     */
    private void showRegistrationError(final String message, final String title){

        runOnUiThread(new Runnable() {
            public void run() {
                dialog.cancel();
                findViewById(R.id.buttonDoneRegistration).setEnabled(true);
                Support.createWarning(message, title, FestivalRegister2Activity.this);
            }
        });
    }

    /**
     * Reads the stored value under the key from Support.getRegistrationKey from the private
     * "FestivalPlanner" preferences; it is sent as the uuid parameter, empty if nothing was
     * stored.
     */
    private String getRegistrationKey(){

        SharedPreferences pref = getSharedPreferences("FestivalPlanner", MODE_PRIVATE);
        String registrationKey = pref.getString(Support.getRegistrationKey(), "");
        Log.d("login", "getRegistrationKey in REGISTER  = "+registrationKey);

        return registrationKey;
    }

    /**
     * Loads the Helvetica font from the app's assets and applies it to the three genre slots, the
     * location and attendance labels and the Done label.
     */
    private void setFonts(){

        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");

        TextView textView = (TextView) findViewById(R.id.genre1text);
        textView.setTypeface(face);
        textView = (TextView) findViewById(R.id.genre2Text);
        textView.setTypeface(face);
        textView = (TextView) findViewById(R.id.genre3Text);
        textView.setTypeface(face);

        textView = (TextView) findViewById(R.id.locationText);
        textView.setTypeface(face);
        textView = (TextView) findViewById(R.id.attendText);
        textView.setTypeface(face);
        textView = (TextView) findViewById(R.id.doneTextView);
        textView.setTypeface(face);
    }
}
