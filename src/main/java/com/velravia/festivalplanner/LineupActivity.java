/*
 * Shows a festival's lineup as horizontally snapping pages: page 0 is the user's personal My
 * Timetable and each later page lists one stage's performances for the selected weekday. A
 * background thread POSTs for the lineup JSON, caches the body in the "FestivalApp" preferences,
 * and falls back to that cache when the network fails. It parses the JSON into LineupStage and
 * LineupObject lists, then posts loadLineupScreen to the UI thread to build pages, paging dots,
 * the day selector and the image queue. Notify buttons add or remove performances in the timetable
 * held by myLineupActivity, and schedule or cancel an AlarmManager broadcast to Alarm keyed by the
 * numeric performance id. Picking a day restarts the activity with new extras, and a second
 * request decides whether the day selector is hidden.
 */
package com.velravia.festivalplanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velravia.library.BetterActivity;
import com.velravia.library.DSMediaPlayer;
import com.velravia.library.SnapScrollView;
import com.velravia.library.Support;
import com.fedorvlasov.lazylist.ImageLoader;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles the lineup functionality
 */
@SuppressLint("ResourceAsColor")
public class LineupActivity extends BetterActivity implements OnClickListener, DSMediaPlayer.TrackChangedListener, SnapScrollView.OnScrollListener {

	/**
	 * Stages in JSON order; stage i is scroll page i+1 and paging dot i. It is filled on the
	 * worker thread before loadLineupScreen is posted, then pruned by removePerformancesInThePast.
	 */
	public ArrayList<LineupStage> lineupList;
	/**
	 * Stage-page cells from the latest build; loadLineupScreen clears it before rebuilding.
	 */
	public ArrayList<View> lineupCells;
	/**
	 * Reference taken from myLineupActivity in onCreate; drawMyTimetable clears it here but adds
	 * cells through getMyLineupCells(), and updateCounter reads its size only when the stored list
	 * cannot be parsed.
	 */
	private ArrayList<View> myLineupCells;
	/**
	 * Horizontal row of pages: the My Timetable scroll view is added first, then one scroll view
	 * per stage.
	 */
	public LinearLayout _layout;
	/**
	 * Recreated by createLineupView with one page per stage plus the timetable page.
	 */
	private SnapScrollView horizontalScrollView;
	/**
	 * One dot per stage, with view ids 1..n so layout rules can point at neighbouring dots.
	 */
	private ArrayList<ImageView> dotList;
	/**
	 * Replaced by a new instance in drawMyTimetable and in loadLineupScreen, so each addImage call
	 * goes into whichever queue was created last.
	 */
	LineupImageLoader loader;
	/**
	 * Created on the UI thread by showProgressDialog; cancelled once the screen is built or when
	 * loading fails.
	 */
	private ProgressDialog dialog;
	public ArrayList<View> getLineupCells() {
		return lineupCells;
	}

	/** A performance by an artist during an event **/
	public class LineupObject {
		/**
		 * Parsed with the pattern "yyyy-MM-dd HH:mm:ss"; both stay null when parsing fails.
		 */
		Date lineupStartTime;
		Date lineupEndTime;
		/**
		 * Display range built from the two dates, e.g. start 21:30 and end 23:00 give "21:30 -
		 * 23:00".
		 */
		String lineupTime;
		String lineupArtist;
		/**
		 * Performance id; it is also parsed as an int to serve as the PendingIntent request code,
		 * and is the key in the "Lineup" preferences.
		 */
		String lineupID;
		String lineupArtistID;
		String lineupImageURL;
		String stageName;
	}

	/** List with performances by artists on a certain stage during an event **/
	public class LineupStage {
		/**
		 * Kept in JSON order; getEventDays reads the first stage's list in this order.
		 */
		ArrayList<LineupObject> lineupArtists;
		String lineupStageName;

	}

	/** Load pictures one after another on a background thread **/
	public class LineupImageLoader {

		/**
		 * One queued image request: the target view and the URL to fetch.
		 */
		public class LineupImageObject {
			ImageView lineupImageView;
			String imageURL;
			boolean hasToCrop;
		}

		/**
		 * FIFO queue whose head is the image being loaded; entries are removed only on the UI
		 * thread in setImageMainThread.
		 */
		public ArrayList<LineupImageObject> loadObjects;
		/**
		 * Created lazily in addImage with loadingThumbs set to true.
		 */
		ImageLoader loader;

		/**
		 * Hand-off slot between the worker thread that fills it and the UI thread that applies it.
		 */
		Bitmap bmd;

		/**
		 * Runs on the UI thread. It sets the head's view to bmd (null clears the image), drops the
		 * head, empties the slot, and starts a fresh worker thread for the next entry, so images
		 * load strictly one after another with one thread per image.
		 */
		private void setImageMainThread() {
			if (loadObjects.size() > 0) {
				loadObjects.get(0).lineupImageView.setImageBitmap(bmd);
				loadObjects.remove(0);
				bmd = null;
				if (loadObjects.size() > 0) {
					startLoading();
				}
			}
		}

		/**
		 * Runs on a worker thread. The bitmap reaches the UI thread through the bmd field, not as
		 * an argument, so only one chain may run per queue. A null bitmap is passed on as well, so
		 * the head is dropped and the chain goes on with the next image.
		 */
		private void loadImageBackground() {
			if (loadObjects.size() > 0) {

				// Blocking fetch on the worker thread; the result is read later on the UI thread.
				bmd = loader.getBitmap(loadObjects.get(0).imageURL);
				if (bmd != null) {
					if (loadObjects.size() > 0) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setImageMainThread();

							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setImageMainThread();
						}
					});
				}
			}
		}

		/**
		 * Starts a worker thread for the current head only, and does nothing when the queue is
		 * null or empty. Call it once after all cells of a build are queued; later images follow
		 * through setImageMainThread.
		 */
		public void startLoading() {
			if (loadObjects != null) {
				if (loadObjects.size() > 0) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							loadImageBackground();

						}
					}).start();
				}
			}

		}

		/**
		 * Only queues the request, creating the queue and ImageLoader on first use; nothing is
		 * fetched until startLoading runs.
		 */
		public void addImage(ImageView _newsImage, String _url,
				boolean _hasToCrop) {
			if (loadObjects == null) {
				loadObjects = new ArrayList<LineupImageObject>();
			}

			if (loader == null) {
				loader = new ImageLoader(LineupActivity.this);
				loader.loadingThumbs = true;
			}

			LineupImageObject _obj = new LineupImageObject();
			_obj.lineupImageView = _newsImage;
			_obj.imageURL = _url;
			_obj.hasToCrop = _hasToCrop;

			loadObjects.add(_obj);

		}

	}
	/**
	 *Removes all performances of the past and if for a certain stage 
	 * there are no performances left that stage is removed. 
	 **/
	private void removePerformancesInThePast() {
		// Prunes lineupList in place, so it must run before pages and dots are counted from
		// lineupList.size().
		int i;
		Date now = new Date();
		for (i = 0; i < lineupList.size(); i++) {
			if (lineupList.get(i).lineupArtists.size() > 0) {
				for (int j = 0; j < lineupList.get(i).lineupArtists.size(); j++) {
					Date lineupDate = lineupList.get(i).lineupArtists.get(j).lineupEndTime;
					// A performance goes once its end time has passed. j-- keeps the index on the
					// element that shifted into the removed slot; for end times [past, past,
					// future], index 0 is removed twice and the third entry is kept.
					if (now.after(lineupDate)) {
						lineupList.get(i).lineupArtists.remove(j);
						j--;

					}
				}

			}
		}
		// A second pass removes stages left empty, including stages that arrived empty from the
		// JSON, so every page and dot maps to at least one performance.
		for (i = 0; i < lineupList.size(); i++) {
			if (lineupList.get(i).lineupArtists.size() == 0) {
				lineupList.remove(i);
				i--;
			}
		}
	}
	/**Load the lineup screen and add cells and paging dots**/
	private void loadLineupScreen() {
		// Runs on the UI thread once lineupList is filled. Pruning first keeps the page count that
		// createLineupView passes to SnapScrollView equal to the stage pages added below.
		removePerformancesInThePast();
		lineupCells.clear();
		createLineupView();
		try {
			// Adds the timetable page before any stage page so it sits at page 0. A JSONException
			// is only logged, which can leave that page partly built.
			loadMyTimetable(_layout);
		} catch (JSONException e1) {
			e1.printStackTrace();

		}
		// Dots are created only when at least one stage remains.
		if (lineupList.size() > 0) {
			createPagingDots();
		}
		// Created after loadMyTimetable, so stage images go to this queue while timetable images
		// were already queued and started by drawMyTimetable.
		loader = new LineupImageLoader();
		for (int i = 0; i < lineupList.size(); i++) {

			ScrollView scroll = new ScrollView(this);
			scroll.setBackgroundResource(R.color.transparenter);
			ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			scroll.setLayoutParams(scrollParams);
			_layout.addView(scroll);

			LinearLayout vertLayout = new LinearLayout(this);
			vertLayout.setOrientation(LinearLayout.VERTICAL);
			ViewGroup.LayoutParams vLayoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			vertLayout.setLayoutParams(vLayoutParams);
			scroll.addView(vertLayout);

			if (lineupList.get(i).lineupArtists.size() > 0) {
				for (int j = 0; j < lineupList.get(i).lineupArtists.size(); j++) {
					// A cell is shown only when its start weekday equals getEventDay(). A stage
					// with nothing on that day still gets an empty page and a dot.
					int day = getEventDay();
					if(lineupList.get(i).lineupArtists.get(j).lineupStartTime.getDay()== day){
							View child = createCell(i, j);
							vertLayout.addView(child);
							lineupCells.add(child);
					}
				}
			}
		}
		// All stage cells are queued now, so one loading chain covers them.
		loader.startLoading();
		// scrollTo is posted so it runs after layout. One page is width pixels wide, so x = width
		// is page 1, the first stage; activeItem and scrolledToPage are set at once so the label
		// and dots update without waiting for the scroll.
		horizontalScrollView.post(new Runnable() {
		    public void run() {
		    	horizontalScrollView.scrollTo(width, 0);
		    }
		});
		horizontalScrollView.activeItem=1;
		scrolledToPage(1);
			
		// The day selector is built from getEventDays, so it reflects the lineup after pruning.
		AddDaysToScreen();
		setSelectDayStartOnClickListener();
		setSelectedDay();
		// The dialog closes only after the whole screen has been built.
		dialog.cancel();


	}

	/**
	 * Without "dayIsClicked", as on the first opening, the weekday of the first event day is used,
	 * or -1 ("Day") when no performance is left. The "day" extra counts only after a day was picked.
	 */
	private int getEventDay(){
		Bundle b = getIntent().getExtras();
		int day = b.getInt("day");
		String dayIsClicked = b.getString("dayIsClicked");
		if(dayIsClicked==null){
			day = lineupList.size() > 0 ? getEventDays().get(0).getDay() : -1;
		}
		return day;
	}

	/**
	 * Screen width in pixels, used as the page width, so page p starts at x = p * width.
	 */
	int width;
	/** creates the lineup view, a scroll view which can be scrolled horizontally**/
	private void createLineupView(){
		// The page count passed to SnapScrollView is stages plus one for the timetable; three
		// stages give four pages.
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		width = d.getWidth();

		/** create the scroll view ass a custom implemented scroll view**/
		horizontalScrollView = new SnapScrollView(this,lineupList.size()+1, width);
		// Lets SnapScrollView report the settled page to scrolledToPage.
		horizontalScrollView.listener = this;
		horizontalScrollView.setHorizontalFadingEdgeEnabled(false);
		horizontalScrollView.setVerticalFadingEdgeEnabled(false);
		RelativeLayout _scrollLayout = (RelativeLayout) findViewById(R.id.lineupScrollView);

		/** create a layout that wil be placed in the scrollview **/
		_layout = new LinearLayout(this);
		_layout.setOrientation(LinearLayout.HORIZONTAL);
		ViewGroup.LayoutParams vLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		_layout.setLayoutParams(vLayoutParams);
		// The scroll view is attached to the screen layout and then receives the page row that
		// loadMyTimetable and loadLineupScreen fill.
		_scrollLayout.addView(horizontalScrollView);
		horizontalScrollView.addView(_layout);

	}

	/** Create the dots that are shown to indicate a certain stage**/
	private void createPagingDots() {

		/** layout midd the stagefunctionality**/
		RelativeLayout _lineupLayout = (RelativeLayout) findViewById(R.id.lineupLayout);
		// Dots are chained in order: dot 0 sits to the right of stageText with a wider left
		// margin, and each later dot sits right of the previous dot, found through its id.
		for (int i = 0; i < lineupList.size(); i++) {
			ImageView imageView = new ImageView(this);
			RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			/** postition and size of the dots**/
			vp.setMargins(5, 2, 5, 0);
			if (dotList.size() == 0) {
				vp.addRule(RelativeLayout.RIGHT_OF, R.id.stageText);
				vp.setMargins(10, 2, 5, 0);

			} else {
				vp.addRule(RelativeLayout.RIGHT_OF, dotList.get(dotList.size() - 1)
						.getId());
			}

			vp.addRule(RelativeLayout.ALIGN_TOP, R.id.stageText);
			vp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.stageText);
			imageView.setLayoutParams(vp);
			imageView.setImageResource(R.drawable.dot);
			// Ids 1..n give each dot a distinct positive id for the RIGHT_OF and LEFT_OF rules
			// here and in scrolledToPage.
			imageView.setId(i + 1);

			_lineupLayout.addView(imageView);
			dotList.add(imageView);

		}

	}

	/** create an individual lineup cell, which will be added to the scrollview**/
	private View createCell(final int i, final int j) {
		// Builds one stage cell for performance j of stage i; the image is only queued on the
		// current loader.
		View child = getLayoutInflater().inflate(R.layout.lineupcell, null);
		child.setTag(lineupList.get(i).lineupArtists.get(j).lineupArtistID);
		child.setFocusable(true);
	
		ImageView lineupImage = (ImageView) child.findViewById(R.id.cellImage);
		TextView newsTitle = (TextView) child.findViewById(R.id.cellTitle);
		TextView newsText = (TextView) child.findViewById(R.id.cellText);
		final ImageButton notifyButton = (ImageButton) child
				.findViewById(R.id.notifyButton);
		notifyButton.setTag("notifyButton");
		

		/** sharedpreferences for that holds the performances one user wants to see**/
		final SharedPreferences pref = getSharedPreferences("Lineup", MODE_PRIVATE);
		
		// The initial button image shows whether this performance's lineupID is already in the
		// stored timetable.
		if (myLineupActivity
				.checkIdContainsMyTimetable(lineupList.get(i).lineupArtists.get(j).lineupID)) {
			notifyButton.setBackgroundResource(R.drawable.button_notify_on);
		}
		newsTitle.setText(lineupList.get(i).lineupArtists.get(j).lineupArtist);
		newsText.setText(lineupList.get(i).lineupArtists.get(j).lineupTime);

		
		loader.addImage(lineupImage, lineupList.get(i).lineupArtists.get(j).lineupImageURL,true);
		
		child.setOnClickListener(this);
		// The click listener reads everything from these tags, keyed by resource ids, so it needs
		// only the clicked view and no index into lineupList.
		notifyButton.setTag(R.string.artistid,lineupList.get(i).lineupArtists.get(j).lineupID);
		notifyButton.setTag(R.string.artistname,lineupList.get(i).lineupArtists.get(j).lineupArtist);
		notifyButton.setTag(R.string.artistdate,lineupList.get(i).lineupArtists.get(j).lineupStartTime);
		notifyButton.setTag(R.string.artistEndDate,lineupList.get(i).lineupArtists.get(j).lineupEndTime);
		notifyButton.setTag(R.string.stageName,lineupList.get(i).lineupStageName);
		
		
		
		
		notifyButton.setId(0);
		setOnclickListnerNotifyMe(notifyButton);
		
		return child;

	}
	
	/**
	 * Set the functionality (delete/add) from the notify button that can be found in a lineup cell**/
	private void setOnclickListnerNotifyMe(final ImageButton notifyButton ){
		/** When the notifyButton is clicked**/
		notifyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final SharedPreferences pref = getSharedPreferences("Lineup",MODE_PRIVATE);
				// Membership by lineupID decides between removing and adding.
				if (myLineupActivity.checkIdContainsMyTimetable((String) arg0.getTag(R.string.artistid))) {

					/** the item is already in MyTimetable**/
					try {
						myLineupActivity.deleteFromMyTimetable((String) arg0.getTag(R.string.artistid));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					myLineupActivity.removeNotifyMeFromFile((String) arg0.getTag(R.string.artistid));
					Intent intent = new Intent(LineupActivity.this, Alarm.class);
					intent.putExtra("artist", (String)arg0.getTag(R.string.artistname));
					intent.putExtra("lineupid",(String) arg0.getTag(R.string.artistid));
					// AlarmManager.cancel matches alarms by intent filter equality (component, not
					// extras) and the request code, so the code must be the same integer lineupID
					// used when scheduling. A non-numeric id throws NumberFormatException.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(LineupActivity.this, Integer.parseInt((String)arg0.getTag(R.string.artistid)), 
					  intent, PendingIntent.FLAG_CANCEL_CURRENT);
					
					AlarmManager am =(AlarmManager)getSystemService(Activity.ALARM_SERVICE);
					am.cancel(pendingIntent);
					arg0.setBackgroundResource(R.drawable.button_notify_me);
					

					try {
						// Overlap colours are recomputed after a removal because a conflicting
						// pair may be gone.
						myLineupActivity.setOverlapCellsColor();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}

				} else {
					// Checked before the add, so the event is recorded in the latest list only
					// when this is the first timetable entry.
					if (myLineupActivity.checkMyTimetableEmpty()) {
						myLineupActivity.addEventToLatestList(getEventlId(), getEventImageUrl());
					}

					/** the item is not in MyTimetable**/
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					// The dates are formatted and then reparsed with one pattern. If parsing
					// fails, beginDate keeps its default, which was created before now, so
					// beginDate.after(now) is false and the "already started" dialog appears.
					String beginDateString = formatter.format(arg0.getTag(R.string.artistdate));
					String endDateString = formatter.format(arg0.getTag(R.string.artistEndDate));
					Date beginDate = new Date();
					Date endDate = new Date();
					Date now = new Date();
					try {
						beginDate = formatter.parse(beginDateString);
						endDate = formatter.parse(endDateString);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Only performances that have not started yet can be added; anything else
					// shows the Hurry dialog.
					if(beginDate.after(now)){
						try {
							// addToMyTimetable stores the entry and redraws the timetable page
							// before the overlap check runs against the new begin and end.
							addToMyTimetable((String) arg0.getTag(R.string.artistid));
							myLineupActivity.checkOverlappingPerformances(beginDate, endDate, (String) arg0.getTag(R.string.artistid));
							
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// Records the lineupID as both key and value in the "Lineup" preferences
						// file.
						Editor editor = pref.edit();
						editor.putString((String) arg0.getTag(R.string.artistid),(String) arg0.getTag(R.string.artistid));
						editor.commit();
						// The reminder fires ten minutes before the start, e.g. a 21:30 start
						// rings at 21:20. AlarmManager delivers an alarm set in the past right
						// away.
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(beginDate);
						calendar.add(Calendar.MINUTE, -10);
						Intent intent = new Intent(LineupActivity.this, Alarm.class);
						intent.putExtra("artist", (String)arg0.getTag(R.string.artistname));
						intent.putExtra("lineupid",(String) arg0.getTag(R.string.artistid));
						PendingIntent pendingIntent = PendingIntent.getBroadcast(LineupActivity.this, Integer.parseInt((String)arg0.getTag(R.string.artistid)), 
						  intent, PendingIntent.FLAG_CANCEL_CURRENT);
						
						AlarmManager am =(AlarmManager)getSystemService(Activity.ALARM_SERVICE);
						// RTC_WAKEUP uses wall-clock time and wakes the device. The same request
						// code and component replace any earlier alarm for this performance.
						am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
						arg0.setBackgroundResource(R.drawable.button_notify_on);
					}
					else{
						createPerformanceAlreadyBeganNotification();
					}
					
				}
				// The badge updates on every click, including when nothing was added.
				updateCounter();
			}
		});
	}

	/**
	 * Create the notification that shows that two selected artists overlap 
	 * what lets the user choose to check his/her MyTimetable**/
	public void createOVerlapNotification() {

		// "Show me" jumps to the timetable page through goToMyTimetable; "OK" just closes the
		// dialog.
		new AlertDialog.Builder(LineupActivity.this)
				.setTitle("Warning")
				.setMessage("Two selected artists overlap")
				.setNegativeButton("Show me",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								goToMyTimetable();

							}
						})
				.setPositiveButton("OK", null)
				.show();
	}

	private void createPerformanceAlreadyBeganNotification(){	
		new AlertDialog.Builder(LineupActivity.this)
		.setTitle("Hurry")
		.setMessage("This performance has already started")
		.setPositiveButton("OK", null)
		.show();
}
	/**Scroll back to the MyTimetable page**/
	public void goToMyTimetable(){
		// Same pattern as the initial scroll: x = 0 is posted, while the page state and labels are
		// set at once.
		horizontalScrollView.post(new Runnable() {
		    public void run() {
		    	horizontalScrollView.scrollTo(0, 0);
		    }
		});
		horizontalScrollView.activeItem=0;
		scrolledToPage(0);
	}
	
	/**create the MyTimetable page and fill it **/
	private void loadMyTimetable(LinearLayout _layout) throws JSONException {
		

		// Builds the page-0 container. It must run before the stage pages are added so it becomes
		// the first child of _layout.
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundResource(R.color.transparenter);
		ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		scroll.setLayoutParams(scrollParams);
		
		// Kept in a field so drawMyTimetable and addEmptyCell can rebuild this page's contents
		// later.
		vertLayoutMyTimetable = new LinearLayout(this);
		vertLayoutMyTimetable.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams vLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		vertLayoutMyTimetable.setLayoutParams(vLayoutParams);
		scroll.addView(vertLayoutMyTimetable);
		
		_layout.addView(scroll);
		
		
		drawMyTimetable();
		updateCounter();
	}
	
	public LinearLayout vertLayoutMyTimetable;
	/**add the performances from the MyTimtable**/
	public void drawMyTimetable() throws JSONException {
		// Sorting first lets consecutive entries of one stage share a single header.
		myLineupActivity.sortMyTimeTable();
		
		
		// The page is rebuilt from the stored list on every call.
		myLineupCells.clear();
		vertLayoutMyTimetable.removeAllViews();

		ArrayList<String> myTimetableList = myLineupActivity.getMyTimetableArrayList();
		int count = myTimetableList.size();
		loader = new LineupImageLoader();
		// A header is added whenever the stage changes from the last shown entry: stages A, A, B
		// give header A, two cells, header B, one cell, while A, B, A give three headers.
		String previousStage = "";

		if (count > 0) {
			boolean flag = false;
			
			for (int i = 0; i < count; i++) {

				JSONObject jsonObject = new JSONObject(myTimetableList.get(i));
				String stageName = (String) jsonObject.get("stageName");
				Date now = new Date();
				Date lineupDate = myLineupActivity.createDate(jsonObject);
				int day = getEventDay();
				// Only entries on the selected weekday are shown or pruned; entries on other days
				// stay in the list untouched.
				if(lineupDate.getDay() == day){
					// Upcoming entries are drawn, and flag records that at least one cell was
					// added.
					if (now.before(lineupDate)) {
						flag = true;
						/**Only add the break once if there are two or more artists at a stage**/
						
						if (!previousStage.equals(stageName)) {
									View stageBreak = getLayoutInflater().inflate(
											R.layout.stagebreak, null);
											TextView stageText = (TextView) stageBreak
													.findViewById(R.id.stagenameText);
											stageText.setText(stageName);
									
											vertLayoutMyTimetable.addView(stageBreak);
									previousStage = (String) jsonObject.get("stageName");
								}
								// The inflated view is replaced right away by the cell from
								// createCellMyTimetable.
								View child = getLayoutInflater().inflate(
										R.layout.lineupcell, null);
								child = createCellMyTimetable(jsonObject);
								myLineupActivity.getMyLineupCells().add(child);
								vertLayoutMyTimetable.addView(child);
						
					} else {
						/**
						 * performance has already begun, removed from
						 * MyTimetableList
						 **/
						myTimetableList.remove(i);
						// A selected-day entry that has already started is dropped; count and i
						// step back so the entry that shifted into index i is not skipped.
						count--;
						i--;
					}
				}
				
			}
			// No upcoming entries on this day, so the placeholder replaces the page contents.
			if (flag == false) {
				addEmptyCell();
			}
			// Persists the pruned list, including entries on other days.
			myLineupActivity.writeMyTimetableToFile(myTimetableList);
			loader.startLoading();
		} else {
			addEmptyCell();
		}
		try {
			myLineupActivity.setOverlapCellsColor();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}
	
	/** create a single cell to add to myTimetable**/
	private View createCellMyTimetable(JSONObject jsonObject) throws JSONException {
		// Cells here are tagged with lineupID. The button carries only the R.string.lineupId tag,
		// which its delete listener reads.
		View child = getLayoutInflater().inflate(R.layout.lineupcell, null);
		child.setTag(jsonObject.get("lineupID"));
		child.setOnClickListener(this);
		child.setFocusable(true);
		TextView newsTitle = (TextView) child.findViewById(R.id.cellTitle);
		ImageView lineupImage = (ImageView) child.findViewById(R.id.cellImage);
		TextView newsText = (TextView) child.findViewById(R.id.cellText);
		ImageButton notifyButton = (ImageButton) child
				.findViewById(R.id.notifyButton);
		notifyButton.setTag(R.string.lineupId, (String) jsonObject.get("lineupID"));
	
		newsText.setText(jsonObject.getString("lineupTime"));
		newsTitle.setText(jsonObject.getString("lineupArtist"));
		notifyButton.setBackgroundResource(R.drawable.button_notify_delete);
		loader.addImage(lineupImage, jsonObject.getString("lineupImageURL"),true);
		
		// Removes the entry from storage and from the notify file, deletes this cell, flips the
		// stage cell's button image back, recolours overlaps, and cancels the alarm. The alarm
		// matches on the request code parsed from the lineupId tag, since extras do not affect
		// intent matching.
		notifyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				try {
					myLineupActivity.deleteFromMyTimetable((String) v.getTag(R.string.lineupId));
					myLineupActivity.removeNotifyMeFromFile((String) v.getTag(R.string.lineupId));
					myLineupActivity.deleteCellFromMyTimetable((String) v.getTag(R.string.lineupId));
					myLineupActivity.changeNotifyImage((String) v.getTag(R.string.lineupId));
					myLineupActivity.setOverlapCellsColor();
					Intent intent = new Intent(LineupActivity.this, Alarm.class);
					intent.putExtra("artist", (String)v.getTag(R.string.artistname));
					intent.putExtra("lineupid",(String) v.getTag(R.string.artistid));
					PendingIntent pendingIntent = PendingIntent.getBroadcast(LineupActivity.this, Integer.parseInt((String)v.getTag(R.string.lineupId)), 
					  intent, PendingIntent.FLAG_CANCEL_CURRENT);
					
					AlarmManager am =(AlarmManager)getSystemService(Activity.ALARM_SERVICE);
					am.cancel(pendingIntent);
					

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// After the last entry is deleted, addEmptyCell clears the page and shows the
				// hint.
				if (myLineupActivity.checkMyTimetableEmpty()) {

					addEmptyCell();
				}
				
			}
		});

		return child;
	}

	/**
	 * The badge shows the size of the stored timetable across all days, not just the cells drawn
	 * for the selected day.
	 */
	public void updateCounter() {
		ImageView image = (ImageView) findViewById(R.id.notificationImageView);
		TextView text = (TextView) findViewById(R.id.notificationText);
		int size = myLineupCells.size();
		try {
			size = myLineupActivity.getMyTimetableArrayList().size();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A count of zero or less hides both the image and the number.
		if (size <= 0) {
			image.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);

			TextView counterText = (TextView) findViewById(R.id.notificationText);
			counterText.setText(String.valueOf(size));

			long duration = 200;

			// The badge grows from 1 to 1.25 around its centre in 200 ms, then shrinks back over
			// the next 200 ms, because the second animation starts with a 200 ms offset.
			ScaleAnimation animation = new ScaleAnimation(1, 1.25f, 1, 1.25f,
					Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
					.5f);

			ScaleAnimation animationDownscale = new ScaleAnimation(1.25f, 1,
					1.25f, 1, Animation.RELATIVE_TO_SELF, .5f,
					Animation.RELATIVE_TO_SELF, .5f);

			animation.setDuration(duration);

			animationDownscale.setDuration(duration);

			animationDownscale.setStartOffset(duration);

			AnimationSet animationSet = new AnimationSet(true);

			animationSet.addAnimation(animation);

			animationSet.addAnimation(animationDownscale);

			// ScaleAnimation Animate the counter

			image.startAnimation(animationSet);
			// One AnimationSet instance drives both views, so they pulse in step.
			text.startAnimation(animationSet);

			final RelativeLayout layout = (RelativeLayout) image.getParent()
					.getParent();
			Handler handler = new Handler();

			Runnable runnable = new Runnable() {
				public void run() {
					layout.invalidate();
				}
			};
			// The grandparent layout is redrawn at 2 * 200 + 75 = 475 ms, just after both halves
			// of the pulse have ended.
			handler.postDelayed(runnable, duration * 2 + 75);

		}

	}

	/**
	 * Clears the timetable page and shows a single hint cell with no button background, tag or
	 * click listener.
	 */
	public void addEmptyCell() {
		LinearLayout layout = vertLayoutMyTimetable;
		layout.removeAllViews();

		View child = getLayoutInflater().inflate(R.layout.lineupcell, null);
		child.setFocusable(true);
		TextView title = (TextView) child.findViewById(R.id.cellTitle);
		title.setTextSize(13);
		TextView time = (TextView) child.findViewById(R.id.cellText);
		time.setTextSize(13);
		title.setText("To create your own timetable");
		time.setText("tap on the 'Notify me' button!");
		ImageButton notifyButton = (ImageButton) child
				.findViewById(R.id.notifyButton);
		notifyButton.setBackgroundResource(0);
		layout.addView(child);

	}

	/**
	 * Searches every stage for the lineupID and stores a JSON copy, with dates in the same pattern
	 * the parsers use. If nothing matches, the array is written back unchanged.
	 */
	private void addToMyTimetable(String id) throws JSONException {

		JSONArray myTimetableJSON = myLineupActivity.getMyTimetableArrayJson();
		for (int i = 0; i < lineupList.size(); i++) {
			LineupStage lineupStage = lineupList.get(i);
			ArrayList<LineupObject> lineupArtists = lineupStage.lineupArtists;
			for (int j = 0; j < lineupArtists.size(); j++) {
				LineupObject lineupObject = lineupArtists.get(j);
				if (lineupObject.lineupID.equals(id)) {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("lineupArtist", lineupObject.lineupArtist);
					jsonObject.put("lineupStartTime",
							formatter.format(lineupObject.lineupStartTime));
					jsonObject.put("lineupEndTime",
							formatter.format(lineupObject.lineupEndTime));
					jsonObject.put("lineupTime", lineupObject.lineupTime);
					jsonObject
							.put("lineupArtistID", lineupObject.lineupArtistID);
					jsonObject.put("lineupID", lineupObject.lineupID);
					jsonObject.put("lineupImageURL",
							lineupObject.lineupImageURL);
					jsonObject.put("stageName", lineupStage.lineupStageName);
					myTimetableJSON.put(jsonObject);
					// Setting i to the list size ends the outer loop after the first match; the
					// inner loop still finishes the current stage.
					i = lineupList.size();
				}

			}

		}
		SharedPreferences pref = getSharedPreferences("FestivalApp",MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The timetable is stored per event under "myTimetable" plus the event id, and commit
		// writes synchronously before the redraw.
		editor.putString("myTimetable"+getEventlId(), myTimetableJSON.toString());
		editor.commit();
		try {
			drawMyTimetable();
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread after a network failure and parses the cached body the same way
	 * loadLineup parses a live one.
	 */
	private void loadLineupOffline() {

		SharedPreferences pref = getSharedPreferences("FestivalApp",MODE_PRIVATE);
		
		// The key is the same string loadLineup writes, so only a previously fetched lineup for
		// this event can be shown.
		if (pref.contains("JSONgetLineupOnEventId.php?eventId="+getEventlId())) {
			String responseBody = pref.getString("JSONgetLineupOnEventId.php?eventId="+getEventlId(),"");

			try {
				JSONArray jArray = new JSONArray(responseBody);
				for (int h = 0; h < jArray.length(); h++) {
					JSONObject lObj = jArray.getJSONObject(h);

					JSONArray lineupArray = lObj.getJSONArray("lineup");

					LineupStage _stage = new LineupStage();
					_stage.lineupStageName = lObj.getString("stage");
					_stage.lineupArtists = new ArrayList<LineupObject>();
					

					/** add a festival artist to the list**/
					for (int k = 0; k < lineupArray.length(); k++) {
						JSONObject jObj = lineupArray.getJSONObject(k);

						LineupObject obj = new LineupObject();

						String startTime = jObj.getString("beginTime");
						String endTime = jObj.getString("endTime");
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							Date startDate = df.parse(startTime);
							Date endDate = df.parse(endTime);

							DateFormat sdf = new SimpleDateFormat("HH:mm");
							obj.lineupTime = sdf.format(startDate) + " - "
									+ sdf.format(endDate);
							obj.lineupStartTime = startDate;
							obj.lineupEndTime = endDate;
						} catch (ParseException e) {
							e.printStackTrace();
						}
						obj.lineupID = jObj.getString("id");
						obj.lineupArtistID = jObj.getString("artistId");
						obj.lineupArtist = jObj.getString("name");
						obj.lineupImageURL = jObj.getString("imagePath");
						_stage.lineupArtists.add(obj);

					}

					lineupList.add(_stage);
				}


				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						loadLineupScreen();

					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
				cancelProgressDialog();
			}
		} else {
			// With no cached copy, the dialog closes and a connection warning appears, both on the
			// UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.cancel();
					Support.createWarning("You don't seem to have an internet connection. Please connect to the internet and try again.", "Connection error", LineupActivity.this);
				}
			});
		}
	}
	/**
	 * Load the lineup based on eventID
	 */
	private void loadLineup() {
		// Runs on the background thread started in onCreate, so the dialog is posted to the UI
		// thread.
		showProgressDialog("Loading Line-up...", "Please wait");

		/** Open the HTTPRequest**/
		int festivalId = getEventlId();
		Log.d("loadlineup", "festivalId = "+festivalId);
		HttpParams httpParams = new BasicHttpParams();
		// Ten-second connect and read timeouts go on the request's params; the "user" parameter
		// goes on the client.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		HttpParams p = new BasicHttpParams();
		// Set some parameters
		p.setParameter("user", "1");

		HttpClient httpclient = new DefaultHttpClient(p);

		/** Perform a POST request**/
		String url = "http://www.festival-api.example/festival_app/FestivalApp/getLineupOnEventId.php?eventId="+festivalId;
		HttpPost httppost = new HttpPost(url);
		httppost.setParams(httpParams);

		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body for 2xx responses and throws
			// HttpResponseException, a ClientProtocolException, otherwise, so HTTP errors also
			// fall back to the cache.
			String responseBody = httpclient.execute(httppost, responseHandler);

			/** Checks if there is a lineup for this event**/
			if(responseBody.equals("No result")){
				runOnUiThread(new Runnable() {

				    @Override
				    public void run() {
				    	Support.createWarningNewIntent("There is no line-up for this festival.", "No line-up", LineupActivity.this, FestivalOverviewActivity.class);

				    }
				});
				
				
			}
			
			/** Write to SharedPreferences so it can be called while offline**/
			SharedPreferences pref = getSharedPreferences("FestivalApp",MODE_PRIVATE);
			Editor editor = pref.edit();
			// The raw body is cached before parsing, under the key loadLineupOffline looks up.
			editor.putString("JSONgetLineupOnEventId.php?eventId="+festivalId, responseBody);
			editor.commit();

			// Expected shape: an array of stages, each with "stage" and a "lineup" array of
			// performances holding beginTime, endTime, id, artistId, name and imagePath.
			JSONArray jArray = new JSONArray(responseBody);
			for (int h = 0; h < jArray.length(); h++) {
				JSONObject lObj = jArray.getJSONObject(h);

				JSONArray lineupArray = lObj.getJSONArray("lineup");

				LineupStage _stage = new LineupStage();
				_stage.lineupStageName = lObj.getString("stage");
				_stage.lineupArtists = new ArrayList<LineupObject>();
				

				/** add a festival artist to the list**/
				for (int k = 0; k < lineupArray.length(); k++) {
					JSONObject jObj = lineupArray.getJSONObject(k);

					LineupObject obj = new LineupObject();

					String startTime = jObj.getString("beginTime");
					String endTime = jObj.getString("endTime");
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						Date startDate = df.parse(startTime);
						Date endDate = df.parse(endTime);

						DateFormat sdf = new SimpleDateFormat("HH:mm");
						obj.lineupTime = sdf.format(startDate) + " - "
								+ sdf.format(endDate);
						obj.lineupStartTime = startDate;
						obj.lineupEndTime = endDate;
					} catch (ParseException e) {
						e.printStackTrace();
					}
					obj.lineupID = jObj.getString("id");
					obj.lineupArtistID = jObj.getString("artistId");
					obj.lineupArtist = jObj.getString("name");
					obj.lineupImageURL = jObj.getString("imagePath");
					_stage.lineupArtists.add(obj);

				}

				lineupList.add(_stage);
			}


			// Views may only be built on the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					loadLineupScreen();

				}
			});

		} catch (ClientProtocolException e) {
			// Any network failure, including both timeouts, falls back to the cached response; a
			// malformed body (also "No result") only ends the progress dialog.
			loadLineupOffline();
		} catch (ConnectTimeoutException e) {
			loadLineupOffline();
		} catch (IOException e) {
			loadLineupOffline();
		} catch (JSONException e) {
			e.printStackTrace();
			cancelProgressDialog();
		}

	}
	/** returns the event ID on which the event is based**/
	public int getEventlId() {
		// Bundle.getInt returns 0 when the "eventId" extra is missing.
		Bundle b = getIntent().getExtras();
		int eventId = b.getInt("eventId");

		return eventId;
	}
	/** returns the URL of the event image.**/
	public String getEventImageUrl() {
		Bundle b = getIntent().getExtras();
		String eventImageUrl = b.getString("eventImageUrl");

		return eventImageUrl;
	}
	
	/** ends the progress dialog when no line-up screen is loaded**/
	private void cancelProgressDialog() {
		// Posted to the UI thread because it is called from the worker thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.cancel();
			}
		});
	}

	/** create dialog to tell the user there is something happening**/
	public void showProgressDialog(final String title, final String text) {
		// The field is set only when the UI thread runs this. Later runOnUiThread posts from the
		// same worker run after it, so the cancel calls find the dialog in place.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog = ProgressDialog.show(LineupActivity.this, title, text,
						true);

			}
		});
	}
	
	/**
	 * Scans only the first stage (none left: no date), in list order. A date is added
	 * whenever its weekday differs from the last one added: Fri, Fri, Sat, Sat gives [Fri, Sat],
	 * while Fri, Sat, Fri gives three entries.
	 */
	private ArrayList<Date> getEventDays(){
		ArrayList<Date> eventDates = new ArrayList<Date>();
	     Date oldDate = null;
	     
		if (lineupList.size() == 0) {
			return eventDates;
		}
		LineupStage lineupStage = lineupList.get(0);
		for (LineupObject lineupObject: lineupStage.lineupArtists) {
				if(oldDate==null){
					eventDates.add(lineupObject.lineupStartTime);
					oldDate = lineupObject.lineupStartTime;
				}else{
					if(lineupObject.lineupStartTime.getDay()!=oldDate.getDay()){
						eventDates.add(lineupObject.lineupStartTime);
						oldDate = lineupObject.lineupStartTime;
					} 
				}
			}
		return eventDates;
	}
	


	/**
	 * Adds one item per date from getEventDays, tagged with its weekday number from Date.getDay
	 * (Sunday is 0), which the day click listener passes on.
	 */
	private void AddDaysToScreen() {
		Log.d("genres", "setGenres");
		ArrayList<Date> dates = getEventDays();	
		
		int days = dates.size();
		LinearLayout selectdayLayout = (LinearLayout) findViewById(R.id.selectDayLinearLayout); 
		for (int i = 0; i < days; i++){
			int dayInWeek = dates.get(i).getDay();
			View genreItem = getLayoutInflater().inflate(R.layout.fp_select_item,null);
			genreItem.setTag(dayInWeek);
			TextView genreText = (TextView) genreItem.findViewById(R.id.selectTextView);
			genreText.setTag(dayInWeek);
			genreText.setText(getDayInWeek(dayInWeek));
			selectdayLayout.addView(genreItem);
			setSelectDayOnClickListener(genreItem);
			
		}	
	}
	
	/**
	 * Maps 0..6 to Sunday..Saturday, matching Date.getDay; any other value, including -1, gives
	 * "Day".
	 */
	private String getDayInWeek(int dayNumber){
		String dayName = "Day"; 
		switch (dayNumber){
		case 0:
			dayName = "Sun";
			break;
		case 1:
			dayName = "Mon";
			break;
		case 2:
			dayName = "Tue";
			break;
		case 3:
			dayName = "Wed";
			break;
		case 4:
			dayName = "Thu";
			break;
		case 5:
			dayName = "Fri";
			break;
		case 6:
			dayName = "Sat";
			break;
	
	}
		return dayName;
	}

	
	/** clicklistener for the selectDay button.**/
	private void setSelectDayStartOnClickListener(){
		ImageButton button = (ImageButton)findViewById(R.id.imageButtonSelectDay);
		final ScrollView selectDayScrollView = (ScrollView) findViewById(R.id.selectDayScrollView);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The day button only toggles whether the list of days is visible.
				if (selectDayScrollView.getVisibility() == View.VISIBLE) {
					selectDayScrollView.setVisibility(View.INVISIBLE);
				}else{
					selectDayScrollView.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/** clicklistener for a day in the select-day list.**/
	private void setSelectDayOnClickListener(final View v){
		// Restarts this activity with the same event and the chosen weekday. "dayIsClicked" makes
		// getEventDay use "day", and finish drops the current instance.
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent (LineupActivity.this,LineupActivity.class);
		    	Bundle b = new Bundle();
		    	b.putInt("eventId",getEventlId());
		    	b.putString("eventImageUrl",getEventImageUrl());
		    	b.putInt("day",(Integer) v.getTag());
		    	b.putString("dayIsClicked","true");
		    	i.putExtras(b);
		    	startActivity(i);
		    	finish();
			}
		});

	}
	
	/**
	 * Runs on the worker thread after loadLineup returns. A response whose first object has
	 * "multipleDays" equal to "1" hides the day selector.
	 */
	private void checkMultipleDays(){
		
		/** Open the HTTPRequest**/
		int festivalId = getEventlId();
		Log.d("genres", "getGenres");

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		HttpParams p = new BasicHttpParams();
	

		HttpClient httpclient = new DefaultHttpClient(p);

		/** Perform a POST request**/
		String url = "http://festival-api.example/public_html/festival_app/FestivalApp/getMultipleDays.php?eventId="+festivalId;
		HttpPost httppost = new HttpPost(url);
		httppost.setParams(httpParams);

		
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = httpclient.execute(httppost, responseHandler);

			/** Write to SharedPreferences so it can be called while offline**/
			SharedPreferences pref = getSharedPreferences("FestivalApp",MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.putString("JSONgetLineupMultipleDays.php?eventId="+festivalId, responseBody);
			editor.commit();

			JSONArray jArray = new JSONArray(responseBody);
			JSONObject jObject = jArray.getJSONObject(0);
			Log.d("mulitpleDays","jObject "+ jObject.toString());
			// Only the string "1" matches; a numeric 1 is returned as an Integer and does not
			// equal the string.
			if(jObject.get("multipleDays").equals("1")){
				Log.d("mulitpleDays","Remove multiple days");
				removeDaysButton();
			}else{
				
				Log.d("mulitpleDays","keep days");
			}
			}catch (ClientProtocolException e) {
				// On a network or HTTP failure, the last cached response decides instead; with no
				// cached body the selector stays visible.
				SharedPreferences pref = getSharedPreferences("FestivalApp",MODE_PRIVATE);
				if(!pref.getString("JSONgetLineupMultipleDays.php?eventId="+festivalId, "").contentEquals("")){
				try {
					JSONArray jArray = new JSONArray(pref.getString("JSONgetLineupMultipleDays.php?eventId="+festivalId, ""));
					JSONObject jObject = jArray.getJSONObject(0);
					Log.d("mulitpleDays","jObject "+ jObject.toString());
					if(jObject.get("multipleDays").equals("1")){
						Log.d("mulitpleDays","Remove multiple days");
						removeDaysButton();
					}else{
						Log.d("mulitpleDays","keep days");
					}
				} catch (JSONException e1) {

					e1.printStackTrace();
				}
				}
			} catch (ConnectTimeoutException e) {
				SharedPreferences pref = getSharedPreferences("FestivalApp",MODE_PRIVATE);
				if(!pref.getString("JSONgetLineupMultipleDays.php?eventId="+festivalId, "").contentEquals("")){
				try {
					JSONArray jArray = new JSONArray(pref.getString("JSONgetLineupMultipleDays.php?eventId="+festivalId, ""));
					JSONObject jObject = jArray.getJSONObject(0);
					Log.d("mulitpleDays","jObject "+ jObject.toString());
					if(jObject.get("multipleDays").equals("1")){
						Log.d("mulitpleDays","Remove multiple days");
						removeDaysButton();
					}else{
						Log.d("mulitpleDays","keep days");
					}
				} catch (JSONException e1) {

					e1.printStackTrace();
				}
				}
			} catch (IOException e) {
				SharedPreferences pref = getSharedPreferences("FestivalApp",MODE_PRIVATE);
				if(!pref.getString("JSONgetLineupMultipleDays.php?eventId="+festivalId, "").contentEquals("")){
				try {
					JSONArray jArray = new JSONArray(pref.getString("JSONgetLineupMultipleDays.php?eventId="+festivalId, ""));
					JSONObject jObject = jArray.getJSONObject(0);
					Log.d("mulitpleDays","jObject "+ jObject.toString());
					if(jObject.get("multipleDays").equals("1")){
						Log.d("mulitpleDays","Remove multiple days");
						removeDaysButton();
					}else{
						Log.d("mulitpleDays","keep days");
					}
				} catch (JSONException e1) {

					e1.printStackTrace();
				}
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		
	}
	/**
	 * Posted to the UI thread because checkMultipleDays calls it from the worker thread.
	 */
	private void removeDaysButton(){
		runOnUiThread(new Runnable() {

	         @Override
	         public void run() {
	        	ImageButton button = (ImageButton) findViewById(R.id.imageButtonSelectDay);
	     		button.setVisibility(View.GONE);
				TextView dayText = (TextView) findViewById(R.id.dayTitle);
				dayText.setVisibility(View.GONE);

	         }
	     });
	
	}
	
	/**
	 * The label uses the same weekday getEventDay uses to filter the cells.
	 */
	private void setSelectedDay(){
		TextView textView = (TextView) findViewById(R.id.dayTitle);
		textView.setText(getDayInWeek(getEventDay()));
	}
	
	/** MyTimetable object**/
	MyLineupActivity myLineupActivity;


	/**
	 * The lists and myLineupActivity are created before the worker thread starts, because that
	 * thread fills lineupList and later builds use the timetable helper.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called when the activity first started
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lineup);

	
		lineupList = new ArrayList<LineupStage>();
		dotList = new ArrayList<ImageView>();
		lineupCells = new ArrayList<View>();
	
		myLineupActivity = new MyLineupActivity(getBaseContext(), this);
		myLineupCells = myLineupActivity.getMyLineupCells();
		
		/** load line-up and the multiple-days setting on a different thread**/
		new Thread(new Runnable() {
			public void run() {
				// Both requests run one after the other on a single background thread.
				loadLineup();
				checkMultipleDays();
			}
		}).start();

		ImageButton myTimetableButton = (ImageButton) findViewById(R.id.myTimetableButton);

		myTimetableButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				goToMyTimetable();

			}
		});

	}
	
	/**
	 * Cells register this activity as their listener, so tapping a cell body does nothing.
	 */
	@Override
	public void onClick(View v) {
	
	}
	

	@Override
	public void onRestart() {
		super.onRestart();
		// When the static user is null, the start activity is launched; this activity is not
		// finished.
		if (FestivalPlannerActivity.user == null) {
			
			Intent i = new Intent(this, FestivalPlannerActivity.class);
			startActivity(i);
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finish runs first, then the key still goes to the superclass.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void trackChanged(String track) {
	}

	@Override
	public void playStateChanged(boolean playing) {
	}

	/**
	 * Page 0 is My Timetable and page p is stage p - 1. Dots with index below page are chained
	 * leftward from stageText and the rest rightward. With three stages on page 2, dot 1 sits left
	 * of the label, dot 0 left of dot 1, and dot 2 right of the label.
	 */
	@Override
	public void scrolledToPage(int page) {
		/** is called after the scrolling has ended and has been settled in a new page**/
		if(lineupList.size()>0){
		/** change stage name**/
		TextView text = (TextView) findViewById(R.id.stageText);
		if(page==0){
			text.setText("My Timetable");
		}else{
			text.setText(lineupList.get(page-1).lineupStageName);
		}
		/** change paging dots**/
		
		/** loop that changes dots on left side**/
		if(page>0){
			for	(int i=page-1;i>=0;i--){
				RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		
				vp.setMargins(5, 2, 5, 0);
				if(i==page-1){
					vp.addRule(RelativeLayout.LEFT_OF, R.id.stageText);
					vp.setMargins(5, 2, 10, 0);
			
				}else{
					vp.addRule(RelativeLayout.LEFT_OF, dotList.get(i+1).getId());
				}
				vp.addRule(RelativeLayout.ALIGN_TOP, R.id.stageText);
				vp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.stageText);
				dotList.get(i).setLayoutParams(vp);
			}

			
		}
		
		// On the last stage page every dot lies left of the label, so the right-hand chain is
		// skipped.
		if(page<lineupList.size()){
			/** loop that changes dots on right side**/
		
			for	(int i=page;i<dotList.size();i++){
				RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		
				vp.setMargins(5, 2, 5, 0);
				if(i==page){
					vp.addRule(RelativeLayout.RIGHT_OF, R.id.stageText);
					vp.setMargins(10, 2, 5, 0);
				}else{
					vp.addRule(RelativeLayout.RIGHT_OF, dotList.get(i-1).getId());
				}
				vp.addRule(RelativeLayout.ALIGN_TOP, R.id.stageText);
				vp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.stageText);
				dotList.get(i).setLayoutParams(vp);
			}
		}
		}
	
	}
	
}
